/*
 * Submits audited agent-pay bills to bank-enterprise by turning them into bank agent-pay bills
 * (bei_bankagentpay) and marking the source bills as being paid. Within beginOperationTransaction,
 * audit status is rechecked, the source bills are reloaded and filled, the bank bills are built
 * and saved in their own transaction, and only the source bills whose bank bill saved are
 * persisted. Two instance fields carry state across the operation's events: billIdsToBankBills
 * feeds rollbackOperation and onReturnOperation, and errorInfos collects per-bill failures that
 * onReturnOperation merges into the validate result. On return, the success ids are replaced with
 * payBillId/bankBillId pairs.
 */
package kd.fi.cas.opplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.ebservice.PayInfoFactory;
import kd.fi.cas.business.ebservice.log.PayLogger;
import kd.fi.cas.business.ebservice.log.builder.PayTraceLogPayBillBuilder;
import kd.fi.cas.business.ebservice.log.enums.PayLogLevelEnum;
import kd.fi.cas.business.ebservice.log.enums.PayTraceLogStepEmum;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.BeBillStatusEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.TmcBusinessBaseHelper;
import kd.fi.cas.util.StringUtils;
import kd.fi.cas.validator.AgentPayBillCommitBEValidator;
import kd.fi.cas.validator.AgentPayBillIsFreezeValidator;
import kd.fi.cas.validator.AgentPayBillWriteValidator;

public class AgentPayBillCommitBEOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(AgentPayBillCommitBEOp.class);
    /**
     * Writes trace records at each step: the bank bill built for each source bill, the raw save
     * result, and the source bills finally updated.
     */
    private static PayLogger traceLogger = PayLogger.create(AgentPayBillCommitBEOp.class);
    //保存后， billid-bankbillid对照表
    public Map<Long, Long> billIdsToBankBills = new LinkedHashMap<>(16);
    /**
     * Filled by beforeGeneratePayBill (bills not in audit status) and dealMsg_SaveBankBill (bank
     * bills that failed to save); each entry is fatal and keyed by the source bill id.
     */
    public List<OperateErrorInfo> errorInfos = new ArrayList<>();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These keys are the properties loaded onto the operation's bill entities before the
        // validators and transaction steps read them; they cover header, payee entry, currency and
        // cross-border fields.
        List<String> fields = e.getFieldKeys();
        fields.add("billno");
        fields.add("billstatus");
        fields.add("iscommitbe");
        fields.add("commitbetime");
        fields.add("bankagentpaystatus");
        fields.add("org");
        fields.add("payeracctbank");
        fields.add("bizdate");
        fields.add("description");
        fields.add("currency");
        fields.add("basecurrency");
        fields.add("payamount");
        fields.add("exchangerate");
        fields.add("localamt");
        fields.add("count");
        fields.add("expectdealtime");
        fields.add("settletype");
        fields.add("billtype");
        fields.add("paymentchannel");
        fields.add("isagencypersonpay");
        fields.add("payeename");
        fields.add("payeeacctbank");
        fields.add("payeebankname");
        fields.add("e_amount");
        fields.add("e_encryptamount");
        fields.add("e_remark");
        fields.add("payeebanknumber");
        fields.add("payeebank");
        fields.add("recprovince");
        fields.add("reccity");
        fields.add("delegorg");
        fields.add("isencryption");
        fields.add("payeetype");
        fields.add("importpayeetype");
        //币种相关字段
        fields.add("isdiffcur");
        fields.add("dpcurrency");
        fields.add("dpexchangerate");
        fields.add("dpamt");
        fields.add("dplocalamt");
        fields.add("agreedrate");
        fields.add("lossamt");
        //跨境支付相关字段
        fields.add("feepayer");
        fields.add("feeactbank");
        fields.add("feecurrency");
        fields.add("fee");
        fields.add("e_fee");
        fields.add("iscrosspay");
        fields.add("crosstrantype");
        fields.add("contractno");
        fields.add("serlevel");
        fields.add("instructmsg");
        fields.add("payproxybank");
        fields.add("paycountry");
        fields.add("reccountry");
        fields.add("recemail");
        fields.add("recbankaddress");
        fields.add("recswiftcode");
        fields.add("recroutingnum");
        fields.add("recothercode");
        fields.add("auditparam");
        fields.add("transtype");
        fields.add("paymethod");
        fields.add("checktype");
        fields.add("sendway");
        fields.add("checkuse");
        fields.add("urgentflag");
        fields.add("sourcebilltype");
        fields.add("isrepulsed");
        fields.add("repulsedreason");

        fields.add("checktype");
        fields.add("certnum");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The validators run before beginOperationTransaction, which still rechecks audit status
        // from the database itself in beforeGeneratePayBill.
        e.getValidators().add(new AgentPayBillCommitBEValidator());
        e.getValidators().add(new AgentPayBillIsFreezeValidator());
        e.addValidator(new AgentPayBillWriteValidator(WriteBackOperateEnum.COMMITTOBEVALIDATE));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // 过滤出可提交银企的单据
        List<DynamicObject> canDoBillList = this.getBillCanDoAndFillProp(e.getDataEntities());
        // {银企单ID,原单据ID}
        Map<Long, Long> bankBillIdsToBillIds = new LinkedHashMap<>();
        // 转换成银企代发单
        List<DynamicObject> bankBills = PayInfoFactory.transAgentPayBillToBankBill(canDoBillList);
        // 保存至映射表
        bankBills.forEach(o -> bankBillIdsToBillIds.put(o.getLong("id"), o.getLong("sourcebillid")));
        // 保存前，操作日志处理
        this.dealLog(canDoBillList, bankBills);
        //保存银企单
        OperationResult opResult = this.saveBankBill(bankBills);
        // 保存后，操作日志处理
        traceLogger.logBatch(new PayTraceLogPayBillBuilder(
                canDoBillList, PayLogLevelEnum.INFO.getValue(),
                PayTraceLogStepEmum.CREATE.getValue(), "saveBankBill", SerializationUtils.toJsonString(opResult), null
        ).build());

        // 保存结果处理
        List<Object> successIdList = opResult.getSuccessPkIds();
        // 记录保存成功的 {原单据ID, 银企单ID}，供回滚和返回结果使用
        bankBillIdsToBillIds.entrySet().stream()
                .filter(o -> successIdList.contains(o.getKey()))
                .forEach(o -> billIdsToBankBills.put(o.getValue(), o.getKey()));

        // 保存后处理
        this.dealMsg_SaveBankBill(opResult, bankBillIdsToBillIds);
        // 更新银企单保存成功的原单据
        if(canDoBillList.size() > 0){
            // Source bills whose bank bill failed are left out, and the status changes made on
            // them in getBillCanDoAndFillProp stay in memory only and are never persisted.
            List<DynamicObject> successList = canDoBillList.stream().filter(o -> billIdsToBankBills.containsKey(o.getLong("id"))).collect(Collectors.toList());
            if (successList.size() > 0) {
                SaveServiceHelper.save(successList.toArray(new DynamicObject[0]));
                // 业务单据，操作日志处理
                traceLogger.logBatch(new PayTraceLogPayBillBuilder(
                        successList, PayLogLevelEnum.INFO.getValue(),
                        PayTraceLogStepEmum.CREATE.getValue(), "updateBizBill", null, null
                ).build());
            }
        }
    }

    /**
     * Pairs each source bill with the bank bill built from it, matched on sourcebillid, and logs
     * the serialized bank bill under the source bill as the createBankBill step.
     */
    private void dealLog(List<DynamicObject> billList, List<DynamicObject> bankBillList){
        PayTraceLogPayBillBuilder logBuilder = new PayTraceLogPayBillBuilder(billList.size());
        // 构造 {agentPayBillId， bankBillDO}
        Map<Long, DynamicObject> id_bankBill = new HashMap<>(bankBillList.size());
        bankBillList.forEach(o -> id_bankBill.put(o.getLong("sourcebillid"), o));

        billList.forEach(o -> logBuilder.addLog(o, SerializationUtils.toJsonString(id_bankBill.get(o.getLong("id"))),
                PayLogLevelEnum.INFO.getValue(), PayTraceLogStepEmum.CREATE.getValue(), "createBankBill", null));
        traceLogger.logBatch(logBuilder.build());
    }

    private void dealMsg_SaveBankBill(OperationResult opResult, Map<Long, Long> bankBillIdsToBillIds){
        // Each save error is re-keyed from the bank bill id to its source bill id and prefixed
        // with that bill's number from the plugin's own operation result.
        for (OperateErrorInfo errorInfo : opResult.getAllErrorInfo()) {
            OperateErrorInfo temp = new OperateErrorInfo();
            Object billPk = bankBillIdsToBillIds.get(errorInfo.getPkValue());
            temp.setPkValue(billPk);
            temp.setMessage(operationResult.getBillNos().get(billPk) + "：" +errorInfo.getMessage());
            temp.setLevel(ErrorLevel.FatalError);
            this.errorInfos.add(temp);
        }
        // A summary message is used only when there are no per-bill errors from either step, the
        // operation has no message yet, and the save returned one; with zero saved bank bills the
        // whole operation is also marked failed.
        if (errorInfos.size() == 0 && operationResult.getMessage() == null && opResult.getMessage() != null) {
            this.operationResult.setMessage(this.extractResultErrorMessage(opResult));
            if (opResult.getSuccessPkIds().size() <= 0) {
                this.operationResult.setSuccess(false);
            }
        }
    }

    private String extractResultErrorMessage(OperationResult opResult) {
        // Joins every error or validation message with no separator; if that yields an empty
        // string, the save result's own message is used instead.
        List<IOperateInfo> opInfoList = opResult.getAllErrorOrValidateInfo();
        StringBuilder stringBuilder = new StringBuilder();

        for(IOperateInfo info : opInfoList) {
            stringBuilder.append(info.getMessage());
        }
        if (StringUtils.isEmpty(stringBuilder.toString())){
            stringBuilder.append(opResult.getMessage());
        }

        return stringBuilder.toString();
    }

    /**
     * Returns the still-audited bills, freshly loaded and filled with commit status, in the same
     * order as the input array.
     */
    public List<DynamicObject> getBillCanDoAndFillProp(DynamicObject[] bills) {
        List<Long> billIds = Arrays.stream(bills).map(o -> o.getLong("id")).collect(Collectors.toList());
        //记录原单据的顺序
        AtomicInteger sort = new AtomicInteger();
        // Positions start at 1. For input ids [30, 10, 20], sortMap is {30:1, 10:2, 20:3}, so
        // reloaded bills come back sorted as 30, 10, 20 whatever order load returns them in.
        sort.set(1);
        Map<Long,Integer> sortMap = new HashMap<>(16);
        billIds.forEach(e ->{ sortMap.put(e,sort.getAndIncrement());});
        //过滤出审核状态的单据
        List<Long> canDoIds = beforeGeneratePayBill(billIds);
        //重新加载可处理的单据
        bills = BusinessDataServiceHelper.load(canDoIds.toArray(), EntityMetadataCache.getDataEntityType("cas_agentpaybill"));
        List<DynamicObject> updateBills = new ArrayList<>(bills.length);
        for (DynamicObject payBill : bills) {
            payBill.set("isrepulsed", false);
            payBill.set("repulsedreason", "");
            payBill.set("iscommitbe", true);
            payBill.set("commitbetime", new Date());
            payBill.set("bankagentpaystatus", BeBillStatusEnum.OP.getValue());
            // Marks the bill as not repulsed, committed now, with bank status OP and bill status
            // BEING; the current user becomes the cashier.
            payBill.set("billstatus", BillStatusEnum.BEING.getValue());
            //当前用户作为出纳
            payBill.set("cashier", RequestContext.get().getCurrUserId());
            updateBills.add(payBill);
        }
        // 排序，然后返回
        updateBills = updateBills.stream().sorted(Comparator.comparing(s -> sortMap.get(s.getLong("id"))))
                .collect(Collectors.toList());
        return updateBills;
    }

    public OperationResult saveBankBill(List<DynamicObject> bankBills) {
        // The save is run with ishasright set and cas_agentpaybill named as the source entity
        // number.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("srcEntityNumber", "cas_agentpaybill");
        // On any exception the new transaction is marked for rollback and the exception is
        // rethrown, so no OperationResult is returned and the caller's transaction fails too.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                return OperationServiceHelper.executeOperate("save", "bei_bankagentpay", bankBills.toArray(new DynamicObject[0]), option);
            } catch (Exception e) {
                logger.error(e);
                handle.markRollback();
                throw e;
            }
        }
    }

    protected List<Long> beforeGeneratePayBill(List<Long> idList) {
        // The update stamps the modify time only on rows still in audit status; the load below
        // then reads back the current status for every id.
        String sql = "update T_CAS_AgentPayBill set Fmodifytime = ? where fid in ("+TmcBusinessBaseHelper.idListToString(idList)+") and fbillstatus = ?";

        DB.executeBatch(new DBRoute("cas"), sql, Collections.singletonList(new Object[]{new Date(), BillStatusEnum.AUDIT.getValue()}));

        QFilter[] filter = {new QFilter("id", "in", idList)};
        // Ids not found by the load are neither accepted nor given an error.
        DynamicObject[] bankpay = BusinessDataServiceHelper.load("cas_agentpaybill", "id,billstatus", filter);
        List<Long> canDoIds = new ArrayList<>();
        for (DynamicObject info : bankpay) {
            //单据只有审核状态可以提交银企
            if(info.getString("billstatus").equals(BillStatusEnum.AUDIT.getValue())) {
                canDoIds.add(info.getLong("id"));
            } else {
                // Bills that are not in audit status are excluded and reported as fatal errors,
                // keyed by their own id.
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                errorInfo.setMessage(ResManager.loadKDString("审核状态的单据才可以提交银企。", "AgentPayBillCommitBEOp_0", "fi-cas-opplugin"));
                errorInfo.setPkValue(info.getLong("id"));
                errorInfo.setLevel(ErrorLevel.FatalError);
                errorInfos.add(errorInfo);
            }
        }
        return canDoIds;
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        super.rollbackOperation(e);
        // 回滚时删除已生成的银企单
        if(billIdsToBankBills.size() > 0){
            try(TXHandle handle = TX.requiresNew()){
                DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("bei_bankagentpay"), billIdsToBankBills.values().toArray(new Long[0]));
            } catch (Exception exception){
                logger.error("commitbe rollback:delete bankbill fail");
                logger.error(exception);
            }
        }
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        super.onReturnOperation(e);
        // The collected errors are attached only when the operation result already has a validate
        // result with an error list; otherwise they are not added.
        if (errorInfos.size() > 0) {
            ValidateResult vr = new ValidateResult();
            vr.setAllErrorInfo(errorInfos);
            if (this.operationResult.getValidateResult() != null && this.operationResult.getValidateResult().getValidateErrors() != null) {
                this.operationResult.getValidateResult().getValidateErrors().add(vr);
            }
        }
        // 修改返回值， <billIdsToBankBills> to  <id:id>
        List<Object> successPair = billIdsToBankBills.entrySet().stream().map(o -> {
            JSONObject result = new JSONObject();
            result.put("payBillId", o.getKey());
            result.put("bankBillId", o.getValue());
            return result;
        }).collect(Collectors.toList());
        e.getOperationResult().setSuccessPkIds(successPair);
    }
}
