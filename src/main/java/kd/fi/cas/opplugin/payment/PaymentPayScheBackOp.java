/*
 * Cashier chargeback of payment bills that payment scheduling produced. A validator rejects bills
 * that are waiting for scheduling, not in SAVE status, or not reported by the tmc psd service as
 * schedule-generated. In the transaction, full copies of the bills are reloaded and the actual
 * amounts of all their entries are summed per schedule id. For each bill, the psd service is then
 * asked to roll the schedule back. Its returned old and new schedule ids are written into entries,
 * the bill is reset to SAVE and waiting, and it is saved in a new transaction. If that save fails,
 * the psd allocation rollback is requested and the error rethrown.
 */
package kd.fi.cas.opplugin.payment;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.PayBillHepler;
import kd.fi.cas.business.paysche.rpc.model.PayBillBackResult;
import kd.fi.cas.business.writeback.PaymentDisposeConsumer;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.opplugin.model.PayBillBackRequest;
import kd.fi.cas.util.EmptyUtil;

public class PaymentPayScheBackOp extends AbstractOperationServicePlugIn {

    private static Log logger = LogFactory.getLog(PaymentPayScheBackOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billstatus");
        fieldKeys.add("iswaitsche");
        fieldKeys.add("sourcebilltype");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {

            @Override
            public Set<String> preparePropertys() {
                // iswaitsche is added to the validator's loaded fields because the first check
                // reads it.
                Set<String> selectors = super.preparePropertys();
                selectors.add("iswaitsche");
                return selectors;
            }

            @Override
            public void validate() {
                try {
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        DynamicObject payBill = dataEntity.getDataEntity();
                        // The cheap local checks run first, so a bill that is waiting or not in
                        // SAVE is rejected without a remote call and gets only one message.
                        boolean isWaitSche = payBill.getBoolean("iswaitsche");
                        if (isWaitSche) {
                            String msg = ResManager.loadKDString("待排程的付款单不允许排程单退单。", "PaymentPayScheBackOp_2", "fi-cas-opplugin");
                            addErrorMessage(dataEntity, msg);
                            continue;
                        }
                        String billStatus = payBill.getString("billstatus");
                        if (!BillStatusEnum.SAVE.getValue().equals(billStatus)) {
                            String msg = ResManager.loadKDString("非暂存状态的付款单不支持排程单退单处理。", "PaymentPayScheBackOp_1", "fi-cas-opplugin");
                            addErrorMessage(dataEntity, msg);
                            continue;
                        }

                        // The psd service decides, from the bill id alone, whether the bill was
                        // generated by scheduling.
                        Boolean isSchePay = (Boolean) DispatchServiceHelper.invokeBizService("tmc",
                                "psd", "tmcPayScheService", "isSchePayBill", new Object[]{payBill.getLong("id")});
                        if (!isSchePay) {
                            String msg = ResManager.loadKDString("非排程生成的付款单不支持排程单退单处理。", "PaymentPayScheBackOp_0", "fi-cas-opplugin");
                            addErrorMessage(dataEntity, msg);
                        }
                    }
                } catch (Exception e) {
                    // Any exception, including one from the remote call, stops validation of the
                    // remaining bills and surfaces as KDBizException with only its message.
                    throw new KDBizException(e.getMessage());
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        List<Object> pkList = Arrays.stream(dataEntities).map(item -> item.getPkValue()).collect(Collectors.toList());
        // The operation loaded only three fields, so full bills are reloaded; the entry, draftbill
        // and settletype data used below come from these copies.
        DynamicObject[] dbDataArr = BusinessDataServiceHelper.load(pkList.toArray(), MetadataServiceHelper.getDataEntityType("cas_paybill"));
        Map<Object, DynamicObject> dbDataMap = Arrays.stream(dbDataArr)
                .collect(Collectors.toMap(item -> item.getPkValue(), Function.identity()));
        // The reason defaults to an empty string when the caller's option does not set it.
        String reason = getOption().getVariableValue("reason", "");

        // 按排程单汇总退单金额
        Map<Long, BigDecimal> backPayAmount = new HashMap<>(4);
        for (DynamicObject dataEntity : dataEntities) {
            Object pkValue = dataEntity.getPkValue();
            DynamicObject dbData = dbDataMap.get(pkValue);
            DynamicObjectCollection entries = dbData.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                Long paySchId = entry.getLong("e_scheid");
                if (!backPayAmount.containsKey(paySchId)) {
                    backPayAmount.put(paySchId, BigDecimal.ZERO);
                }
                BigDecimal actAmount = entry.getBigDecimal("e_actamt");
                BigDecimal storeAmount = backPayAmount.get(paySchId);
                BigDecimal amount = storeAmount.add(actAmount);
                backPayAmount.put(paySchId, amount);
            }
        }

        for (DynamicObject dataEntity : dataEntities) {
            // The list is rebuilt for each bill, so each save holds this bill plus at most one
            // other bill.
            List<DynamicObject> needUpdatePayBillList = new ArrayList<>(10);
            Object pkValue = dataEntity.getPkValue();
            DynamicObject dbData = dbDataMap.get(pkValue);
            DynamicObjectCollection entry = dbData.getDynamicObjectCollection("entry");
            List<Object> schIdList = entry.stream().map(item -> item.get("e_scheid")).collect(Collectors.toList());
            // The settlement kind is read through the settletype reference and decides below
            // whether draft handling applies.
            String settType = dbData.getString(String.join(".", "settletype", "settlementtype"));
            DynamicObjectCollection drafts = dbData.getDynamicObjectCollection("draftbill");
            // Draft rows without an fbasedataid reference are skipped, so only the ids of
            // referenced drafts are sent.
            List<Long> draftIds = drafts.stream().filter(draft -> draft.getDynamicObject("fbasedataid") != null)
                    .map(draft -> draft.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());

            logger.info(String.format("调用psd退单微服务，付款单id：{%s}，结算方式：{%s}，票据id：{%s}，排程单id：{%s}",
                    pkValue, settType, JSON.toJSONString(draftIds), JSON.toJSONString(schIdList)));
            PayBillBackRequest payBillBackRequest = new PayBillBackRequest();
            payBillBackRequest.setBackPayBillId(Long.valueOf(pkValue.toString()));
            payBillBackRequest.setPayBillType(settType);
            payBillBackRequest.setDraftIds(draftIds);
            payBillBackRequest.setSchDataIdList(schIdList);

            payBillBackRequest.setReason(reason);
            payBillBackRequest.setBackPayAmount(backPayAmount);
            String request = JSON.toJSONString(payBillBackRequest);
            // The request goes to psd as JSON; the reply reports success and the old and new
            // schedule ids to remap.
            String resultStr = (String) DispatchServiceHelper.invokeBizService("tmc",
                    "psd", "tmcPayScheService", "backPayBillRollBackSchedule", new Object[]{request});
            PayBillBackResult payBillBackResult = JSON.parseObject(resultStr, PayBillBackResult.class);
            // An unsuccessful reply throws and stops the loop, so bills after this one are not
            // sent.
            if (!payBillBackResult.getSuccess()) {
                logger.error(String.format("调用psd退单微服务异常，{%s}", payBillBackResult.getErrMsg()));
                throw new KDBizException(payBillBackResult.getErrMsg());
            }

            // 1.查询出当前所退付款单对应排程单所有下推的付款单
            DynamicObjectCollection otherPayBillColl = QueryServiceHelper.query("cas_paybill", "id",
                    new QFilter[]{new QFilter(String.join(".", "entry", "e_scheid"), "in", schIdList),
                            new QFilter("iswaitsche", "=", "0"),
                            new QFilter("id", "!=", pkValue)});
            // These are other bills not waiting for scheduling that share any of this bill's
            // schedule ids, with this bill excluded.
            List<Object> otherPayBillIdList = otherPayBillColl.stream().map(item -> item.get("id")).collect(Collectors.toList());
            logger.error(String.format("出纳退单-当前所退付款单对应排程单所有下推的付款单，其他付款单id{%s}", JSON.toJSONString(otherPayBillIdList)));
            DynamicObject[] otherPayBillArr = BusinessDataServiceHelper.load(otherPayBillIdList.toArray(), MetadataServiceHelper.getDataEntityType("cas_paybill"));

            // 2.当前付款单状态修改、票据信息删除、排程单id替换
            dbData.set("iswaitsche", "1");
            // The bill returns to the waiting, SAVE state and records the reason, the current user
            // and the time of the chargeback.
            dbData.set("billstatus", BillStatusEnum.SAVE.getValue());
            dbData.set("reason", reason);
            dbData.set("backuser", Long.valueOf(RequestContext.get().getUserId()));
            dbData.set("backdate", new Date());

            // Entries are remapped by position, the i-th matching entry getting the i-th new id,
            // so the new list must be at least as long as the number of matching entries. Example:
            // old [S1] and new [S9] turn an entry with S1 into S9.
            List<Long> newPaySchBillIdList = payBillBackResult.getNewPaySchBillIdList();
            List<Long> oldPaySchBillIdList = payBillBackResult.getOldPaySchBillIdList();

            // 待修改的付款单信息
            needUpdatePayBillList.add(dbData);

            // 票据类结算方式
            if (SettleMentTypeEnum.CHECK.getValue().equals(settType) ||
                    SettleMentTypeEnum.BUSINESS.getValue().equals(settType) ||
                    SettleMentTypeEnum.BANK.getValue().equals(settType) ||
                    SettleMentTypeEnum.CREDIT.getValue().equals(settType)) {
                // For check, business, bank and credit settlement, only the first other bill's
                // entries are remapped and that bill is saved as well. This bill's drafts and
                // draft info are then cleared.
                if (otherPayBillArr.length > 0) {
                    DynamicObjectCollection payBillEntry = otherPayBillArr[0].getDynamicObjectCollection("entry");
                    List<DynamicObject> oldPsySchEntryList = payBillEntry.stream().filter(item -> oldPaySchBillIdList.contains(item.getLong("e_scheid")))
                            .collect(Collectors.toList());
                    for (int i = 0; i < oldPsySchEntryList.size(); i++) {
                        oldPsySchEntryList.get(i).set("e_scheid", newPaySchBillIdList.get(i));
                    }
                    // 待修改的付款单信息，只有票据才会修改其他付款单
                    needUpdatePayBillList.add(otherPayBillArr[0]);
                }
                dbData.set("draftbill", null);
                DynamicObjectCollection draftInfo = dbData.getDynamicObjectCollection("cas_draftinfo");
                if (draftInfo != null && EmptyUtil.isNoEmpty(draftInfo)) {
                    draftInfo.clear();
                }

            } else {
                // For other settlement types, this bill's own entries are remapped instead, but
                // only when another pushed bill exists.
                if (otherPayBillArr.length > 0) {
                    DynamicObjectCollection payBillEntry = dbData.getDynamicObjectCollection("entry");
                    List<DynamicObject> oldPsySchEntryList = payBillEntry.stream().filter(item -> oldPaySchBillIdList.contains(item.getLong("e_scheid")))
                            .collect(Collectors.toList());
                    for (int i = 0; i < oldPsySchEntryList.size(); i++) {
                        oldPsySchEntryList.get(i).set("e_scheid", newPaySchBillIdList.get(i));
                    }
                }
            }
            // The save runs in a new transaction of its own, separate from the operation's
            // transaction.
            TXHandle txHandle = TX.requiresNew("backPayBill.tx");
            try {
                // For LC settlement, the apply bill is written back with CHARGEBACK and the
                // settlement number is cleared before the save.
                if (PayBillHepler.isLCSettlement(dbData)) {
                    PayBillHepler.payApplyBillWriteBackArrival(dbData, WriteBackOperateEnum.CHARGEBACK, PaymentDisposeConsumer.class);
                    dbData.set("settletnumber", null);
                }
                SaveServiceHelper.save(needUpdatePayBillList.toArray(new DynamicObject[0]));
            } catch (Exception exception) {
                // After marking the rollback, the psd allocation for this bill is undone. A
                // failure there is only logged, so the original save error is still the one
                // thrown.
                txHandle.markRollback();
                logger.error("付款单保存异常,%s", exception);
                try {
                    // 回滚排程单分配金额
                    DispatchServiceHelper.invokeBizService("tmc", "psd",
                            "tmcPayScheService", "backPayBillRollBack", new Object[]{Long.valueOf(pkValue.toString())});
                }catch(Exception except){
                    logger.error(String.format("出纳退单回滚异常，【%s】", except));
                }
                throw new KDBizException(exception.getMessage());
            } finally {
                // The handle is closed in finally whether the save succeeded or failed.
                txHandle.close();
            }
        }
    }
}
