/*
 * Checks a batch of payment bills before deletion, rejecting a bill for any of these reasons: it
 * has been matched, it has a voucher, it is not in save status, it came from another bill type, or
 * it is a fee payment. Operation variables such as byclaim, byfca, delrecpay, tmc_tm and
 * feepaydelete relax some of these checks. While looping, it collects the bill numbers, then runs
 * one query for receipt bills in status D whose entries point back to those payment bills. Each
 * payment bill found this way gets an error naming the receipt bills that reference it.
 */
package kd.fi.cas.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.AutoMatchFlagEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.HotAccountEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 功能描述: 付款单删除校验器
 *
 */
public class PaymentBillDeleteValidator extends AbstractValidator {

    /**
     * Registers the fields the checks read so they are loaded on the entities before validate
     * runs.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> preparePropertys = super.preparePropertys();
        preparePropertys.add("billno");
        preparePropertys.add("billstatus");
        preparePropertys.add("sourcetype");
        preparePropertys.add("sourcebilltype");
        preparePropertys.add("sourcebillid");
        preparePropertys.add("actpayamt");
        preparePropertys.add("draftbill");
        preparePropertys.add("applyorg");
        preparePropertys.add("hotaccount");

        preparePropertys.add("paymenttype");
        preparePropertys.add("paymentchannel");
        preparePropertys.add("bankpaystatus");
        preparePropertys.add("isvoucher");

        preparePropertys.add("e_payableAmt");
        preparePropertys.add("e_actAmt");
        preparePropertys.add("e_sourcebillid");
        preparePropertys.add("e_sourcebillentryid");
        preparePropertys.add("settletype");
        preparePropertys.add(String.join(".", "settletype", "settlementtype"));
        preparePropertys.add("settletnumber");
        preparePropertys.add("feepay");
        preparePropertys.add("sourcebillnumber");
        preparePropertys.add("matchflag");
        preparePropertys.add("entry.e_corebilltype");
        preparePropertys.add("entry.e_corebillno");

        return preparePropertys;
    }

    @Override
    public void validate() {
        Map<String, String> param = this.getOption().getVariables();
        // Keyed by bill number so a receipt bill's e_corebillno can be mapped back to the entity
        // that receives the error; if two bills share a number, only the last one stays in the
        // map.
        Map<String, ExtendedDataEntity> billNoMap = new HashMap<>(this.dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            billNoMap.put(info.getString("billno"), dataEntity);
            String sourceBillType = info.getString("sourcebilltype");

            String hotAccount = info.getString("hotaccount");
            String matchFlag = info.getString("matchflag");
            // A bill passes only when its match flag is NONE or NONEED, or when byclaim is "true";
            // a null flag equals neither value and is rejected.
            if (!AutoMatchFlagEnum.NONE.getValue().equals(matchFlag)
                    && !AutoMatchFlagEnum.NONEED.getValue().equals(matchFlag)
                    && !"true".equals(param.get("byclaim"))){
                addErrorMessage(dataEntity, ResManager.loadKDString("已匹配过的付款单不允许删除。", "PaymentBillDeleteValidator_0", "fi-cas-opplugin", new Object[0]));
            }
            // The voucher check applies only to bills whose hotaccount equals the HOTBILL value.
            if (HotAccountEnum.HOTBILL.getValue().equals(hotAccount)
                    && info.getBoolean("isvoucher")) {
                addErrorMessage(dataEntity, ResManager.loadKDString("付款单已生成凭证，请先删除凭证。", "PaymentBillDeleteValidator_1", "fi-cas-opplugin", new Object[0]));
            }

            // The status check is skipped only when byfca is "true" and the source is one of the
            // two fca transfer bill types; in every other case, any status other than SAVE is
            // rejected.
            if ("true".equals(param.get("byfca")) && ("fca_transupbill".equals(sourceBillType) || "fca_transdownbill".equals(sourceBillType))) {
                //是指资金归集操作，不校验状态
            } else {
                String billStatus = info.getString("billstatus");
                if (!billStatus.equals(BillStatusEnum.SAVE.getValue())) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("只有暂存状态的单据允许删除。", "PaymentBillDeleteValidator_2", "fi-cas-opplugin", new Object[0]));
                }
            }
            // Applies to bills that have an apply org and were generated from another cas_paybill.
            if (!CasHelper.isEmpty(info.get("applyorg")) && "cas_paybill".equals(info.get("sourcebilltype"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("由委托付款单生成的付款单不能直接删除，由委托付款单取消委托付款删除。", "PaymentBillDeleteValidator_3", "fi-cas-opplugin", new Object[0]));
            }
            // Bills sourced from a receipt bill can be deleted only when the caller sets delrecpay
            // to "1".
            if ("cas_recbill".equals(sourceBillType) && !"1".equals(param.get("delrecpay"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("由收款单生成的付款单，不能删除。", "PaymentBillDeleteValidator_4", "fi-cas-opplugin", new Object[0]));
            }
            Object tmcValidator = param.get("tmc_tm");
            // Only the absence of tmc_tm triggers this check; any value, even an empty string,
            // lets bills from these treasury source types through.
            if (tmcValidator == null && ("tm_businessbill".equals(sourceBillType)
                    || "tm_structdeposit".equals(sourceBillType)
                    || "tm_rateswap".equals(sourceBillType)
                    || "tm_bond_fix".equals(sourceBillType)
                    || "tm_bond_float".equals(sourceBillType)
                    || "tm_forex_options".equals(sourceBillType))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("业务处理生成的付款单不能直接删除。", "PaymentBillDeleteValidator_5", "fi-cas-opplugin", new Object[0]));
            }

            // 手续费付款单删除需要和原业务单据一同处理
            Object feepaydelete = param.get("feepaydelete");
            // A fee bill is blocked unless feepaydelete is "1"; the source bill number fills the
            // %s in the message.
            if (info.getBoolean("feepay") && !"1".equals(feepaydelete)){
                String sourceBillnumber = info.getString("sourcebillnumber");
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("当前单据是业务单据(单据编号%s)关联生成的手续费付款单，不允许直接删除，如需删除请在原业务单据上进行取消付款处理。","PaymentBillDeleteValidator_6", "fi-cas-opplugin", new Object[0]),sourceBillnumber));
            }
        }
        // 校验付款单是否被收款单引用
        QFilter qFilter = new QFilter("entry.e_corebilltype", "=", "cas_paybill")
                .and("entry.e_corebillno", "in", billNoMap.keySet())
                .and("billstatus", "=", "D");

        // The DataSet is closed by try-with-resources. The query returns one row per matching
        // entry, so one receipt bill can appear several times.
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryRecBill"
                , "cas_recbill"
                , "billno,entry.e_corebilltype,entry.e_corebillno"
                , new QFilter[]{qFilter}
                , null)) {

            // Groups receipt bill numbers by the payment bill number they reference; the Set drops
            // repeats from a receipt bill with several entries on the same payment bill.
            Map<String, Set<String>> billNoTag = new HashMap<>(this.dataEntities.length);
            Set<String> tag = null;
            for (Row row : ds) {
                String key = row.getString("entry.e_corebillno");
                tag = billNoTag.get(key);
                // A stored set always holds at least one number, so this branch runs whenever the
                // payment bill number was seen before.
                if (EmptyUtil.isNoEmpty(tag)) {
                    tag.add(row.getString("billno"));
                } else {
                    tag = new HashSet<>(4);
                    tag.add(row.getString("billno"));
                    billNoTag.put(key, tag);
                }
            }

            for (Map.Entry<String, Set<String>> one : billNoTag.entrySet()) {
                String payBillNo = one.getKey();
                StringBuilder sb = new StringBuilder();
                for (String recBillNo : one.getValue()) {
                    sb.append(recBillNo).append("、");
                }
                // Removes the trailing separator, for example {R1, R2} builds "R1、R2、" and becomes
                // "R1、R2"; each set has at least one element, so a separator is always present.
                sb.deleteCharAt(sb.lastIndexOf("、"));
                // Only keys that map to an entity in this batch get the error.
                if (EmptyUtil.isNoEmpty(billNoMap.get(payBillNo))) {
                    addErrorMessage(billNoMap.get(payBillNo),
                            String.format(ResManager.loadKDString(
                                    "付款单%1$s已被收款单%2$s关联，不允许删除该单据，如有需求请取消收款。"
                                    , "PaymentBillDeleteValidator_7", "fi-cas-opplugin", new Object[0]), payBillNo, sb));
                }
            }
        }
    }
}
