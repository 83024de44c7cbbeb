/*
 * Rejects payment bills whose paid amount, local-currency amount or amount including fees reaches
 * 10^13. For bills that carry a payment type, it runs further checks. A cross-entity transfer may
 * not have a payee whose key equals the paying org's key. Bills pushed from a receipt bill, a
 * fee-carrying payment bill with no apply org, or an intelpay entry must have payment identify
 * type "1". Each failure is added separately through addErrorMessage, so one bill can report
 * several errors.
 */
package kd.fi.cas.validator;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.PayAndRecBizTypeEnum;
import kd.fi.cas.helper.CasHelper;

/**
 * 付款单校验器
 */
public class MainTransferValidator extends AbstractValidator {
    /**
     * Extends the parent's property set with the fields the checks read, so they are loaded onto
     * the data entities before validate runs.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> preparePropertys = super.preparePropertys();
        preparePropertys.add("paymenttype");
        preparePropertys.add("paymenttype.biztype");
        preparePropertys.add("org");
        preparePropertys.add("payeetype");
        preparePropertys.add("payee");
        preparePropertys.add("sourcebilltype");
        preparePropertys.add("applyorg");
        preparePropertys.add("feepay");
        return preparePropertys;
    }

    @Override
    public void validate() {

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            BigDecimal sumAmt = info.getBigDecimal("actpayamt");
            // The limit is 10^13, and compareTo(...) <= 0 fires when the amount is greater than or
            // equal to it: 10000000000000 is rejected, while 9999999999999.99 passes. The same
            // bound applies to the two amounts below.
            if (BigDecimal.valueOf((Math.pow(10, 13))).compareTo(sumAmt) <= 0) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("付款金额超过最大值。", "MainTransferValidator_1", "fi-cas-opplugin")));
            }
            BigDecimal localAmt = info.getBigDecimal("localamt");
            if (BigDecimal.valueOf((Math.pow(10, 13))).compareTo(localAmt) <= 0) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("付款金额折本位币超过最大值。", "MainTransferValidator_5", "fi-cas-opplugin")));
            }
            BigDecimal totalPayAmt = info.getBigDecimal("totalpayamt");
            if (BigDecimal.valueOf((Math.pow(10, 13))).compareTo(totalPayAmt) <= 0) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("付款金额(含手续费)超过最大值。", "MainTransferValidator_6", "fi-cas-opplugin")));
            }
            // Everything after this point, including the three source-type checks, runs only when
            // a payment type is set; bills without one get only the amount checks.
            DynamicObject paymentType = (DynamicObject) info.get("paymenttype");
            if (paymentType != null) {
                // The business type is re-read from the cached payment type record by its primary
                // key. A missing record leaves bizType null, which skips the cross-entity check.
                DynamicObject paymentTypeObj = BusinessDataServiceHelper.loadSingleFromCache(paymentType.getPkValue(), "cas_paymentbilltype", "biztype");
                String bizType = paymentTypeObj == null ? null : paymentTypeObj.getString("biztype");
                DynamicObject org = (DynamicObject) info.get("org");
                Long orgId = (Long) org.getPkValue();
                String payeeType = (String) info.get("payeetype");
                // An absent payee parses as 0; otherwise the text of its value must parse as a
                // long.
                Long payeeId = Long.parseLong(info.get("payee") == null ? "0" : info.get("payee").toString());
                // Stays 0 unless the payee record is found below, so an unresolved payee is
                // compared with the org id as 0.
                Long payeeOrgId = 0L;
                // Only payees of these four entity types are looked up; any other payee type
                // leaves payeeOrgId at 0.
                List<String> list = Arrays.asList("bos_org", "bd_supplier", "bd_customer", "bos_user");
                if (CasHelper.isNotEmpty(payeeType) && CasHelper.isNotEmpty(payeeId) && list.contains(payeeType)) {
                    DynamicObject payeeObj = BusinessDataServiceHelper.loadSingleFromCache(payeeId, payeeType, "name");
                    if (payeeObj != null) {
                        // The loaded record's own primary key is taken, so it equals payeeId
                        // whenever the record exists; the lookup only confirms that the payee
                        // record is present.
                        payeeOrgId = (Long) payeeObj.getPkValue();
                    }
                }
                // Example: org key 100, payee type bos_org with key 100 and business type
                // SPAN_MAIN_PART gives an error, while payee key 200 or any other business type
                // passes. The comparison uses the key alone, whatever the payee type is.
                if (bizType != null && bizType.equals(PayAndRecBizTypeEnum.SPAN_MAIN_PART.getValue()) && orgId.equals(payeeOrgId)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("付款类型为“跨主体调拨”时，收款人不可选择与付款组织同一组织。", "MainTransferValidator_0", "fi-cas-opplugin"));
                }
                //由收款单、付款单或被动付款入账生成的付款单属已发生的扣款业务，付款标识类别必须为被动，以免重复支付
                validateRecSourceType(info, dataEntity);
                // Each source check returns early unless sourcebilltype matches its own bill type,
                // so at most one of the three can add an error.
                validatePaySourceType(info, dataEntity);
                validateIntelSourceType(info, dataEntity);
            }
        }
    }

    /**
     * Applies only to bills whose source is cas_recbill. With no payment identify set the check is
     * skipped; otherwise any type other than "1" is an error.
     */
    private void validateRecSourceType(DynamicObject info, ExtendedDataEntity dataEntity) {
        String sourceBillType = info.getString("sourcebilltype");
        if (!"cas_recbill".equals(sourceBillType)) {
            return;
        }
        DynamicObject paymentEntity = info.getDynamicObject("paymentidentify");
        if (paymentEntity == null) {
            return;
        }
        String type = paymentEntity.getString("type");
        if (!"1".equals(type)) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("收款单协同生成的付款单，属已发生的扣款业务，付款标识类别必须置为被动，以免重复支付。","MainTransferValidator_4", "fi-cas-opplugin"));
        }
    }

    /**
     * Narrowest of the three checks: it needs source cas_paybill, no apply org, a payment identify
     * and feepay set, and only then requires type "1". Failing any of the first four conditions
     * means no error.
     */
    private void validatePaySourceType(DynamicObject info, ExtendedDataEntity dataEntity) {
        String sourceBillType = info.getString("sourcebilltype");
        if (!"cas_paybill".equals(sourceBillType)) {
            return;
        }
        DynamicObject applyOrg = info.getDynamicObject("applyorg");
        if (applyOrg != null) {
            return;
        }
        DynamicObject paymentEntity = info.getDynamicObject("paymentidentify");
        if (paymentEntity == null) {
            return;
        }
        if (!info.getBoolean("feepay")) {
            return;
        }
        String type = paymentEntity.getString("type");
        if (!"1".equals(type)) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("付款单手续费独立流水下推的手续费付款单，属已发生的扣款业务，付款标识类别必须置为被动，以免重复支付。","MainTransferValidator_2", "fi-cas-opplugin"));
        }
    }

    /**
     * Same rule as for receipt-bill sources, applied to bills pushed from bei_intelpay entries.
     */
    private void validateIntelSourceType(DynamicObject info, ExtendedDataEntity dataEntity) {
        String sourceBillType = info.getString("sourcebilltype");
        if (!"bei_intelpay".equals(sourceBillType)) {
            return;
        }
        DynamicObject paymentEntity = info.getDynamicObject("paymentidentify");
        if (paymentEntity == null) {
            return;
        }
        String type = paymentEntity.getString("type");
        if (!"1".equals(type)) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("被动付款入账下推生成的付款单，属已发生的扣款业务，付款标识类别必须置为被动，以免重复支付。","MainTransferValidator_3", "fi-cas-opplugin"));
        }
    }

}
