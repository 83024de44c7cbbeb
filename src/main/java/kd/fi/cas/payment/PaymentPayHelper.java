/*
 * Static helpers used while paying bills. They set the payment apply header flags from sets of
 * entry statuses that the caller collects, choose a pay date, spread the header paid amount over
 * the entries, and fill the audit parameter with payee data. Each method changes the DynamicObject
 * passed in and saves nothing.
 */
package kd.fi.cas.payment;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.DateUtils;

/**
 * 付款处理的公共方法
 */
public class PaymentPayHelper {

    /**
     * 设置付款申请单是否部分付款：有已付金额，且明细付款状态不一致或存在拒付
     */
    public static void setPartPay(DynamicObject payApplyBill, Set<String> status, boolean isPartPay, boolean existReject) {
        // Example: isPartPay true with statuses {paid, notpaid} gives true; isPartPay true with
        // only {paid} and no reject gives false; isPartPay false always gives false.
        payApplyBill.set("partpay", isPartPay && (status.size() > 1 || existReject));
    }

    /**
     * 设置付款申请单表头付款状态：未拒付明细的付款状态一致时取该状态
     */
    public static void setPaidStatus(DynamicObject payApplyBill, Set<String> paidStatus) {
        // With zero statuses, or several distinct ones, the header paidstatus is left as it was.
        if (paidStatus.size() == 1) {
            payApplyBill.set("paidstatus", paidStatus.iterator().next());
        }
    }

    /**
     * 确定付款日期：付款弹窗选择的日期优先，否则按组织参数（selectpaydate）取业务日期、审核日期或当前日期
     *
     * @param cs1046     付款弹窗类型（外币、异币种、手续费）
     * @param params     操作参数
     * @param paydateMap 组织id -> 付款日期参数
     */
    public static Date confirmPayDate(DynamicObject payBill, String cs1046, Map<String, String> params, Map<String, Object> paydateMap) {
        String payDateStr = params.get("paydate");
        // The popup date applies only when both the popup type and the paydate parameter are
        // non-empty; it is parsed as yyyy-MM-dd, and an unparsable string raises KDBizException.
        if (CasHelper.isNotEmpty(cs1046) && CasHelper.isNotEmpty(payDateStr)) {
            return DateUtils.stringToDate(payDateStr, "yyyy-MM-dd");
        }
        DynamicObject org = payBill.getDynamicObject("org");
        // A missing org, a null map or no entry for the org id all fall through to the current
        // date.
        Object value = org == null || paydateMap == null ? null : paydateMap.get(org.getString("id"));
        String selectPayDate = value == null ? "sysdate" : value.toString();
        switch (selectPayDate) {
            case "bizdate":
                return payBill.getDate("bizdate");
            case "auditdate":
                return payBill.getDate("auditdate");
            default:
                return new Date();
        }
    }

    /**
     * 按表头付款金额（dpamt）更新明细付款金额：同币种取明细实付金额，异币种按实付金额比例分摊，尾差记到最后一行
     */
    public static void updateEntryDpAmt(DynamicObject payBill) {
        DynamicObjectCollection entries = payBill.getDynamicObjectCollection("entry");
        // Same-currency bills copy each entry's actual amount straight across and ignore dpamt.
        if (!payBill.getBoolean("isdiffcur")) {
            for (DynamicObject entry : entries) {
                entry.set("e_dpamt", entry.getBigDecimal("e_actamt"));
            }
            return;
        }
        BigDecimal dpAmt = payBill.getBigDecimal("dpamt");
        BigDecimal totalAct = BigDecimal.ZERO;
        for (DynamicObject entry : entries) {
            totalAct = totalAct.add(entry.getBigDecimal("e_actamt"));
        }
        BigDecimal left = dpAmt;
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject entry = entries.get(i);
            BigDecimal amt;
            // Example: dpamt 100.00 over actual amounts 1, 1, 1 gives 33.33 and 33.33, then the
            // remainder 33.34 on the last row, so the rows sum to dpamt. Rounding uses dpamt's
            // scale. If all actual amounts are zero, every row but the last gets zero and the last
            // takes all of dpamt.
            if (i == entries.size() - 1) {
                amt = left;
            } else if (totalAct.signum() == 0) {
                amt = BigDecimal.ZERO;
            } else {
                amt = dpAmt.multiply(entry.getBigDecimal("e_actamt")).divide(totalAct, dpAmt.scale(), RoundingMode.HALF_UP);
            }
            entry.set("e_dpamt", amt);
            left = left.subtract(amt);
        }
    }

    /**
     * 供应商付款：审核附加参数为空时填入收款供应商信息
     */
    public static void updateAuditParam(DynamicObject payBill) {
        // An existing auditparam is kept, and a payee of 0 means there is nothing to record.
        if (CasHelper.isNotEmpty(payBill.getString("auditparam")) || payBill.getLong("payee") == 0L) {
            return;
        }
        JSONObject param = new JSONObject();
        param.put("payeetype", payBill.getString("payeetype"));
        param.put("payee", payBill.getLong("payee"));
        param.put("payeenumber", payBill.getString("payeenumber"));
        param.put("payeename", payBill.getString("payeename"));
        payBill.set("auditparam", param.toJSONString());
    }
}
