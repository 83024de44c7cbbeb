/*
 * Holds the pairs found for one account, together with the rule id, date range and
 * opening-unreached flag that produced them.
 */
package kd.fi.cas.business.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.fi.cas.compare.result.CompareResult;

/**
 * 一个账户按一条对账规则自动对账的结果
 */
public class CheckResult {
    /**
     * Created empty and returned directly by its getter, which is how autoMatchCal adds its pairs.
     */
    private final List<CompareResult> compareResults = new ArrayList<>();
    private Object ruleId;
    /**
     * Start of the range as normalized before the queries, with bizDataEnd as its end.
     */
    private Date bizData;
    private Date bizDataEnd;
    private boolean unReachData;

    public CheckResult(Object ruleId, Date bizData, Date bizDataEnd, boolean unReachData) {
        this.ruleId = ruleId;
        this.bizData = bizData;
        this.bizDataEnd = bizDataEnd;
        this.unReachData = unReachData;
    }

    public List<CompareResult> getCompareResults() {
        return compareResults;
    }

    public Object getRuleId() {
        return ruleId;
    }

    public Date getBizData() {
        return bizData;
    }

    public Date getBizDataEnd() {
        return bizDataEnd;
    }

    public boolean getUnReachData() {
        return unReachData;
    }
}
