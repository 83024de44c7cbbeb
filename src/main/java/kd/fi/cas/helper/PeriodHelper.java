/*
 * Finds accounting periods by id, by the date that an org's cashier period type covers, and as the
 * neighbours of a period within the same period type. Neighbours come from querying periods of
 * that type that lie before or after in (year, period number) order and taking the first row after
 * sorting. before compares two periods in that same order after reloading both.
 */
package kd.fi.cas.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 会计期间（bd_period）
 */
public class PeriodHelper {

    private static final String PERIOD = "bd_period";

    /**
     * One field list is shared by every load, so all returned periods carry the year and number
     * that the ordering methods read.
     */
    private static final String FIELDS = "id,number,name,periodtype,periodyear,periodnumber,begindate,enddate,isadjustperiod";

    public static DynamicObject getPeriodById(long periodId) {
        return BusinessDataServiceHelper.loadSingle(periodId, PERIOD, FIELDS);
    }

    /**
     * 组织出纳期间类型下日期所在的期间（非调整期），没有则为 null
     */
    public static DynamicObject getPeriodByDate(Long orgId, Date date) {
        // The org's period type comes from the system status control record; without one, no
        // period can be matched.
        DynamicObject init = SystemStatusCtrolHelper.getSystemStatusCtrol(orgId);
        if (init == null || init.getDynamicObject("periodtype") == null) {
            return null;
        }
        // Adjustment periods are excluded, so a date is matched only to a normal period; a date
        // outside every period returns null.
        QFilter filter = new QFilter("periodtype", "=", init.getDynamicObject("periodtype").getPkValue())
                .and(new QFilter("begindate", "<=", date))
                .and(new QFilter("enddate", ">=", date))
                .and(new QFilter("isadjustperiod", "!=", Boolean.TRUE));
        return BusinessDataServiceHelper.loadSingle(PERIOD, FIELDS, new QFilter[]{filter});
    }

    /**
     * 下一期间
     */
    public static DynamicObject getNextPeriod(long periodId) {
        // The period must exist, since its type is read from the loaded object without a null
        // check.
        DynamicObject period = getPeriodById(periodId);
        // Later periods are those in a higher year, or in the same year with a higher period
        // number; no adjustment filter applies here, so an adjustment period can be returned.
        QFilter filter = new QFilter("periodtype", "=", period.getDynamicObject("periodtype").getPkValue())
                .and(new QFilter("periodyear", ">", period.getInt("periodyear"))
                        .or(new QFilter("periodyear", "=", period.getInt("periodyear"))
                                .and(new QFilter("periodnumber", ">", period.getInt("periodnumber")))));
        DynamicObject[] periods = BusinessDataServiceHelper.load(PERIOD, FIELDS, new QFilter[]{filter}, "periodyear,periodnumber");
        // Sorting ascending by year and then number makes the first row the nearest later period;
        // after the last period of the type the result is null.
        return periods.length == 0 ? null : periods[0];
    }

    /**
     * 上一期间
     */
    public static DynamicObject getPrevPeriod(long periodId) {
        return prevPeriod(periodId, false);
    }

    /**
     * 上一个非调整期间
     */
    public static DynamicObject getPrevPeriodNotAdjustPeriod(long periodId) {
        return prevPeriod(periodId, true);
    }

    /**
     * 期间 period 是否早于期间 other
     */
    public static boolean before(DynamicObject period, DynamicObject other) {
        // An unknown period on either side counts as not before.
        if (period == null || other == null) {
            return false;
        }
        DynamicObject p1 = getPeriodById(period.getLong("id"));
        DynamicObject p2 = getPeriodById(other.getLong("id"));
        int year1 = p1.getInt("periodyear");
        int year2 = p2.getInt("periodyear");
        // Example: (year 2, number 12) is before (year 3, number 1), and (year 3, number 3) is not
        // before itself.
        return year1 < year2 || (year1 == year2 && p1.getInt("periodnumber") < p2.getInt("periodnumber"));
    }

    private static DynamicObject prevPeriod(long periodId, boolean notAdjust) {
        DynamicObject period = getPeriodById(periodId);
        QFilter filter = new QFilter("periodtype", "=", period.getDynamicObject("periodtype").getPkValue())
                .and(new QFilter("periodyear", "<", period.getInt("periodyear"))
                        .or(new QFilter("periodyear", "=", period.getInt("periodyear"))
                                .and(new QFilter("periodnumber", "<", period.getInt("periodnumber")))));
        // Only getPrevPeriodNotAdjustPeriod sets this, so that adjustment periods are skipped.
        if (notAdjust) {
            filter.and(new QFilter("isadjustperiod", "!=", Boolean.TRUE));
        }
        // Descending order makes the first row the nearest earlier period; for the first period of
        // the type the result is null.
        DynamicObject[] periods = BusinessDataServiceHelper.load(PERIOD, FIELDS, new QFilter[]{filter}, "periodyear desc,periodnumber desc");
        return periods.length == 0 ? null : periods[0];
    }
}
