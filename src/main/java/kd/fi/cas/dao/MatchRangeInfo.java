/*
 * Mutable holder of one query filter for the detail-matching range. It is null until set.
 */
package kd.fi.cas.dao;

import kd.bos.orm.query.QFilter;

/**
 * 交易明细关联条件的数据范围
 */
public class MatchRangeInfo {
    private QFilter rangeQFilter;

    public QFilter getRangeQFilter() {
        return rangeQFilter;
    }

    public void setRangeQFilter(QFilter rangeQFilter) {
        this.rangeQFilter = rangeQFilter;
    }
}
