/*
 * Lists write-back operations together with the string sent to source services. A constant counts
 * as validation purely because its value ends in "validate". AbstractWriteBackConsumer relies on
 * this to skip loading and saving cas source bills.
 */
package kd.fi.cas.business.writeback.consts;

/**
 * 回写操作：value 为传给源单回写服务的操作标识，以 validate 结尾的为校验操作
 */
public enum WriteBackOperateEnum {
    SAVE("save"),
    SAVEVALIDATE("savevalidate"),
    SUBMIT("submit"),
    SUBMITVALIDATE("submitvalidate"),
    UNSUBMIT("unsubmit"),
    AUDITVALIDATE("auditvalidate"),
    DELETE("delete"),
    DELETEVALIDATE("deletevalidate"),
    PAY("pay"),
    PAYVALIDATE("payvalidate"),
    CANCELPAY("cancelpay"),
    CANCELPAYVALIDATE("cancelpayvalidate"),
    RECEIVE("receive"),
    CANCELRECEIVE("cancelreceive"),
    CHARGEBACK("chargeback"),
    CHARGEBACKVALIDATE("chargebackvalidate"),
    COMMITTOBEVALIDATE("committobevalidate"),
    COMMITBEIFMVALIDATE("commitbeifmvalidate"),
    EXCHANGE("exchange"),
    EXCHANGEVALIDATE("exchangevalidate"),
    CANCELEXCHANGE("cancelexchange"),
    REFUND("refund"),
    REFUNDVALIDATE("refundvalidate"),
    RENOTE("renote"),
    RENOTEVALIDATE("renotevalidate"),
    CANCELREFUND("cancelrefund"),
    CANCELREFUNDVALIDATE("cancelrefundvalidate"),
    CANCELRENOTE("cancelrenote"),
    CANCELRENOTEVALIDATE("cancelrenotevalidate"),
    UNSETTLEVALIDATE("unsettlevalidate");

    private final String value;

    WriteBackOperateEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * "payvalidate" gives true and "pay" gives false. A new constant whose value ends in
     * "validate" is automatically treated as check-only.
     */
    public boolean isValidate() {
        return value.endsWith("validate");
    }
}
