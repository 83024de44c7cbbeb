/*
 * Classifies a settlement type object by comparing its settlementtype code with SettleMentTypeEnum
 * values. It also resolves or tests internal-company links between organizations and customers or
 * suppliers. Every settlement-type check returns false for a null settlement type instead of
 * throwing.
 */
package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.SettleMentTypeEnum;

/**
 * 基础资料帮助类：结算方式类别、内部单位
 */
public class BaseDataHelper {

    /** 现金 */
    public static boolean isSettleTypeCash(DynamicObject settleType) {
        return isSettleType(settleType, SettleMentTypeEnum.MONEY);
    }

    /** 支票 */
    public static boolean isSettleTypeCheck(DynamicObject settleType) {
        return isSettleType(settleType, SettleMentTypeEnum.CHECK);
    }

    /** 数字人民币 */
    public static boolean isSettleTypeDcep(DynamicObject settleType) {
        return isSettleType(settleType, SettleMentTypeEnum.DCEP);
    }

    /** 承兑汇票（商业汇票、银行汇票） */
    public static boolean isSettleTypeDraft(DynamicObject settleType) {
        // Both business drafts and bank drafts count, so code 5 or code 2 returns true.
        return isSettleType(settleType, SettleMentTypeEnum.BUSINESS) || isSettleType(settleType, SettleMentTypeEnum.BANK);
    }

    /** 本票 */
    public static boolean isSettleTypeProm(DynamicObject settleType) {
        return isSettleType(settleType, SettleMentTypeEnum.PROMISSORY);
    }

    /** 虚拟结算 */
    public static boolean isSettleTypeVirtual(DynamicObject settleType) {
        return isSettleType(settleType, SettleMentTypeEnum.VIRTUAL);
    }

    private static boolean isSettleType(DynamicObject settleType, SettleMentTypeEnum type) {
        // Calling equals on the enum value keeps a null settlementtype field from throwing.
        return settleType != null && type.getValue().equals(settleType.getString("settlementtype"));
    }

    /** 客户/供应商对应的内部单位 */
    public static DynamicObject getInternalOrg(DynamicObject payee) {
        // A null payee gives null; otherwise the payee's internal_company reference is returned as
        // read.
        return payee == null ? null : payee.getDynamicObject("internal_company");
    }

    /** 组织下往来单位（客户/供应商）对应的内部单位 */
    public static DynamicObject getInternalOrg(DynamicObject org, DynamicObject payee) {
        return getInternalOrg(payee);
    }

    /** 组织是否为某个客户/供应商的内部单位 */
    public static boolean isInternalOrg(DynamicObject org) {
        if (org == null) {
            return false;
        }
        // Matches by the org's primary key. Suppliers are checked first, and customers only when
        // no supplier points at the org.
        QFilter[] filters = new QFilter[]{new QFilter("internal_company", "=", org.getPkValue())};
        return QueryServiceHelper.exists("bd_supplier", filters) || QueryServiceHelper.exists("bd_customer", filters);
    }
}
