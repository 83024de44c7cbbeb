/*
 * Checks cross-border payment bills on submit against the rules of their chosen cross-border
 * transaction type. preparePropertys adds the fields these checks read so they are loaded with the
 * bill. validate then skips bills that are not marked as cross-border payments or that have no
 * transaction type, and applies the type's currency, cross-currency, same-bank and country rules.
 * isContain matches a bill's base data against a multi-select collection by primary key through
 * each row's fbasedataid.
 */
package kd.fi.cas.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.StringUtils;

/**
 * @Description 付款单跨境支付提交验证
 */
public class PaymentCrossSubmitValidator extends AbstractValidator {


    @Override
    public Set<String> preparePropertys() {
        // The parent's property set is extended with the fields that validate reads, so they are
        // available on the data entities.
        Set<String> preparePropertys = super.preparePropertys();
        preparePropertys.add("crosstrantype");
        preparePropertys.add("iscrosspay");
        preparePropertys.add("currency");
        preparePropertys.add("dpcurrency");
        preparePropertys.add("paycountry");
        preparePropertys.add("isdiffcur");
        preparePropertys.add("reccountry");
        preparePropertys.add("payerbank");
        return preparePropertys;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject info = data.getDataEntity();

            if (info.getBoolean("iscrosspay")) {
                DynamicObject crossTranType = info.getDynamicObject("crosstrantype");
                if (null != crossTranType) {
                    DynamicObject currency = info.getDynamicObject("currency");
                    DynamicObject dpcurrency = info.getDynamicObject("dpcurrency");
                    boolean isDiffcur = info.getBoolean("isdiffcur");
                    // The currency checked is the bill currency, unless isdiffcur is set, in which
                    // case dpcurrency is used instead.
                    DynamicObject payCurrency = currency;
                    if (isDiffcur) {
                        payCurrency = dpcurrency;
                    }
                    //支持付款币种
                    DynamicObjectCollection crossCurr = crossTranType.getDynamicObjectCollection("currency");
                    // An absent or empty currency list on the transaction type means no currency
                    // restriction; otherwise a missing pay currency also fails the check.
                    if ((crossCurr != null && !crossCurr.isEmpty()) && (null == payCurrency || !isContain(crossCurr, payCurrency))) {
                        this.addErrorMessage(data, ResManager.loadKDString("所选交易类型不支持付款币种业务，请重新选择交易类型。", "PaymentCrossSubmitValidator_0", "fi-cas-opplugin"));
                    }
                    //不允许跨币种交易时，收款账户币种须与付款币种一致
                    if (!crossTranType.getBoolean("iscrosscurrency")
                            && (null == dpcurrency || null == currency || !dpcurrency.getPkValue().equals(currency.getPkValue()))) {
                        // When the type forbids cross-currency trades, both currencies must be
                        // present and share a primary key, so a missing currency on either side
                        // also raises this error.
                        this.addErrorMessage(data, ResManager.loadKDString("所选交易类型不支持跨币种交易，而收款账户的币种不等于付款币种，请重新选择交易类型。", "PaymentCrossSubmitValidator_1", "fi-cas-opplugin"));
                    }
                    //限定同行交易
                    if (crossTranType.getBoolean("islimitsamebank")) {
                        // Same-bank is judged by prefixes: the first four characters of the payer
                        // and payee SWIFT codes and the first three of the union numbers, so
                        // "ABCD1234" against "ABCE5678" fails, and a pair is skipped when either
                        // value is empty or too short.
                        DynamicObject payerbank = info.getDynamicObject("payerbank");
                        String paysc = null == payerbank ? null : payerbank.getString("swift_code");
                        String payun = null == payerbank ? null : payerbank.getString("union_number");
                        String recsc = info.getString("recswiftcode");
                        String recun = info.getString("recbanknumber");
                        if ((StringUtils.hasLength(paysc) && StringUtils.hasLength(recsc) && paysc.length() >= 4 && recsc.length() >= 4 && !paysc.substring(0, 4).equals(recsc.substring(0, 4)))
                                || (StringUtils.hasLength(payun) && StringUtils.hasLength(recun) && payun.length() >= 3 && recun.length() >= 3 && !payun.substring(0, 3).equals(recun.substring(0, 3)))) {
                            this.addErrorMessage(data, ResManager.loadKDString("所选交易类型限定同行交易，请重新选择交易类型。", "PaymentCrossSubmitValidator_4", "fi-cas-opplugin"));
                        }
                    }
                    //收款账户所属国家
                    DynamicObject recCountry = info.getDynamicObject("reccountry");
                    //支持的国家或地区
                    if (crossTranType.getBoolean("iscountry")) {
                        // The country list is enforced only when iscountry is set, and a missing
                        // payee country or an empty list lets the bill pass.
                        DynamicObjectCollection crossCountry = crossTranType.getDynamicObjectCollection("country");
                        if ((recCountry != null && null != crossCountry && !crossCountry.isEmpty()) && !isContain(crossCountry, recCountry)) {
                            this.addErrorMessage(data, String.format(ResManager.loadKDString("所选交易类型支持的国家或地区不包括[%s]。", "PaymentCrossSubmitValidator_2", "fi-cas-opplugin"), recCountry.getString("name")));
                        }
                    } else { //仅支持同国
                        // Without iscountry, payer and payee countries must share a primary key,
                        // and the check is skipped if either country is missing.
                        DynamicObject payCountry = info.getDynamicObject("paycountry");
                        if (null != recCountry && null != payCountry && !payCountry.getPkValue().equals(recCountry.getPkValue())) {
                            this.addErrorMessage(data, ResManager.loadKDString("所选交易类型仅支持收付款方国家或地区相同的交易，请重新选择交易类型。", "PaymentCrossSubmitValidator_3", "fi-cas-opplugin"));
                        }
                    }
                }
            }
        }

    }

    /**
     * Scans the rows linearly, comparing obj's primary key with each row's fbasedataid primary
     * key, and returns false for an empty collection; obj must be non-null, which both callers
     * ensure before calling.
     */
    private boolean isContain(DynamicObjectCollection objs, DynamicObject obj) {
        for (DynamicObject info : objs) {
            if (obj.getPkValue().equals(info.getDynamicObject("fbasedataid").getPkValue())) {
                return true;
            }
        }
        return false;
    }
}
