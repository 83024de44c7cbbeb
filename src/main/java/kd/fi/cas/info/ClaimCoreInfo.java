/*
 * Identifies a core bill entry linked to a claim and adds up the claim amount change to write back
 * for it; the identifying fields are fixed at construction and only the amount changes.
 */
package kd.fi.cas.info;

import java.math.BigDecimal;

/**
 * 认领单关联的核心单据（行）及本次需回写的认领金额变化
 */
public class ClaimCoreInfo {
    private final String coreBillType;
    private final Long coreBillId;
    private final Long coreBillEntryId;
    private final String claimDimension;
    private BigDecimal amount = BigDecimal.ZERO;

    public ClaimCoreInfo(String coreBillType, Long coreBillId, Long coreBillEntryId, String claimDimension) {
        this.coreBillType = coreBillType;
        this.coreBillId = coreBillId;
        this.coreBillEntryId = coreBillEntryId;
        this.claimDimension = claimDimension;
    }

    /**
     * Matching ignores the claim dimension and the amount, so two instances with the same bill
     * type, bill id and entry id match. A null identifying field in this instance throws
     * NullPointerException.
     */
    public boolean isSame(ClaimCoreInfo o) {
        return coreBillType.equals(o.coreBillType) && coreBillId.equals(o.coreBillId)
                && coreBillEntryId.equals(o.coreBillEntryId);
    }

    public String getCoreBillType() {
        return coreBillType;
    }

    public Long getCoreBillId() {
        return coreBillId;
    }

    public Long getCoreBillEntryId() {
        return coreBillEntryId;
    }

    public String getClaimDimension() {
        return claimDimension;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void addAmount(BigDecimal amount) {
        // Each call adds to the running total, which starts at zero; for example, adding 100 and
        // then -30 leaves 70.
        this.amount = this.amount.add(amount);
    }
}
