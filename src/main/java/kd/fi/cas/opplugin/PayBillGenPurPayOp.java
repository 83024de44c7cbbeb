/*
 * After the pay bill operation's transaction has ended, registers payBillGenPurTxService with the
 * ids of the processed bills. onPreparePropertys makes openorg load with the bills.
 * endOperationTransaction opens a global session named payment_genpur on the cas route when none
 * exists, and marks the session asynchronous before registering.
 */
package kd.fi.cas.opplugin;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.kdtx.sdk.context.DtxContext;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.kdtx.sdk.session.ec.ECSession;

/**
 * @Description 付款单操作事务结束后，异步注册分布式事务服务 payBillGenPurTxService
 */
public class PayBillGenPurPayOp extends AbstractOperationServicePlugIn {

    /**
     * 增加预置属性字段
     *
     * @param e
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // openorg is added to the loaded fields so it is present on the entities that later events
        // of this operation receive.
        e.getFieldKeys().add("openorg");
    }

    /**
     * 操作事务结束后
     *
     * @param e
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] datas = e.getDataEntities();
        List<Object> ids = Arrays.stream(datas).map(o -> o.get("id")).collect(Collectors.toList());
        ECSession dtxSession = DtxContext.getDtxSession();
        if (null == dtxSession) {
            ECGlobalSession.begin("payment_genpur", DBRoute.of("cas"), true);
        }
        PaymentPayParam param = new PaymentPayParam();
        param.setIds(ids);
        // Asynchronous mode is set on the global session before register is called, so this
        // registration is made in that mode.
        ECGlobalSession.setAsync(true);
        ECGlobalSession.register("fi", "cas", "payBillGenPurTxService", param, null, "");
    }
}
