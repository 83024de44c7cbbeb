/*
 * Pushes payment bills down to ifm_payacceptancebill acceptance bills and hands each generated
 * bill to a distributed-transaction service. Three validators screen the bills first.
 * beginOperationTransaction then marks each bill BEING, records the current user as cashier and
 * saves. endOperationTransaction converts the bills and registers the results. Any failure during
 * the push or registration is logged and rethrown as KDBizException, which fails the operation.
 */
package kd.fi.cas.opplugin.payment;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.validator.PayBillWriteValidator;
import kd.fi.cas.validator.PaymentBillIsFreezeValidator;
import kd.fi.cas.validator.paymentbill.PaymentPayPushIfmValidator;

/**
 * 付款单自动下推承兑单
 * 类型：操作插件 表单：付款单 操作：下推承兑单
 */
public class PaymentPayPushIfmOp extends AbstractOperationServicePlugIn {

    private static Log logger = LogFactory.getLog(PaymentPayPushIfmOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        super.onPreparePropertys(e);
        // The fields cover status and org, the payee and bank details the conversion to an
        // acceptance bill reads, and the source, settlement and channel data.
        List<String> fieldKeys = e.getFieldKeys();

        fieldKeys.add("billstatus");
        fieldKeys.add("org");
        fieldKeys.add("id");
        fieldKeys.add("payeename");
        fieldKeys.add("payeracctbank");

        //承兑下推数据准备
        fieldKeys.add("payeebanknum");
        fieldKeys.add("recprovince");
        fieldKeys.add("reccity");
        fieldKeys.add("reccountry");
        fieldKeys.add("recaccbankname");

        fieldKeys.add("iscrosspay");
        fieldKeys.add("iscommitbe");
        fieldKeys.add("bankpaystatus");
        fieldKeys.add("commitbetime");
        fieldKeys.add("cashier");
        fieldKeys.add("usage");
        fieldKeys.add("recbanknumber");
        fieldKeys.add("payeeacctbank");
        //承兑下推数据准备

        fieldKeys.add("isdiffcur");
        fieldKeys.add("sourcebilltype");
        fieldKeys.add("sourcebillid");
        fieldKeys.add("paymentidentify");
        fieldKeys.add("settletype");
        fieldKeys.add("inneraccount");
        fieldKeys.add("paymentchannel");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new PaymentPayPushIfmValidator());
        e.addValidator(new PaymentBillIsFreezeValidator());
        // The write validator is given COMMITBEIFMVALIDATE so that its check applies to this push
        // operation.
        e.addValidator(new PayBillWriteValidator(WriteBackOperateEnum.COMMITBEIFMVALIDATE));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject payBill : dataEntities) {
            // The status and cashier are set before the push and saved with the operation's
            // transaction, so they roll back if the operation fails.
            payBill.set("billstatus", BillStatusEnum.BEING.getValue());
            payBill.set("cashier", CasHelper.getCurrentUser());
        }
        SaveServiceHelper.save(dataEntities);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // 执行下推承兑单和保存操作
        DynamicObject[] payTanBills = null;
        try {
            // All bills are converted in one call, and the resulting acceptance bills are what
            // gets registered below.
            payTanBills = CasBotpHelper.pushs(dataEntities, "ifm_payacceptancebill");
            casToPayTanBotpServiceEC(payTanBills);
        } catch (Exception exception) {
            logger.error(exception);
            throw new KDBizException(String.valueOf(exception));
        }
    }

    /**
     * 调用承兑单分布式事务
     * @param payTanBills
     */
    private void casToPayTanBotpServiceEC(DynamicObject[] payTanBills) {
        // Each generated bill opens its own global session under the same name on the cas route
        // and is registered alone in a one-element array, so the bills are handed over one at a
        // time.
        for (DynamicObject payBill : payTanBills) {
            ECGlobalSession.begin("cas_ToPayTanBotpServiceEC", DBRoute.of("cas"), true);
            CommonParam param = new CommonParam();
            param.put("bills", new DynamicObject[]{payBill});
            ECGlobalSession.register("fi",
                    "cas",
                    "CasToPayTanBotpServiceEC", param);
        }
    }
}
