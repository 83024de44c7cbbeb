/*
 * Checks bills marked for cross-border payment against the cross-border transaction type chosen on
 * them. The checks cover the allowed payment currencies, cross-currency permission, the same-bank
 * restriction and the rules for the receiving country or region. Failures are added as error
 * messages and never thrown, so one bill can collect several messages, one per offending entry row
 * for the row-level checks. isWrongTradeType compares bank-code prefixes, and isContain matches a
 * base-data object by primary key against the "fbasedataid" values of a multi-select collection.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.StringUtils;

public class AgentCrossSubmitValidator extends AbstractValidator{
    /**
     * A bill that is not "iscrosspay", or that has no "crosstrantype", skips every check.
     */
    public void validate() {
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject info = data.getDataEntity();
            // 跨境支付
            boolean isCross = info.getBoolean("iscrosspay");
            if (isCross) {
                DynamicObject crossTranType = info.getDynamicObject("crosstrantype");
                if (null != crossTranType) {
                    DynamicObject currency = info.getDynamicObject("currency");
                    DynamicObject dpcurrency = info.getDynamicObject("dpcurrency");
                    Boolean isdiffcur = info.getBoolean("isdiffcur");
                    DynamicObject payCurrency = currency;
                    // When "isdiffcur" is set, the payment currency is "dpcurrency"; otherwise it
                    // is "currency".
                    if(isdiffcur){
                        payCurrency = dpcurrency;
                    }
                    // 校验支持币种
                    DynamicObjectCollection crossCurr = crossTranType.getDynamicObjectCollection("currency");
                    // A null or empty currency list on the type allows any currency. With a
                    // non-empty list, a missing payment currency fails.
                    if (crossCurr != null && crossCurr.size() > 0) {
                        boolean result = null != payCurrency && isContain(crossCurr, payCurrency);
                        if (!result) {
                            this.addErrorMessage(data,ResManager.loadKDString("所选交易类型不支持付款币种业务，请重新选择交易类型。", "AgentCrossSubmitValidator_0", "fi-cas-opplugin", new Object[0]));
                        }
                    }

                    // 校验跨币种交易
                    if (!crossTranType.getBoolean("iscrosscurrency")) {
                        // If the type forbids cross-currency, both currencies must be present and
                        // have the same primary key; a missing one also fails.
                        if (null == dpcurrency || null == currency
                                || !dpcurrency.getPkValue().equals(currency.getPkValue())) {
                            this.addErrorMessage(data,ResManager.loadKDString("所选交易类型不支持跨币种交易，而收款账户的币种不等于付款币种，请重新选择交易类型。", "AgentCrossSubmitValidator_1", "fi-cas-opplugin", new Object[0]));
                        }
                    }

                    // 校验仅允许同行
                    if (crossTranType.getBoolean("islimitsamebank")) {
                        DynamicObject payerbank = info.getDynamicObject("payerbank");// 付款方银行
                        // 付款方银行标识
                        String paysc = null == payerbank ? null : payerbank.getString("swift_code");// swift码
                        String payun = null == payerbank ? null : payerbank.getString("union_number");// 联行号
                        // 同行标识SWIFT码前4位相同或联行号前3位相同时，才允许提交
                        if ((StringUtils.hasLength(paysc) && paysc.length() >= 4) ||
                                (StringUtils.hasLength(payun) && payun.length() >= 3)) {
                            DynamicObjectCollection entry = info.getDynamicObjectCollection("entry");
                            if (entry != null) {
                                for (DynamicObject row : entry) {
                                    // 收款方银行标识
                                    String recsc = row.getString("recswiftcode");// swift码
                                    String recun = row.getString("payeebanknumber");// 联行号
                                    // The message is added once per mismatching row, so two bad
                                    // rows give the same bill two identical messages.
                                    boolean isWrongTradeType = isWrongTradeType(paysc, recsc, payun, recun);
                                    if (isWrongTradeType) {
                                        this.addErrorMessage(data,ResManager.loadKDString("所选交易类型限定同行交易，请重新选择交易类型。", "AgentCrossSubmitValidator_4", "fi-cas-opplugin", new Object[0]));
                                    }
                                }
                            }
                        }
                    }

                    DynamicObjectCollection entry = info.getDynamicObjectCollection("entry");
                    if (entry != null) {
                        // With "iscountry" set, each row's receiving country must appear in the
                        // type's country list. An empty list, or a row without a country, is not
                        // checked.
                        if (crossTranType.getBoolean("iscountry")) {
                            // 支持国家或地区
                            DynamicObjectCollection crossCountry = crossTranType.getDynamicObjectCollection("country");
                            if (crossCountry != null && crossCountry.size() > 0) {
                                for (DynamicObject row : entry) {
                                    //校验收款银行的国家与交易类型是否一致
                                    DynamicObject recCountry = row.getDynamicObject("reccountry");
                                    if (recCountry != null) {
                                        boolean result = isContain(crossCountry, recCountry);
                                        if (!result) {
                                            this.addErrorMessage(data,String.format(ResManager.loadKDString("所选交易类型支持的国家或地区不包括“%s”。", "AgentCrossSubmitValidator_2", "fi-cas-opplugin", new Object[0]), recCountry.getString("name")));
                                        }
                                    }
                                }
                            }
                        } else {
                            // 收款方国家或地区须与付款方相同
                            DynamicObject payCountry = info.getDynamicObject("paycountry");
                            if (null != payCountry) {
                                for (DynamicObject row : entry) {
                                    //校验收款方国家与付款方国家是否一致
                                    DynamicObject recCountry = row.getDynamicObject("reccountry");
                                    if (null != recCountry
                                            && !payCountry.getPkValue().equals(recCountry.getPkValue())) {
                                        this.addErrorMessage(data,ResManager.loadKDString("所选交易类型仅支持收付款方国家或地区相同的交易，请重新选择交易类型。", "AgentCrossSubmitValidator_3", "fi-cas-opplugin", new Object[0]));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Returns true if both SWIFT codes have at least 4 characters and their first 4 differ, or if
     * both union numbers have at least 3 characters and their first 3 differ. Example: "ABCDUS33"
     * vs "ABCDGB22" match on "ABCD", but union numbers "102100" vs "103100" differ on "102"/"103",
     * so the result is still true. A missing or short receiving code never counts as a mismatch.
     */
    private boolean isWrongTradeType(String paysc, String recsc, String payun, String recun) {
        if ((StringUtils.hasLength(paysc) && StringUtils.hasLength(recsc)
                && paysc.length() >= 4 && recsc.length() >= 4
                && !paysc.substring(0, 4).equals(recsc.substring(0, 4)))
                || (StringUtils.hasLength(payun) && StringUtils.hasLength(recun)
                && payun.length() >= 3 && recun.length() >= 3
                && !payun.substring(0, 3).equals(recun.substring(0, 3)))) {

            return true;
        }
        return false;
    }

    /**
     * Linear scan comparing obj's primary key with the primary key of each element's "fbasedataid"
     * object. The caller must ensure obj is not null, because getPkValue is called on it directly.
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
