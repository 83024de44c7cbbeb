/*
 * Plain bean linking one source bill id to a downstream entity name and the set of that entity's
 * bill ids; setters store the given references, so the set is shared with the caller.
 */
package kd.fi.cas.pojo;

import java.util.Set;

/**
 * 源单对应的下游单据：源单 id、下游单据类型及其 id
 */
public class BotpBackValue {
    private Long srcId;
    private String targetEntity;
    private Set<Long> targetIds;

    public Long getSrcId() {
        return srcId;
    }

    public void setSrcId(Long srcId) {
        this.srcId = srcId;
    }

    public String getTargetEntity() {
        return targetEntity;
    }

    public void setTargetEntity(String targetEntity) {
        this.targetEntity = targetEntity;
    }

    public Set<Long> getTargetIds() {
        return targetIds;
    }

    public void setTargetIds(Set<Long> targetIds) {
        this.targetIds = targetIds;
    }
}
