/*
 * General cash-management helpers. These cover a broad emptiness test used across the helpers,
 * app-to-cloud mapping, decimal formatting, reading the current user and locale strings, and
 * joining an operation's messages. A small evaluator checks a condition string against a bill:
 * isMatchCondition splits the string on "or" and then "and", and each item goes to isMatchItem,
 * which compares as BigDecimal when both sides parse and otherwise as strings.
 */
package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

/**
 * 出纳通用帮助类
 */
public class CasHelper {

    /**
     * 空判断：null、空白字符串、空集合/数组/Map、数值0都视为空
     */
    public static boolean isEmpty(Object obj) {
        // BigDecimal is checked before Number so 0.00 counts as empty by its sign. Any other
        // Number goes through longValue, so a Double 0.5 truncates to 0 and counts as empty.
        // Boolean false and primitive arrays such as long[] fall through and count as not empty.
        if (obj == null) {
            return true;
        }
        if (obj instanceof String) {
            return ((String) obj).trim().isEmpty();
        }
        if (obj instanceof BigDecimal) {
            return ((BigDecimal) obj).signum() == 0;
        }
        if (obj instanceof Number) {
            return ((Number) obj).longValue() == 0L;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        if (obj instanceof Object[]) {
            return ((Object[]) obj).length == 0;
        }
        if (obj instanceof ILocaleString) {
            return isEmpty(((ILocaleString) obj).getLocaleValue());
        }
        return false;
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }

    // 应用所在的云：调用其他应用的微服务时用
    public static String cloudOf(String app) {
        // Any code not listed maps to "tmc"; a null app throws NullPointerException from the
        // string switch.
        switch (app) {
            case "ar":
            case "ap":
            case "er":
            case "fr":
            case "gl":
                return "fi";
            case "sm":
            case "pm":
            case "conm":
                return "scm";
            default:
                return "tmc";
        }
    }

    public static String formatDecimal(BigDecimal amount, int scale) {
        // Null counts as zero; rounding is half up, and toPlainString avoids exponent form.
        // Example: 1.005 at scale 2 gives "1.01", and null gives "0.00".
        return (amount == null ? BigDecimal.ZERO : amount).setScale(scale, RoundingMode.HALF_UP).toPlainString();
    }

    /** 当前用户id */
    public static Long getCurrentUser() {
        return RequestContext.get().getCurrUserId();
    }

    /** 多语言属性的当前语言值 */
    public static String getLocalValue(DynamicObject obj, String prop) {
        if (obj == null) {
            return "";
        }
        ILocaleString value = obj.getLocaleString(prop);
        // Returns "" instead of null, so callers can concatenate directly.
        return value == null || value.getLocaleValue() == null ? "" : value.getLocaleValue();
    }

    /** 操作失败时的提示：操作消息及全部校验错误 */
    public static String getFailResultMsg(OperationResult result) {
        // The operation message comes first, followed by each distinct non-empty error or
        // validation message, joined with spaces; with no messages the result is "".
        List<String> msgs = new ArrayList<>();
        if (isNotEmpty(result.getMessage())) {
            msgs.add(result.getMessage());
        }
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            if (isNotEmpty(info.getMessage()) && !msgs.contains(info.getMessage())) {
                msgs.add(info.getMessage());
            }
        }
        return String.join(" ", msgs);
    }

    /**
     * 单据是否满足条件：条件表达式为“字段 比较符 值”，多个用 and / or 连接（and 优先），空条件视为满足
     */
    public static boolean isMatchCondition(CRCondition condition, DynamicObject bill) {
        // A null condition or blank expression matches every bill.
        if (condition == null || isEmpty(condition.getExpression())) {
            return true;
        }
        // Splitting on "or" first makes "and" bind tighter: "a=1 and b=2 or c=3" gives the groups
        // [a=1, b=2] and [c=3]. The keywords are case-insensitive but need whitespace on both
        // sides.
        for (String orPart : condition.getExpression().split("(?i)\\s+or\\s+")) {
            boolean match = true;
            for (String item : orPart.split("(?i)\\s+and\\s+")) {
                // Parentheses are only stripped from the two ends of an item and play no part in
                // grouping. The && stops evaluating a group once one item fails.
                match = match && isMatchItem(item.trim().replaceAll("^\\(|\\)$", ""), bill);
            }
            if (match) {
                return true;
            }
        }
        return false;
    }

    private static boolean isMatchItem(String item, DynamicObject bill) {
        // Two-character operators come first; otherwise "a>=1" would match "=" and read the field
        // as "a>". The first operator in this list that occurs after index 0 wins, not the
        // leftmost one in the item.
        String[] ops = {"!=", "<>", ">=", "<=", "=", ">", "<"};
        for (String op : ops) {
            int idx = item.indexOf(op);
            if (idx <= 0) {
                continue;
            }
            String field = item.substring(0, idx).trim();
            // One quote character is stripped from each end of the expected value.
            String expect = item.substring(idx + op.length()).trim().replaceAll("^['\"]|['\"]$", "");
            Object value = bill.get(field);
            // Reference fields compare by primary key, and a null value compares as "".
            String actual = value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue())
                    : (value == null ? "" : String.valueOf(value));
            int cmp;
            try {
                // When both sides parse as numbers, 10.0 equals 10 and 10 is greater than 9. If
                // either side fails to parse, the comparison falls back to string order, where
                // "abc" < "abd".
                cmp = new BigDecimal(actual).compareTo(new BigDecimal(expect));
            } catch (NumberFormatException e) {
                cmp = actual.compareTo(expect);
            }
            switch (op) {
                case "!=":
                case "<>":
                    return cmp != 0;
                case ">=":
                    return cmp >= 0;
                case "<=":
                    return cmp <= 0;
                case ">":
                    return cmp > 0;
                case "<":
                    return cmp < 0;
                default:
                    return cmp == 0;
            }
        }
        // An item with no operator after its first character never matches.
        return false;
    }
}
