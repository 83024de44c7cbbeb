/*
 * A plain holder that pairs a draft id with a trade bill id and a finish date. Unlike the lock
 * beans, it is not Serializable.
 */
package kd.fi.cas.business.paysche.bean;

import java.util.Date;

/**
 * 票据交易信息：票据、交易单与业务办结日期
 */
public class DraftTradeInfo {
    private Long billId;
    private Long tradeBillId;
    private Date finishDate;

    public Long getBillId() { return billId; }
    public void setBillId(Long billId) { this.billId = billId; }
    public Long getTradeBillId() { return tradeBillId; }
    public void setTradeBillId(Long tradeBillId) { this.tradeBillId = tradeBillId; }
    public Date getFinishDate() { return finishDate; }
    public void setFinishDate(Date finishDate) { this.finishDate = finishDate; }
}
