/*
 * Sends the ids of the given pay bills and the operation to CasLetterCreditService of tmc lc, and
 * returns its map of bill id to error text.
 */
package kd.fi.cas.business.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 信用证服务：付款单操作同步到信用证（tmc lc）
 */
public class LetterCreditService {

    /**
     * 调用信用证服务，返回付款单id到错误信息（无错误时不含该单）
     */
    @SuppressWarnings("unchecked")
    public static Map<Long, String> callLetterCreditService(String lcOperate, List<DynamicObject> payBills) {
        List<Long> ids = payBills.stream().map(b -> b.getLong("id")).collect(Collectors.toList());
        Object result = DispatchServiceHelper.invokeBizService("tmc", "lc", "CasLetterCreditService", "callLetterCreditService", lcOperate, ids);
        // A null result becomes an empty map, so the caller sees no errors. The cast is unchecked,
        // so the key and value types are whatever the remote service returns.
        return result == null ? new HashMap<>(0) : (Map<Long, String>) result;
    }
}
