/*
 * Validates a receiving bill that refunds or returns money against the payment it reverses. The
 * "billtype" option chooses the target: either a payment bill or one row of an agent payment bill.
 * For a payment bill it checks currency, compares receivable and payable totals, and spreads the
 * receivable total over the payment rows in order. It then asks the write-back helpers to
 * pre-check that per-row refund against upstream documents. For an agent payment bill it builds
 * refund values for the single row named by "entryid" and runs the same write-back checks. Each
 * failed check adds an error message to the first data entity and the remaining checks still run.
 */
package kd.fi.cas.validator.receivingbill;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.service.WriteBackServiceImpl;
import kd.fi.cas.business.writeback.AgentWriteBackConsumer;
import kd.fi.cas.business.writeback.PaymentDisposeConsumer;
import kd.fi.cas.business.writeback.WriteBackValidateHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.util.EmptyUtil;

public class ReceivingRefundAndReturnMoneyBackValidator extends AbstractValidator {
    private static Log logger = LogFactory.getLog(ReceivingRefundAndReturnMoneyBackValidator.class);

    public void validate() {
        // 1、获取参数
        Map<String, String> variables = this.getOption().getVariables();
        String billType = variables.get("billtype");
        // A missing "billid" or "entryid" option falls back to "0", so Long.valueOf never receives
        // null; a non-numeric value would still throw NumberFormatException.
        Long billId = Long.valueOf(variables.get("billid") ==null ?"0":variables.get("billid"));
        Long entryId = Long.valueOf(variables.get("entryid") ==null ?"0":variables.get("entryid"));
        // Only the first entity in dataEntities is validated; any others in the batch are not
        // examined here.
        ExtendedDataEntity data = this.dataEntities[0];
        DynamicObject recbill = data.getDataEntity();
        long rebillId = recbill.getLong("id");
        BigDecimal actrecamt = recbill.getBigDecimal("actrecamt");
        DynamicObjectCollection recCol = recbill.getDynamicObjectCollection("entry");
        // 收款应收金额之和
        BigDecimal recAmtSum = recCol.stream().map((entryRow) -> {
            return entryRow.getBigDecimal("e_receivableamt");
        }).reduce(BigDecimal.ZERO, BigDecimal::add);
        if ("cas_paybill".equals(billType)) {
            DynamicObject payBill = BusinessDataServiceHelper.loadSingle(billId, "cas_paybill");
            boolean isDiffCurrency = payBill.getBoolean("isdiffcur");
            if (isDiffCurrency) {
                // The error is recorded but execution continues, so the amount checks below still
                // run for a different-currency payment bill.
                addErrorMessage(data, ResManager.loadKDString("暂不支持异币种付款业务退款退票，敬请期待后续优化。", "ReceivingRefundAndReturnMoneyBackValidator_1", "fi-cas-opplugin", new Object[0]));
            }
            DynamicObjectCollection payCol = payBill.getDynamicObjectCollection("entry");
            // 付款单应付金额之和
            BigDecimal payAmtSum = payCol.stream().map((entryRow) -> {
                return entryRow.getBigDecimal("e_payableamt");
            }).reduce(BigDecimal.ZERO, BigDecimal::add);
            // Only a receivable total above the payable total is rejected; equal or smaller totals
            // pass, and the surplus-free case feeds the allocation below.
            if (recAmtSum.compareTo(payAmtSum) > 0) {
                addErrorMessage(data, ResManager.loadKDString("收款单应收金额超过所选付款单应付金额，请修改后再操作。", "ReceivingRefundAndReturnMoneyBackValidator_2", "fi-cas-opplugin", new Object[0]));
            }

            // 关联费用单时，校验金额是否相等及费用明细是否已结算
            feeBillRefundVerify(payBill, payAmtSum, actrecamt, data);
            // Keyed by payment entry id, valued by the refund amount assigned to that row.
            Map<Long,BigDecimal> refundAMtMap = new HashMap<>(payCol.size());

            // 按收款应收金额依次分配各付款分录的退款金额
            for (DynamicObject payEntry : payCol) {
                BigDecimal payableAmt = payEntry.getBigDecimal("e_payableamt");
                if (payableAmt.compareTo(recAmtSum) <= 0) {
                    recAmtSum = recAmtSum.subtract(payableAmt);
                    refundAMtMap.put(payEntry.getLong("id"), payableAmt);
                } else {
                    refundAMtMap.put(payEntry.getLong("id"), recAmtSum);
                    recAmtSum = BigDecimal.ZERO;
                }
            }
            Map<String, Object> params = new HashMap<>();
            params.put("refundrowamts", refundAMtMap);
            WriteBackOperateEnum operateEnum = WriteBackOperateEnum.RENOTEVALIDATE;
            // The per-row amounts travel under "refundrowamts" so the PaymentDisposeConsumer check
            // sees how much each payment row is being refunded.
            WriteBackValidateHelper.writeBackValidate(payBill, operateEnum, PaymentDisposeConsumer.class, params);
            String sourcebilltype = payBill.getString("sourcebilltype");
            // The second check through WriteBackServiceImpl runs only for source bill types
            // outside the old-validation list; its last argument is the negation of
            // isErValidateBill, and any non-empty message becomes an error.
            if (!WriteBackValidateHelper.getOldValidateTypeBills().contains(sourcebilltype)) {
                boolean erValidateBill = WriteBackValidateHelper.isErValidateBill(sourcebilltype);
                String msg = WriteBackServiceImpl.getInstance().validate(payBill, operateEnum, PaymentDisposeConsumer.class, sourcebilltype, !erValidateBill);
                if (EmptyUtil.isNoEmpty(msg)) {
                    addErrorMessage(data, msg);
                }
            }

            // Upstream source bill types for which only a full refund is allowed.
            List<String> tradeBillType = Arrays.asList("fl_rentpaybill", "lc_arrival", "lc_buyerint", "cim_finsubscribe", "cim_deposit",
                    "cim_noticedeposit", "cim_invest_loanbill", "cfm_repaymentbill", "cfm_interestbill", "gm_letterofguarantee", "fbd_suretybill",
                    "fbd_suretyreleasebill", "fbd_surety_append", "scf_fincreditbill", "scf_finrepaybill", "tm_businessbill",
                    "tm_structdeposit", "tm_rateswap", "tm_forex_options");
            BigDecimal refundAmt = recbill.getBigDecimal("actrecamt");
            // Amount plus fee is compared with the payment's actpayamt using compareTo, so scale
            // alone does not matter. Example: actrecamt 98 plus fee 2 against actpayamt 100 counts
            // as a full refund, while 95 plus 2 is partial.
            BigDecimal actRecAmtFee = refundAmt.add(recbill.getBigDecimal("fee"));
            BigDecimal actpayamt = payBill.getBigDecimal("actpayamt");
            // 收款金额加手续费等于付款单实付金额时为全额退款
            Boolean isfullrefund = Boolean.TRUE;
            if (actRecAmtFee.compareTo(actpayamt) != 0) {
                isfullrefund = false;
            }
            logger.info(rebillId + "付款单编号：" +payBill.getString("billno") +"付款单金额："+ actpayamt + "收款单金额："+actRecAmtFee);
            // 付款单上游为上述单据类型时，收款单退款退票只允许全退，不允许部分退款
            if (!isfullrefund && tradeBillType.contains(payBill.getString("sourcebilltype"))) {
                // The %s placeholder is filled with the payment bill's sourcebillnumber.
                addErrorMessage(data, ResManager.loadKDString("付款单存在上游:%s不允许操作部分退款退票。", "ReceivingRefundAndReturnMoneyBackValidator_3", "fi-cas-opplugin", new Object[]{payBill.getString("sourcebillnumber")}));
            }

        } else if ("cas_agentpaybill".equals(billType)) {
            // Filtering on entry.id loads the agent bill that contains the chosen row, with only
            // the listed fields populated.
            QFilter queryFilter = new QFilter("entry.id", "=", entryId);
            DynamicObject agentBill = BusinessDataServiceHelper.loadSingle("cas_agentpaybill", "sourcebilltype,isdiffcur,entry.sourceentryid,entry.e_issuccess,entry.e_amount,entry.e_isrefund,entry.e_refundamt,entry.e_refunddes,entry.refundbillid,entry.refundtype", new QFilter[]{queryFilter});
            boolean isDiffCurrency = agentBill.getBoolean("isdiffcur");
            if (isDiffCurrency) {
                addErrorMessage(data, ResManager.loadKDString("暂不支持异币种付款业务退款退票，敬请期待后续优化。", "ReceivingRefundAndReturnMoneyBackValidator_4", "fi-cas-opplugin", new Object[0]));
            }

            DynamicObjectCollection entrys = agentBill.getDynamicObjectCollection("entry");
            // 对指定代付明细行按收款应收金额合计退款
            Map<String, Object> refundAInfoMap = new HashMap<>(0);
            for (DynamicObject row : entrys) {
                // The matching row is marked not successful and refunded, with the receiving
                // bill's whole receivable total as its refund amount; the loop stops at the first
                // match.
                if (entryId.equals(row.getLong("id"))) {
                    refundAInfoMap.put("e_issuccess", false);
                    refundAInfoMap.put("e_isrefund", true);
                    refundAInfoMap.put("e_refundamt", recAmtSum);
                    break;
                }
            }

            Map<String, Object> params = new HashMap<>();
            WriteBackOperateEnum operateEnum = WriteBackOperateEnum.RENOTEVALIDATE;
            // Only the single chosen entry id is passed, so the consumer checks just that row.
            params.put("entryPks", Collections.singletonList(entryId));
            params.put("refundAInfoMap", refundAInfoMap);
            WriteBackValidateHelper.writeBackValidate(agentBill, operateEnum, AgentWriteBackConsumer.class, params);
            String sourcebilltype = agentBill.getString("sourcebilltype");
            if (!WriteBackValidateHelper.getOldValidateTypeBills().contains(sourcebilltype)) {
                boolean erValidateBill = WriteBackValidateHelper.isErValidateBill(sourcebilltype);
                String msg = WriteBackServiceImpl.getInstance().validate(agentBill, operateEnum, AgentWriteBackConsumer.class, sourcebilltype, !erValidateBill);
                if (EmptyUtil.isNoEmpty(msg)) {
                    addErrorMessage(data, msg);
                }
            }
        }

    }

