/*
 * Fills derived fields on payment bills in place. Payee province and city come from the payee
 * bank, payee account details come from the bank account record, and local-currency amounts come
 * from the exchange rate. The two fill methods write only fields that are empty, while
 * calculateAmt overwrites the local amounts it computes. Nothing is saved here, so callers must
 * persist the bills.
 */
package kd.fi.cas.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.QuotationHelper;

/**
 * 付款单字段补全：收款省市、收款账户信息、本位币金额
 */
public class PaymentFillPropHelper {

    /**
     * 收款省份、城市为空时取收款银行的省份、城市
     */
    public static void setDefaultProvinceAndCity(DynamicObject[] payBills) {
        for (DynamicObject payBill : payBills) {
            DynamicObject bank = payBill.getDynamicObject("payeebank");
            // Bills without a payee bank are skipped, and their blank province and city stay
            // blank.
            if (bank == null) {
                continue;
            }
            if (CasHelper.isEmpty(payBill.getString("recprovince"))) {
                payBill.set("recprovince", name(bank.get("province")));
            }
            if (CasHelper.isEmpty(payBill.getString("reccity"))) {
                payBill.set("reccity", name(bank.get("city")));
            }
        }
    }

    /**
     * Province and city may be reference objects or plain values. A reference yields its localized
     * name, any other value its string form, and null stays null.
     */
    private static String name(Object value) {
        if (value instanceof DynamicObject) {
            return CasHelper.getLocalValue((DynamicObject) value, "name");
        }
        return value == null ? null : value.toString();
    }

    /**
     * 收款账户（银行账户 id）补全收款账号、收款银行及开户行名称（已填的不覆盖）
     */
    public static void fillPayeeAcctInfo(DynamicObject payBill) {
        long acctId = payBill.getLong("payeeacctbank");
        // A payee account id of 0 means no account is set, so there is nothing to look up.
        if (acctId == 0L) {
            return;
        }
        DynamicObject acct = BusinessDataServiceHelper.loadSingle(acctId, "bd_accountbanks");
        if (acct == null) {
            return;
        }
        DynamicObject bank = acct.getDynamicObject("bank");
        if (CasHelper.isEmpty(payBill.getString("payeebanknum"))) {
            payBill.set("payeebanknum", acct.getString("bankaccountnumber"));
        }
        // If the account record has no bank, only the account number can be filled.
        if (bank != null) {
            if (payBill.getDynamicObject("payeebank") == null) {
                payBill.set("payeebank", bank);
            }
            if (CasHelper.isEmpty(payBill.getString("payeebankname"))) {
                payBill.set("payeebankname", CasHelper.getLocalValue(bank, "name"));
            }
            if (CasHelper.isEmpty(payBill.getString("recaccbankname"))) {
                payBill.set("recaccbankname", CasHelper.getLocalValue(bank, "name"));
            }
        }
    }

    /**
     * 按汇率与报价方式重算本位币金额；onlyHead 为真时只算单头
     */
    public static void calculateAmt(DynamicObject payBill, boolean onlyHead) {
        BigDecimal rate = payBill.getBigDecimal("exchangerate");
        // A zero rate leaves every local amount as it was, because no conversion is possible.
        if (rate.signum() == 0) {
            return;
        }
        String quotation = payBill.getString("payquotation");
        DynamicObject baseCurrency = payBill.getDynamicObject("basecurrency");
        // The precision is the base currency's amount precision, or 2 when no base currency is
        // set.
        int precision = baseCurrency == null ? 2 : baseCurrency.getInt("amtprecision");
        payBill.set("localamt", QuotationHelper.callToCurrency(payBill.getBigDecimal("actpayamt"), rate, quotation, precision));
        if (onlyHead) {
            return;
        }
        for (DynamicObject row : payBill.getDynamicObjectCollection("entry")) {
            BigDecimal localAmt = QuotationHelper.callToCurrency(row.getBigDecimal("e_actamt"), rate, quotation, precision);
            row.set("e_localamt", localAmt);
            // The unsettled amount is the new local amount minus the settled amount, rounded
            // half-up. Example: local 100.00 minus settled 30.004 is 69.996, which rounds to
            // 70.00.
            row.set("e_unsettledlocalamt", localAmt.subtract(row.getBigDecimal("e_settledlocalamt")).setScale(precision, RoundingMode.HALF_UP));
        }
    }
}
