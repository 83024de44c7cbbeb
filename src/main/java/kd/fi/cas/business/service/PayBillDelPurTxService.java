/*
 * Finds the botp_link rows that lead from the given pay bills to pur_pay. For each one it deletes
 * the target pur_pay bill and then the link row itself.
 */
package kd.fi.cas.business.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.cas.opplugin.PaymentPayParam;

/**
 * 分布式事务服务 payBillDelPurTxService：删除付款单生成的采购付款单（pur_pay）及其关联关系
 */
public class PayBillDelPurTxService {

    public void execute(PaymentPayParam param) {
        QFilter linkFilter = new QFilter("sbilltype", "=", "cas_paybill").and("sbillid", "in", param.getIds())
                .and("tbilltype", "=", "pur_pay");
        for (DynamicObject link : QueryServiceHelper.query("botp_link", "id,tbillid", linkFilter.toArray())) {
            // Each link removes one target bill and its link. Pay bills with no link are
            // untouched.
            DeleteServiceHelper.delete("pur_pay", new QFilter[]{new QFilter("id", "=", link.getLong("tbillid"))});
            DeleteServiceHelper.delete("botp_link", new QFilter[]{new QFilter("id", "=", link.getLong("id"))});
        }
    }
}
