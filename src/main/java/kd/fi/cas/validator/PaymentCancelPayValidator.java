/*
 * Validates the cancel-payment operation for a batch of payment bills in two passes over the same
 * data entities. Before the first pass it gathers batch-wide lookups: internal payer account ids,
 * downstream internal-settlement acceptance bills and distributed-transaction locks. The first
 * pass uses them to check acceptance bills, locks, closed accounts and internal accounts, and
 * queues bills that have positive settled amounts. The second pass runs after two more batch
 * queries, one for settlement records already posted to vouchers and one for each bill's
 * hotaccount value, and rejects vouchered or red-reversed bills. Errors are attached per bill, so
 * a single bill can collect several messages.
 */
package kd.fi.cas.validator;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.HotAccountEnum;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.PayBillCrossHelper;
import kd.fi.cas.helper.PaymentBillPluginHelper;
import kd.fi.cas.helper.SettleRecordQueryHelperForCas;
import kd.fi.cas.util.EmptyUtil;

/**
 * @Description 取消付款校验器
 */
public class PaymentCancelPayValidator extends AbstractValidator  {
    /**
     * 来源单据类型或付款业务类型在此列表中的付款单不做内部账户校验
     */
    private static final  List<String> SOURCE_OR_PAYMENT_TYPE = Arrays.asList("fca_transupbill","fca_transdownbill","bei_intelpay","216","212");

