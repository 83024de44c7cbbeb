/*
 * Pairs a payment bill and a receipt bill produced by a transfer between accounts of the same
 * organization. Given one bill, it looks up a counterpart of the other type with the same org and
 * amount and a matching account number. It adds the amount to the matched side of both bills,
 * recomputes the counterpart's match fields and flag, and saves only the counterpart.
 */
package kd.fi.cas.business.opservice.helper;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.AutoMatchHelper;
import kd.fi.cas.enums.BillStatusEnum;

/**
 * 同名转账：本组织账户间转账生成的付款单与收款单互相匹配往来流水
 */
public class DealCasSameTransAndRuleNameHelper {

    /**
     * 查找同名转账的对方单据（付款单找收款单，收款单找付款单），双方记录往来已匹配金额
     *
     * @param bill    关联往来流水的收款单或付款单
     * @param ruleWay 入账方式（手工、合并、按规则）
     */
    public static void dealSameNameTrans(DynamicObject bill, String ruleWay) {
        // The entity name decides the direction. Any entity other than cas_paybill is handled as a
        // receipt bill.
        boolean isPay = "cas_paybill".equals(bill.getDataEntityType().getName());
        DynamicObject org = bill.getDynamicObject("org");
        if (org == null) {
            return;
        }
        BigDecimal amount = isPay ? bill.getBigDecimal("actpayamt") : bill.getBigDecimal("actrecamt");
        // The counterpart must be in the same org, be flagged as related to another flow, not be
        // in the CHARGEBANK status, and not be this bill itself.
        QFilter filter = new QFilter("org", "=", org.getLong("id"))
                .and("relateotherflow", "=", "1")
                .and("billstatus", "!=", BillStatusEnum.CHARGEBANK.getValue())
                .and("id", "!=", bill.getLong("id"));
        DynamicObject other;
        if (isPay) {
            // For a payment, the receipt's account number must equal this bill's payee account
            // number, and its unmatched payment amount must be positive.
            filter.and("actrecamt", "=", amount).and("unmatchamountpay", ">", BigDecimal.ZERO)
                    .and("accountbank.bankaccountnumber", "=", bill.getString("payeebanknum"));
            // Only the id is loaded here, so the full object is reloaded below.
            other = BusinessDataServiceHelper.loadSingle("cas_recbill", "id", filter.toArray());
        } else {
            DynamicObject recAcct = bill.getDynamicObject("accountbank");
            filter.and("actpayamt", "=", amount).and("unmatchamountrec", ">", BigDecimal.ZERO)
                    .and("payeebanknum", "=", recAcct == null ? "" : recAcct.getString("bankaccountnumber"));
            other = BusinessDataServiceHelper.loadSingle("cas_paybill", "id", filter.toArray());
        }
        if (other == null) {
            return;
        }
        // Reloaded with all fields so that match and the save below work on a complete object.
        other = BusinessDataServiceHelper.loadSingle(other.getPkValue(), other.getDataEntityType().getName());
        // 本单记录往来（对方）已匹配，对方单据记录本方已匹配
        String thisOther = isPay ? "rec" : "pay";
        String otherOther = isPay ? "pay" : "rec";
        match(bill, thisOther, amount);
        match(other, otherOther, amount);
        Map<String, Object> result = AutoMatchHelper.getMatchAmount(BigDecimal.ZERO,
                other.getBigDecimal("matchamount" + thisOther), other.getBigDecimal("unmatchamount" + thisOther), true,
                other.getBigDecimal("matchamount" + otherOther), other.getBigDecimal("unmatchamount" + otherOther));
        AutoMatchHelper.initMatchAmount(other, result, "matchamount" + thisOther, "unmatchamount" + thisOther, "matchflag", "matchflagmsg");
        // Only the counterpart is saved here. This bill is changed in memory only.
        SaveServiceHelper.save(new DynamicObject[]{other});
    }

    private static void match(DynamicObject bill, String side, BigDecimal amount) {
        BigDecimal matched = bill.getBigDecimal("matchamount" + side).add(amount);
        bill.set("matchamount" + side, matched);
        // The unmatched amount is floored at zero. With 100 matched, 30 unmatched and an amount of
        // 50, the result is 150 matched and 0 unmatched rather than -20.
        bill.set("unmatchamount" + side, bill.getBigDecimal("unmatchamount" + side).subtract(amount).max(BigDecimal.ZERO));
    }
}
