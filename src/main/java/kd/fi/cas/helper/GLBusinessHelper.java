/*
 * Decides whether an org must reconcile cashier balances with the general ledger, by reading a
 * cashier system parameter, and performs that reconciliation for one period. getCheckWithGL
 * fetches the ledger cash balance through the gl business service, sums the cashier journal
 * balance rows for the same org and period, and returns a message when the two differ. checkWithGL
 * turns the first such message into a business exception. The needCheck methods only read the
 * parameter, so a caller tests them before asking for the comparison.
 */
package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 出纳与总账对账：出纳参数启用“与总账对账”时，比较期间的日记账余额与总账现金类科目余额
 */
public class GLBusinessHelper {
    /** 出纳参数：与总账对账 */
    private static final String CHECK_WITH_GL = "cs090";

    public static boolean needCheckWithGL(Long orgId) {
        return SystemParameterHelper.getParameterBoolean(orgId, CHECK_WITH_GL);
    }

    /**
     * Gives the same answer as needCheckWithGL, for callers holding a primitive org id.
     */
    public static boolean isCheckWithGl(long orgId) {
        return needCheckWithGL(orgId);
    }

    /** 不平时的提示；总账没有该组织期间的余额时不比较 */
    public static List<String> getCheckWithGL(Long orgId, Long periodId, Boolean isInit) {
        List<String> messages = new ArrayList<>(1);
        Object glBalance = DispatchServiceHelper.invokeBizService("fi", "gl", "GLBalanceService", "getCashBalance",
                orgId, periodId, isInit);
        if (glBalance == null) {
            return messages;
        }
        BigDecimal casBalance = BigDecimal.ZERO;
        QFilter[] filters = {new QFilter("org", "=", orgId), new QFilter("period", "=", periodId),
                new QFilter("type", "in", new String[]{"1", "2"})};
        // Only rows of type 1 or 2 are summed; with no matching rows the cashier balance stays
        // zero and is still compared.
        for (DynamicObject row : QueryServiceHelper.query("cas_journalbalance", "monthbalance", filters)) {
            casBalance = casBalance.add(row.getBigDecimal("monthbalance"));
        }
        // compareTo ignores scale, so 100.00 and 100 count as equal; the ledger value is parsed
        // from its toString, so it must print as a numeric string.
        if (casBalance.compareTo(new BigDecimal(glBalance.toString())) != 0) {
            messages.add(String.format(ResManager.loadKDString("出纳日记账余额%1$s与总账余额%2$s不一致。", "GLBusinessHelper_0",
                    "fi-cas-business", new Object[0]), casBalance.toPlainString(), glBalance));
        }
        return messages;
    }

    public static void checkWithGL(long orgId, long periodId, Boolean isInit) {
        List<String> messages = getCheckWithGL(orgId, periodId, isInit);
        if (!messages.isEmpty()) {
            throw new KDBizException(messages.get(0));
        }
    }
}