    @Override
    public void validate() {
        // paymentBillPks only receives bills whose entries carry a positive settled amount, while
        // paymentBillIds receives every bill in the batch.
        List<Long> paymentBillPks = new LinkedList<>();
        List<Long> paymentBillIds = new LinkedList<>();
        // Bills without a payer account are skipped, so acctIds holds only distinct ids and the
        // parallel stream's ordering does not matter once the ids are collected into a set.
        Set<Long> acctIds = Arrays.stream(dataEntities).parallel()
                .filter(d -> EmptyUtil.isNoEmpty(d.getDataEntity().getDynamicObject("payeracctbank")) )
                .map((d) -> d.getDataEntity().getDynamicObject("payeracctbank").getLong("id"))
                .collect(Collectors.toSet());
        //付款账户中属于内部账户的ID
        Set<Long> ifmAccIds = PayBillCrossHelper.getIfmAccIds(acctIds);
        // The ids stay as strings for the lock lookup and are parsed to Long for the
        // downstream-bill lookup, where a non-numeric id would make Long.parseLong throw
        // NumberFormatException.
        List<String> ids = Arrays.stream(dataEntities).map(o -> o.getDataEntity().getString("id")).collect(Collectors.toList());
        //查询是否已生成付款受理单
        Map<Long, Map<String, Set<Long>>> targetMaps = CasBotpHelper.getTargetBillIdMap("cas_paybill", ids.stream().map(Long::parseLong).collect(Collectors.toList()), null, Stream.of("ifm_payacceptancebill").collect(Collectors.toSet()), true);
        //判断单据是否处于分布式事务中
        List<String> lockedIds = TxCheckUtil.getLocked(ids);
        // The lock check is skipped only when the option variable isLock holds exactly "true", and
        // any other value or an absent variable keeps it.
        String isLock = "false";
        if(this.getOption().containsVariable("isLock")) {
            isLock = this.getOption().getVariableValue("isLock");
        }

        for (ExtendedDataEntity data : this.dataEntities) {
            // The outer map is keyed by source bill id and the inner map by target entity name, so
            // a bill fails only when ifm_payacceptancebill appears among its targets.
            if (!targetMaps.isEmpty() && targetMaps.containsKey(data.getDataEntity().getLong("id"))) {
                //已存在付款受理单校验
                Map<String, Set<Long>> thisTargetMaps = targetMaps.get(data.getDataEntity().getLong("id"));
                if (!thisTargetMaps.isEmpty() && thisTargetMaps.containsKey("ifm_payacceptancebill")) {
                    this.addErrorMessage(data, ResManager.loadKDString("已提交内部结算受理，不允许取消付款。", "PaymentCancelPayValidator_30", "fi-cas-opplugin"));
                }
            }
            //分布式事务锁校验
            if (!"true".equals(isLock) && lockedIds.contains(data.getDataEntity().getString("id"))) {
                String error = ResManager.loadKDString("还在分布式事务中，不能操作。", "PaymentCancelPayValidator_5", "fi-cas-opplugin");
                addMessage(data, error, ErrorLevel.Error);
            }
            // payerAcctBank may be null, so each check below that reads it guards against null
            // first.
            DynamicObject payerAcctBank = data.getDataEntity().getDynamicObject("payeracctbank");
            //付款账户状态是"已销户"，不允许取消付款
            if (EmptyUtil.isNoEmpty(payerAcctBank) && "closed".equals(payerAcctBank.getString("acctstatus"))) {
                this.addErrorMessage(data, ResManager.loadKDString("付款账户状态是已销户状态不允许操作取消付款。", "PaymentCancelPayValidator_4", "fi-cas-opplugin"));
            }
            boolean isCheck = true;
            String source = data.getDataEntity().getString("sourcebilltype");
            // The biztype of the payment type is tested against the same exemption list as the
            // source bill type, and a match on either one turns off the internal-account check.
            DynamicObject paymenttype = data.getDataEntity().getDynamicObject("paymenttype");
            //来源单据类型或付款业务类型在列表中时不做内部账户校验
            if (SOURCE_OR_PAYMENT_TYPE.contains(source) || SOURCE_OR_PAYMENT_TYPE.contains(paymenttype.getString("biztype"))) {
                isCheck = false;
            }
            //内部账户付款单不允许取消付款
            if (isCheck && payerAcctBank != null && ifmAccIds.contains(payerAcctBank.getLong("id"))
                    && PaymentBillPluginHelper.paymentIdentify(data.getDataEntity())) {
                    // The error is raised only when the bill is not exempt, its payer account is
                    // among the internal ids looked up before the loop, and
                    // PaymentBillPluginHelper.paymentIdentify returns true for the bill.
                    this.addErrorMessage(data, ResManager.loadKDString("内部账户不允许取消付款。", "PaymentCancelPayValidator_3", "fi-cas-opplugin"));

            }
            DynamicObjectCollection entrys = data.getDataEntity().getDynamicObjectCollection("entry");
            // Only positive e_settledamt values are summed, so entries of 100, 0 and -20 give 100
            // and the bill is queued, while an empty entry list or all non-positive amounts fall
            // back to ZERO and the bill is not queued.
            BigDecimal settleAmt = entrys.stream().filter((o) -> o.getBigDecimal("e_settledamt").compareTo(BigDecimal.ZERO) > 0).map((o) -> o.getBigDecimal("e_settledamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            if (settleAmt.compareTo(BigDecimal.ZERO) > 0) {
                paymentBillPks.add((Long)data.getBillPkId());
            }
            paymentBillIds.add((Long)data.getBillPkId());
        }
        // This set holds the payment bill ids that appear as main or assistant bill on
        // ap_settlerecord rows with isvoucher equal to 1.
        Set<Long> paymentPksWithSettleRecordsVouchered = new HashSet();
        // The settlement-record queries run only when at least one bill has a settled amount.
        if (!paymentBillPks.isEmpty()) {
            QFilter otherFilter = new QFilter("isvoucher", "=", "1");
            List<Long> mainBillIds = SettleRecordQueryHelperForCas.getBillIdsByMain("ap_settlerecord", "cas_paybill", paymentBillPks.toArray(), otherFilter);
            List<Long> asstBillIds = SettleRecordQueryHelperForCas.getBillIdsByAsst("ap_settlerecord", "cas_paybill", paymentBillPks.toArray(), otherFilter);
            paymentPksWithSettleRecordsVouchered.addAll(mainBillIds);
            paymentPksWithSettleRecordsVouchered.addAll(asstBillIds);
        }

        getFeePayBills(paymentBillIds);
        // Only id and hotaccount are loaded, and the result is indexed by id so the second loop
        // can look up each bill directly.
        DynamicObject[] payments = BusinessDataServiceHelper.load("cas_paybill", "id,hotaccount", new QFilter[]{new QFilter("id", "in", paymentBillIds)});
        Map<Long, DynamicObject> paymentMap = new HashMap(payments.length);
        Arrays.stream(payments).forEach((o) -> {
            paymentMap.put(o.getLong("id"), o);
        });

        for (ExtendedDataEntity data : this.dataEntities) {
            Long billPkId = (Long)data.getBillPkId();
            if (paymentPksWithSettleRecordsVouchered.contains(billPkId)) {
                this.addErrorMessage(data, ResManager.loadKDString("付款单对应的结算记录已经生成凭证，不能取消付款。", "PaymentCancelPayValidator_0", "fi-cas-opplugin"));
            }

            DynamicObject payBill = paymentMap.get(billPkId);
            // A bill whose hotaccount equals either the HOTBILL or the HOTEDBILL value is
            // rejected, and a bill missing from the loaded map skips this check.
            if (payBill != null && (HotAccountEnum.HOTBILL.getValue().equals(payBill.get("hotaccount")) || HotAccountEnum.HOTEDBILL.getValue().equals(payBill.get("hotaccount")))) {
                this.addErrorMessage(data, ResManager.loadKDString("付款单已发生红冲业务，不允许取消付款。", "PaymentCancelPayValidator_1", "fi-cas-opplugin"));
            }
        }
    }

    /**
     * Loads payment bills whose source is one of the given bills with type cas_paybill and feepay
     * set, then maps each by its sourcebillid, so when two fee bills share a source the later one
     * in load order replaces the earlier one.
     */
    private Map<Long, DynamicObject> getFeePayBills(List<Long> paymentBillIds) {
        QFilter[] filters = new QFilter[]{new QFilter("sourcebillid", "in", paymentBillIds), new QFilter("sourcebilltype", "=", "cas_paybill"), new QFilter("feepay", "=", true)};
        DynamicObject[] feePays = BusinessDataServiceHelper.load("cas_paybill", "id,sourcebillid,billno,org.name,billstatus", filters);
        Map<Long, DynamicObject> feePayBills = new HashMap(feePays.length);
        Arrays.stream(feePays).forEach((o) -> {
            feePayBills.put(o.getLong("sourcebillid"), o);
        });
        return feePayBills;
    }


}
