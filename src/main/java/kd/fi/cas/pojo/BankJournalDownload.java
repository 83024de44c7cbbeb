/*
 * Download criteria for bank journals: organization ids, bank account ids and a date range.
 * Setters return this, so the criteria can be built in one chained expression. Values are stored
 * as given, and the class does not check that beginDate comes before endDate.
 */
package kd.fi.cas.pojo;

import java.util.Date;
import java.util.List;

/**
 * 银行日记账下载条件：组织、银行账户、日期范围
 */
public class BankJournalDownload {
    private List<Long> orgIds;
    private List<Long> acctIds;
    private Date beginDate;
    private Date endDate;

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public BankJournalDownload setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
        return this;
    }

    public List<Long> getAcctIds() {
        return acctIds;
    }

    public BankJournalDownload setAcctIds(List<Long> acctIds) {
        this.acctIds = acctIds;
        return this;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public BankJournalDownload setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
        return this;
    }

    public Date getEndDate() {
        return endDate;
    }

    public BankJournalDownload setEndDate(Date endDate) {
        this.endDate = endDate;
        return this;
    }
}
