/*
 * Holds the debit and credit amounts for one organization, account and currency from one source
 * journal. Organization, account and currency are ids stored as primitive longs, so an unset id
 * reads as 0.
 */
package kd.fi.cas.info;

import java.math.BigDecimal;

/**
 * 账户发生额：来源日记账、组织、账户、币别、借方与贷方发生额
 */
public class AccountAmount {
    private String source;
    private long org;
    private long account;
    private long currency;
    /**
     * Both amounts start at zero rather than null, so callers can add to them without a null
     * check, although the setters store whatever they are given, null included.
     */
    private BigDecimal debitAmount = BigDecimal.ZERO;
    private BigDecimal creditAmount = BigDecimal.ZERO;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public long getOrg() {
        return org;
    }

    public void setOrg(long org) {
        this.org = org;
    }

    public long getAccount() {
        return account;
    }

    public void setAccount(long account) {
        this.account = account;
    }

    public long getCurrency() {
        return currency;
    }

    public void setCurrency(long currency) {
        this.currency = currency;
    }

    public BigDecimal getDebitAmount() {
        return debitAmount;
    }

    public void setDebitAmount(BigDecimal debitAmount) {
        this.debitAmount = debitAmount;
    }

    public BigDecimal getCreditAmount() {
        return creditAmount;
    }

    public void setCreditAmount(BigDecimal creditAmount) {
        this.creditAmount = creditAmount;
    }
}
