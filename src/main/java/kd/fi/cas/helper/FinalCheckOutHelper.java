/*
 * Checks for period-end closing that depend on bank reconciliation setup, through a shared
 * singleton instance that holds no state.
 */
package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 期末结账帮助类
 */
public class FinalCheckOutHelper {
    private static final FinalCheckOutHelper INSTANCE = new FinalCheckOutHelper();

    public static FinalCheckOutHelper getInstance() {
        return INSTANCE;
    }

    /** 结账期间是否已启用银企对账（对账启用期间不晚于结账期间）：是则结账时检查并生成余额调节表 */
    public Boolean toCreateBalanceAdjust(DynamicObject finalCheckOut, boolean isClosePeriod) {
        // Reads the reconciliation start period for the closing org; no record or no period means
        // no adjustment table is needed.
        DynamicObject recEdc = BusinessDataServiceHelper.loadSingle("cas_rec_edc", "id,recperiod",
                new QFilter[]{new QFilter("org", "=", finalCheckOut.getDynamicObject("org").getPkValue())});
        if (recEdc == null || recEdc.getDynamicObject("recperiod") == null) {
            return Boolean.FALSE;
        }
        DynamicObject period = finalCheckOut.getDynamicObject("period");
        // True when the closing period is the same as or later than the start period, as judged by
        // PeriodHelper.before; for example, closing in the start period itself gives true.
        return !PeriodHelper.before(period, recEdc.getDynamicObject("recperiod"));
    }

    /** 组织是否已结束银行对账初始化 */
    public boolean isFinishInit(DynamicObject finalCheckOut, boolean isClosePeriod) {
        // Both filters must hold: a cas_rec_init row for the org whose isfinishinit equals the
        // string "1".
        return QueryServiceHelper.exists("cas_rec_init", new QFilter[]{
                new QFilter("org", "=", finalCheckOut.getDynamicObject("org").getPkValue()),
                new QFilter("isfinishinit", "=", "1")});
    }
}
