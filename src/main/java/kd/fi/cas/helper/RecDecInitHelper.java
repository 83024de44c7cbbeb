/*
 * Decides whether a business date is still open with respect to the organization's bank closing
 * period.
 */
package kd.fi.cas.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 银行关账相关判断
 */
public class RecDecInitHelper {
    /**
     * 日期所在期间在银行关账期间之前的数据无效；组织未银行关账时有效
     */
    public static boolean getValidByRecEdc(Long orgId, DynamicObject recEdc, Date bizDate) {
        if (recEdc == null || bizDate == null) {
            // With no closing record or no date there is nothing to compare, so the data counts as
            // valid.
            return true;
        }
        DynamicObject period = PeriodHelper.getPeriodByDate(orgId, bizDate);
        return !PeriodHelper.before(period, recEdc.getDynamicObject("recperiod"));
    }
}
