/*
 * Pushes pay bills to pur_pay through ConvertEngine and saves the targets. Pay bills that already
 * have a botp_link to pur_pay are skipped, so repeated runs do not generate twice. A failed push
 * throws a KDBizException before anything is saved.
 */
package kd.fi.cas.business.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.botp.convert.ConvertEngine;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.opplugin.PaymentPayParam;

/**
 * 分布式事务服务 payBillGenPurTxService：付款单下推生成采购付款单（pur_pay），已生成的不再生成
 */
public class PayBillGenPurTxService {

    public void execute(PaymentPayParam param) {
        QFilter linkFilter = new QFilter("sbilltype", "=", "cas_paybill").and("sbillid", "in", param.getIds())
                .and("tbilltype", "=", "pur_pay");
        // Ids of the pay bills that already have a generated pur_pay.
        Set<Long> generated = QueryServiceHelper.query("botp_link", "sbillid", linkFilter.toArray()).stream()
                .map(link -> link.getLong("sbillid")).collect(Collectors.toSet());
        List<ListSelectedRow> rows = new ArrayList<>();
        for (Object id : param.getIds()) {
            // Ids go through String to Long so that both Long and String ids compare with the
            // link's long values. A non-numeric id throws NumberFormatException.
            if (!generated.contains(Long.valueOf(String.valueOf(id)))) {
                rows.add(new ListSelectedRow(id));
            }
        }
        // Nothing to push when every bill was already generated.
        if (rows.isEmpty()) {
            return;
        }
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber("cas_paybill");
        pushArgs.setTargetEntityNumber("pur_pay");
        pushArgs.setSelectedRows(rows);
        ConvertOperationResult result = new ConvertEngine().push(pushArgs);
        // A failed conversion throws with the engine's message, and no target is saved.
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
        SaveServiceHelper.save(result.getTargets().toArray(new DynamicObject[0]));
    }
}
