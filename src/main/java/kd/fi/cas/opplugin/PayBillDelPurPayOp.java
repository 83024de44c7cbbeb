/*
 * Registers the distributed transaction service payBillDelPurTxService for the pay bills in the
 * current operation, inside that operation's transaction. If no distributed session is open, it
 * first begins a global session named payment_delpur on the cas route, so registration always has
 * a session. The ids of all data entities are passed to the service in a PaymentPayParam.
 */
package kd.fi.cas.opplugin;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.kdtx.sdk.context.DtxContext;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.kdtx.sdk.session.ec.ECSession;

/**
 * @Description 付款单操作时，注册分布式事务服务 payBillDelPurTxService
 */
public class PayBillDelPurPayOp extends AbstractOperationServicePlugIn {

    /**
     * 无分布式事务会话时先开启，再注册事务服务
     *
     * @param e
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] datas = e.getDataEntities();
        ECSession dtxSession = DtxContext.getDtxSession();
        if (null == dtxSession) {
            ECGlobalSession.begin("payment_delpur", DBRoute.of("cas"), true);
        }
        PaymentPayParam param = new PaymentPayParam();
        // Ids are collected in entity order as raw objects. An empty selection registers the
        // service with an empty list.
        List<Object> ids = Arrays.stream(datas).map(o -> o.get("id")).collect(Collectors.toList());
        param.setIds(ids);
        ECGlobalSession.register("fi", "cas", "payBillDelPurTxService", param, null, "");
    }
}
