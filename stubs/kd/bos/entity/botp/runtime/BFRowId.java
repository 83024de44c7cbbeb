// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.entity.botp.runtime;

/** A bill row: the bill's id and its entry row's id. */
public class BFRowId {
    private final Long billId;
    private final Long entryId;

    public BFRowId(Long billId, Long entryId) {
        this.billId = billId;
        this.entryId = entryId;
    }

    public Long getBillId() {
        return billId;
    }

    public Long getEntryId() {
        return entryId;
    }
}
