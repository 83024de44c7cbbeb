/*
 * Classifies payment bills by the type of their payment identifier and by the category of their
 * settlement type, returning false whenever the referenced base data is empty.
 */
package kd.fi.cas.helper;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.enums.SettleMentTypeEnum;

/**
 * 付款标识（paymentidentify.type：0 主动付款，1 被动付款）与结算方式判断
 */
public class PaymentBillPluginHelper {

    /**
     * Categories that require a draft to be picked: the values of four settlement-type enum
     * constants.
     */
    private static final List<String> DRAFT_SETTLEMENT_TYPES = Arrays.asList(SettleMentTypeEnum.BUSINESS.getValue(),
            SettleMentTypeEnum.BANK.getValue(), SettleMentTypeEnum.CHECK.getValue(), SettleMentTypeEnum.PROMISSORY.getValue());

    /**
     * 是否主动付款
     */
    public static boolean paymentIdentify(DynamicObject payBill) {
        DynamicObject identify = payBill.getDynamicObject("paymentidentify");
        // Constant-first equals returns false for a null type, so an identifier without a type is
        // neither active nor passive.
        return identify != null && "0".equals(identify.getString("type"));
    }

    /**
     * 是否被动付款
     */
    public static boolean payIdentify(DynamicObject payBill) {
        DynamicObject identify = payBill.getDynamicObject("paymentidentify");
        return identify != null && "1".equals(identify.getString("type"));
    }

    /**
     * 结算方式类别为汇票、支票或本票，需要选择票据
     */
    public static boolean needSelectedDraft(DynamicObject bill) {
        DynamicObject settleType = bill.getDynamicObject("settletype");
        // A bill with no settlement type never needs a draft.
        return settleType != null && DRAFT_SETTLEMENT_TYPES.contains(settleType.getString("settlementtype"));
    }
}
