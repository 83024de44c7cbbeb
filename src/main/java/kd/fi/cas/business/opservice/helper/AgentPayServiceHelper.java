/*
 * Two helpers for agent-pay bills: a mutable list of required field names, and loading the
 * upstream agent-pay bills that the given bills were pushed from.
 */
package kd.fi.cas.business.opservice.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.helper.CasBotpHelper;

/**
 * 代发单业务服务帮助类
 */
public class AgentPayServiceHelper {
    private static final String AGENT_PAY_BILL = "cas_agentpaybill";

    /**
     * 代发单保存/提交时必录的字段（单据头及分录），调用方按业务场景移除不需要校验的字段
     */
    public static List<String> getSelector() {
        // A new ArrayList on each call, so a caller can remove entries without affecting other
        // callers.
        return new ArrayList<>(Arrays.asList("org", "bizdate", "paymenttype", "currency", "payeracctbank", "accountcash",
                "payeename", "e_amount", "e_localamt"));
    }

    /**
     * 代发单的来源代发单（委托下推的上游代发单）
     */
    public static DynamicObject[] getSourceAgentBillList(List<Long> agentIdList) {
        // Collecting into a set drops duplicates when several bills share the same source.
        Set<Long> sourceIds = new HashSet<>(agentIdList.size());
        for (Long agentId : agentIdList) {
            sourceIds.addAll(CasBotpHelper.getSrcBillByDestBill(agentId, AGENT_PAY_BILL, AGENT_PAY_BILL));
        }
        // Returns early so that no load runs with no ids. An empty input list also ends here.
        if (sourceIds.isEmpty()) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(sourceIds.toArray(), EntityMetadataCache.getDataEntityType(AGENT_PAY_BILL));
    }
}
