/*
 * Computes a bill's matched and unmatched amounts and its match flag after one more amount is
 * matched against flows, then writes them back. getMatchAmount returns a map keyed by the private
 * constants, and initMatchAmount reads those same keys, so its input must come from
 * getMatchAmount. Null amounts count as zero throughout.
 */
package kd.fi.cas.business.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.cas.enums.AutoMatchFlagEnum;

/**
 * 收付单据与流水匹配金额、匹配状态的计算
 */
public class AutoMatchHelper {

    private static final String MATCH_AMOUNT = "matchamount";
    private static final String UNMATCH_AMOUNT = "unmatchamount";
    private static final String MATCH_FLAG = "matchflag";
    private static final String MATCH_FLAG_MSG = "matchflagmsg";

    /**
     * 计算本次匹配后的已匹配、未匹配金额及匹配状态
     *
     * @param thisAmount      本次匹配金额
     * @param matchAmount     本方已匹配金额
     * @param unMatchAmount   本方未匹配金额
     * @param relateOtherFlow 是否关联往来流水（对方流水也需匹配）
     * @param otherMatch      对方已匹配金额
     * @param otherUnMatch    对方未匹配金额
     */
    public static Map<String, Object> getMatchAmount(BigDecimal thisAmount, BigDecimal matchAmount, BigDecimal unMatchAmount,
                                                     boolean relateOtherFlow, BigDecimal otherMatch, BigDecimal otherUnMatch) {
        // Example: this 30, matched 20 and unmatched 100 give matched 50 and unmatched 70. The
        // flag then becomes 2 because neither total is zero.
        BigDecimal match = nvl(matchAmount).add(nvl(thisAmount));
        BigDecimal unMatch = nvl(unMatchAmount).subtract(nvl(thisAmount));
        BigDecimal allMatch = match;
        BigDecimal allUnMatch = unMatch;
        // The other side's amounts affect only the flag and the message; the returned amounts stay
        // this bill's own.
        if (relateOtherFlow) {
            allMatch = allMatch.add(nvl(otherMatch));
            allUnMatch = allUnMatch.add(nvl(otherUnMatch));
        }
        String flag;
        // compareTo ignores scale, so 0.00 counts as zero. When both totals are zero the first
        // branch wins and the flag is 0.
        if (allMatch.compareTo(BigDecimal.ZERO) == 0) {
            // 待匹配
            flag = "0";
        } else if (allUnMatch.compareTo(BigDecimal.ZERO) == 0) {
            // 已匹配
            flag = "1";
        } else {
            // 部分匹配
            flag = "2";
        }
        String msg = String.format(ResManager.loadKDString("已匹配金额：%1$s，未匹配金额：%2$s", "AutoMatchHelper_0", "fi-cas-business", new Object[0]),
                match.toPlainString(), unMatch.toPlainString());
        if (relateOtherFlow) {
            msg += String.format(ResManager.loadKDString("；往来已匹配金额：%1$s，往来未匹配金额：%2$s", "AutoMatchHelper_1", "fi-cas-business", new Object[0]),
                    nvl(otherMatch).toPlainString(), nvl(otherUnMatch).toPlainString());
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put(MATCH_AMOUNT, match);
        result.put(UNMATCH_AMOUNT, unMatch);
        result.put(MATCH_FLAG, flag);
        result.put(MATCH_FLAG_MSG, msg);
        return result;
    }

    /**
     * 把计算结果写回单据；无需匹配的单据保持原匹配状态
     */
    public static void initMatchAmount(DynamicObject bill, Map<String, Object> matchResult, String matchAmtField,
                                       String unMatchAmtField, String flagField, String flagMsgField) {
        bill.set(matchAmtField, matchResult.get(MATCH_AMOUNT));
        bill.set(unMatchAmtField, matchResult.get(UNMATCH_AMOUNT));
        // Only the flag is guarded; amounts and message are written even for such bills.
        if (!AutoMatchFlagEnum.NONEED.getValue().equals(bill.getString(flagField))) {
            bill.set(flagField, matchResult.get(MATCH_FLAG));
        }
        bill.set(flagMsgField, matchResult.get(MATCH_FLAG_MSG));
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