    private void feeBillRefundVerify(DynamicObject payBill, BigDecimal payAmtSum, BigDecimal actrecamt, ExtendedDataEntity data) {
        String paySourceBillType = payBill.getString("sourcebilltype");
        // The fee bill checks apply only when the payment's source bill type is cfm_feebill; other
        // sources return without any error.
        if (EmptyUtil.isNotEmpty(paySourceBillType) && "cfm_feebill".equals(paySourceBillType)) {
            // Requires the payment's payable total to equal the receiving bill's actrecamt
            // exactly, stricter than the not-greater check in validate.
            if (payAmtSum.compareTo(actrecamt) != 0) {
                addErrorMessage(data, ResManager.loadKDString("付款金额合计与收款金额不相等。", "ReceivingRefundAndReturnMoneyBackValidator_5", "fi-cas-opplugin", new Object[0]));
            }

            long feeBillId = payBill.getLong("sourcebillid");
            // Reads only id and issettle of the source fee bill through a query; an unsettled fee
            // bill is rejected.
            DynamicObject feeBill = QueryServiceHelper.queryOne("cfm_feebill", "id,issettle", (new QFilter("id", "=", feeBillId)).toArray());
            boolean issettle = feeBill.getBoolean("issettle");
            if (!issettle) {
                addErrorMessage(data, ResManager.loadKDString("业务单据关联的费用明细单未结算付款。", "ReceivingRefundAndReturnMoneyBackValidator_6", "fi-cas-opplugin", new Object[0]));
            }
        }

    }
}
