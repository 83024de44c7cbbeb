/*
 * Unchecked exception for a failed bank journal download; it keeps the user-facing text both as
 * the message and as description.
 */
package kd.fi.cas.exception;

/**
 * 银行日记账下载失败，description 为给用户的提示
 */
public class BankJournalDownIException extends RuntimeException {
    private final String description;

    public BankJournalDownIException(String description) {
        super(description);
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
