// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.entity.botp.runtime;

/** A link between a target row (id) and its source row (sId). */
public class BFRow {
    private final BFRowId id;
    private final BFRowId sId;

    public BFRow(BFRowId id, BFRowId sId) {
        this.id = id;
        this.sId = sId;
    }

    public BFRowId getId() {
        return id;
    }

    public BFRowId getSId() {
        return sId;
    }
}
