/*
 * Every public method ends in one remote call to the fi ai VoucherCheckService, passing a method
 * name, the entity name and a list of primary keys. The single and batch variants differ only in
 * how they gather the keys.
 */
package kd.fi.cas.business.helper;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 凭证校验：单据完成收付后交给智能会计平台做凭证校验，撤销时删除校验结果
 */
public class VoucherCheckHepler {

    public static void doVoucherCheck(DynamicObject bill) {
        invoke("doCheck", bill.getDataEntityType().getName(), Collections.singletonList(bill.getPkValue()));
    }

    public static void batchDoVoucherCheck(List<DynamicObject> bills) {
        if (bills == null || bills.isEmpty()) {
            return;
        }
        // The batch variants take the entity name from the first bill, so every bill is reported
        // under that entity. A null or empty list makes no call.
        invoke("doCheck", bills.get(0).getDataEntityType().getName(), pks(bills));
    }

    public static void doCancelCoucherCheck(DynamicObject bill) {
        invoke("cancelCheck", bill.getDataEntityType().getName(), Collections.singletonList(bill.getPkValue()));
    }

    public static void batchoCancelCoucherCheck(List<DynamicObject> bills) {
        if (bills == null || bills.isEmpty()) {
            return;
        }
        invoke("cancelCheck", bills.get(0).getDataEntityType().getName(), pks(bills));
    }

    private static List<Object> pks(List<DynamicObject> bills) {
        return bills.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    private static void invoke(String method, String entityName, List<Object> billIds) {
        DispatchServiceHelper.invokeBizService("fi", "ai", "VoucherCheckService", method, entityName, billIds);
    }
}
