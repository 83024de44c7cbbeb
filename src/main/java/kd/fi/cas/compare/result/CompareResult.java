/*
 * Mutable pair of id sets for one reconciliation group, filled through the getters. Duplicate ids
 * collapse, and toString prints both sets.
 */
package kd.fi.cas.compare.result;

import java.util.HashSet;
import java.util.Set;

/**
 * 一组对账结果：勾对的银行对账单（源）id 与银行日记账（目标）id
 */
public class CompareResult {
    private final Set<Object> srcIdSet = new HashSet<>();
    private final Set<Object> tarIdSet = new HashSet<>();

    public Set<Object> getSrcIdSet() {
        return srcIdSet;
    }

    public Set<Object> getTarIdSet() {
        return tarIdSet;
    }

    @Override
    public String toString() {
        return "CompareResult{src=" + srcIdSet + ", tar=" + tarIdSet + "}";
    }
}
