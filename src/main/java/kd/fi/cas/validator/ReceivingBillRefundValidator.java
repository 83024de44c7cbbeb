/*
 * Validates the screen where a receiving-bill refund picks payment bills. It reads the zero-based
 * selected row indexes from the "selected" option variable and the receiving bill id from
 * "rebillid". It collects the ids of selected rows typed cas_paybill and loads those payment
 * bills. It then compares the receiving bill's amount plus fee with the first payment bill's
 * actual paid amount. A partial refund throws when that payment bill's source type is one of the
 * listed trade, financing, guarantee or treasury bill types, and the message names the source bill
 * number.
 */
package kd.fi.cas.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 收款单退款选择付款单界面的校验器
 *
 */
public class ReceivingBillRefundValidator extends AbstractValidator {
    private static Log logger = LogFactory.getLog(ReceivingBillRefundValidator.class);

    @Override
    public void validate() {
        List seqList = SerializationUtils.fromJsonString(this.getOption().getVariableValue("selected"), List.class);

        // These are the upstream bill types under which a payment bill may only be refunded in
        // full.
        Set<String> tradeBillType = Stream.of("fl_rentpaybill" //租金信息
                , "lc_arrival", "lc_buyerint" //国贸信息
                , "cim_finsubscribe", "cim_deposit", "cim_noticedeposit", "cim_invest_loanbill" //投融资-投资信息
                , "cfm_repaymentbill", "cfm_interestbill", "gm_letterofguarantee" //投融资-融资信息
                , "fbd_suretybill", "fbd_suretyreleasebill", "fbd_surety_append" //投融资-担保接收方信息
                , "scf_fincreditbill", "scf_finrepaybill" //供应链-融资信息
                , "tm_businessbill", "tm_structdeposit", "tm_rateswap", "tm_forex_options") //资金交易信息
                .collect(Collectors.toSet());

        List<Long> payIds = new ArrayList<>(10);
        // Only the first data entity's entryentity rows are examined.
        DynamicObjectCollection dynamicObjectCollection = dataEntities[0].getDataEntity().getDynamicObjectCollection("entryentity");
        for (DynamicObject rowObject : dynamicObjectCollection) {
            // Row seq is one-based and the selection is zero-based, so a row with seq 3 matches
            // selected index 2. Selected rows of other bill types are ignored.
            if (seqList.contains(((Integer) rowObject.get("seq")).intValue() - 1) && "cas_paybill".equals(rowObject.getString("billtype"))) {
                payIds.add(rowObject.getLong("id"));
            }
        }
        QFilter filter = new QFilter("id", "in", payIds);
        DynamicObject[] payBills = BusinessDataServiceHelper.load("cas_paybill",
                "refundbillid,sourcebillid,billno,sourcebillnumber,sourcebilltype,actpayamt,billstatus," +
                        "entry.e_sourcebillid,entry.e_sourcebillentryid,entry.e_refundamt", new QFilter[]{filter});

        //收款单
        String rebillid = this.getOption().getVariableValue("rebillid");

        // Only id, actrecamt and fee are loaded, which is all that the amount comparison needs.
        DynamicObject recBill = BusinessDataServiceHelper.loadSingle(rebillid, "cas_recbill", "id,actrecamt,fee");
        if (payBills != null && payBills.length > 0) {
            DynamicObject payBill = payBills[0];
            //获取比较金额
            BigDecimal refundAmt = recBill.getBigDecimal("actrecamt");
            // Example: actrecamt 95 plus fee 5 gives 100. Against actpayamt 100 this is a full
            // refund, and against 120 it is partial.
            BigDecimal actRecAmtFee = refundAmt.add(recBill.getBigDecimal("fee"));
            BigDecimal actpayamt = payBill.getBigDecimal("actpayamt");
            Boolean isfullrefund = Boolean.TRUE;
            // compareTo ignores scale, so 100.00 and 100 count as equal.
            if (actRecAmtFee.compareTo(actpayamt) != 0) {
                isfullrefund = Boolean.FALSE;
            }
            logger.info(recBill.get("id") + "付款单编号：" + payBill.getString("billno") + "付款单金额：" + actpayamt + "收款单金额：" + actRecAmtFee);
            //付款单存在上游不允许操作部分退款
            if (EmptyUtil.isNoEmpty(payBill) && !isfullrefund && tradeBillType.contains(payBill.getString("sourcebilltype"))) {
                // Throwing, rather than adding a message, stops the operation outright.
                throw new KDBizException(String.format(ResManager.loadKDString("付款单存在上游:%s不允许操作部分退款退票。", "ReceivingBillRefundValidator_0", "fi-cas-opplugin", new Object[0]), payBill.getString("sourcebillnumber")));
            }

        }


    }
}
