/*
 * Works on an agent payment bill held in memory. It decodes encrypted entry amounts into e_amount
 * and tests whether the bill was delegated, pushed from another agent payment bill, or matched to
 * transaction details. The checks only read the passed object and run no queries. The bill-level
 * decodeAmount changes entry rows in place, using the String overload for each value.
 */
package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.enums.AutoMatchFlagEnum;

/**
 * 代发单帮助类
 */
public class AgentPayBillHelper {
    private static final String AGENT_PAY_BILL = "cas_agentpaybill";

    /** 解密金额：加密金额以 Base64 编码的金额文本保存 */
    public static BigDecimal decodeAmount(String encryptAmount) {
        // Empty input yields zero instead of a decoding attempt.
        if (CasHelper.isEmpty(encryptAmount)) {
            return BigDecimal.ZERO;
        }
        // Whitespace is trimmed before Base64 decoding and again from the decoded UTF-8 text.
        // Invalid Base64 throws IllegalArgumentException, and text that is not a number throws
        // NumberFormatException.
        return new BigDecimal(new String(Base64.getDecoder().decode(encryptAmount.trim()), StandardCharsets.UTF_8).trim());
    }

    /** 加密的代发单（接口数据）：由分录加密金额解出分录金额 */
    public static void decodeAmount(DynamicObject agentPayBill) {
        // Bills not flagged isencryption are left as they are, even if entries hold encrypted
        // amounts.
        if (!agentPayBill.getBoolean("isencryption")) {
            return;
        }
        for (DynamicObject entry : agentPayBill.getDynamicObjectCollection("entry")) {
            String encryptAmount = entry.getString("e_encryptamount");
            // Rows without an encrypted amount keep their current e_amount.
            if (CasHelper.isNotEmpty(encryptAmount)) {
                entry.set("e_amount", decodeAmount(encryptAmount));
            }
        }
    }

    /** 是否已委托其他组织代发（有委托组织且委托金额不为0） */
    public static boolean isDelegAgent(DynamicObject agentPayBill) {
        // Both parts are required: a delegate org with a zero entrusted amount does not count,
        // while a negative amount does.
        return agentPayBill.get("delegorg") != null && agentPayBill.getBigDecimal("entrustamt").signum() != 0;
    }

    /** 是否由上游代发单委托下推生成 */
    public static boolean isDelegPush(DynamicObject agentPayBill) {
        return AGENT_PAY_BILL.equals(agentPayBill.getString("sourcebilltype"));
    }

    /** 是否由委托推送生成（来源为代发单且有来源单据编号） */
    public static boolean isEntrustPush(DynamicObject agentPayBill) {
        return isDelegPush(agentPayBill) && CasHelper.isNotEmpty(agentPayBill.getString("sourcebillnumber"));
    }

    /** 是否已与交易明细匹配（单据头或分录的匹配标识） */
    public static boolean isMatched(DynamicObject agentPayBill) {
        // The header flag is checked first. The entry loop then stops at the first matched row, so
        // one matched entry makes the whole bill matched.
        if (isMatchFlag(agentPayBill.getString("matchflag"))) {
            return true;
        }
        for (DynamicObject entry : agentPayBill.getDynamicObjectCollection("entry")) {
            if (isMatchFlag(entry.getString("entrymatchflag"))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isMatchFlag(String flag) {
        // Blank flags and the NONE and NONEED values of AutoMatchFlagEnum all count as unmatched;
        // any other value counts as matched.
        return CasHelper.isNotEmpty(flag) && !AutoMatchFlagEnum.NONE.getValue().equals(flag)
                && !AutoMatchFlagEnum.NONEED.getValue().equals(flag);
    }
}
