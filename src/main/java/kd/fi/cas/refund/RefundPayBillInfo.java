/*
 * Serializable refund record for one pay-type bill. The id, number and source bill id are fixed by
 * the constructor. Entries are added to the list returned by getEntryInfos, which starts empty and
 * is never replaced.
 */
package kd.fi.cas.refund;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 退款退票（或取消）的付款类单据信息
 */
public class RefundPayBillInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long billId;
    private String billNo;
    private Long sourceBillId;
    private List<RefundEntryInfo> entryInfos = new ArrayList<>();

    public RefundPayBillInfo(Long billId, String billNo, Long sourceBillId) {
        this.billId = billId;
        this.billNo = billNo;
        this.sourceBillId = sourceBillId;
    }

    public Long getBillId() {
        return billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public List<RefundEntryInfo> getEntryInfos() {
        return entryInfos;
    }
}
