/*
 * Builds the range a business bill may use when it is manually matched to transaction details, and
 * adds an org filter only when asked to.
 */
package kd.fi.cas.business.helper;

import kd.bos.orm.query.QFilter;
import kd.fi.cas.dao.MatchRangeInfo;

/**
 * 业务单据手工匹配交易明细
 */
public class ManualMatchHelper {

    /**
     * 业务单据可关联交易明细的数据范围：按组织（onlyOrg 为真时）限定
     */
    public static MatchRangeInfo getBizBillQFilter(Long orgId, String entityName, boolean onlyOrg) {
        MatchRangeInfo info = new MatchRangeInfo();
        if (onlyOrg) {
            info.setRangeQFilter(new QFilter("org", "=", orgId));
        }
        return info;
    }
}
