/*
 * Submits audited payment bills to the bank-enterprise link. It re-checks each bill's status after
 * touching its row, marks the eligible bills as in progress, builds bei_bankpaybill records from
 * them and saves those in a separate new transaction. It then saves only the payment bills whose
 * bank bill saved. The fields billIdsToBankBills and errorInfos are instance state carried across
 * lifecycle callbacks. beginOperationTransaction fills them, rollbackOperation deletes the bank
 * bills already saved, and onReturnOperation reports the errors and returns payBillId/bankBillId
 * pairs as the success ids. Trace logs record the start, the created bank bills, the save result
 * and the updated payment bills.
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
import kd.fi.cas.validator.PayBillWriteValidator;
import kd.fi.cas.validator.PayentBillCommitBEValidator;
import kd.fi.cas.validator.PaymentBillIsFreezeValidator;

/**
 * 提交银企联操作插件
 *
 */
public class PaymentBillCommitBEOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(PaymentBillCommitBEOp.class);
    private static PayLogger traceLogger = PayLogger.create(PaymentBillCommitBEOp.class);

    /**
     * 付款单id-银企联付款单id
     */
    public Map<Long, Long> billIdsToBankBills = new LinkedHashMap<>(16);

    /**
     * Fatal errors keyed by payment bill id. They come from two places: bills found not audited in
     * beforeGeneratePayBill, and bank bill save errors translated in dealMsg_SaveBankBill.
     * onReturnOperation attaches them to the result.
     */
    public List<OperateErrorInfo> errorInfos = new ArrayList<>();


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();

        // These keys shape only the entities handed to this operation; getBillCanDoAndFillProp
        // reloads eligible bills by id with the full cas_paybill type, and those reloaded objects
        // are what get converted and saved.
        fieldKeys.add("billstatus");// 单据状态
        fieldKeys.add("actpayamt");// 实付金额
        fieldKeys.add("sourcebillid");// 来源单据id
        fieldKeys.add("payeracctbank");// 付款账号

		fieldKeys.add("payerbank");// 付款方银行
		fieldKeys.add("currency");// 币别
        fieldKeys.add("payeracctbank.issetbankinterface");// 是银企联
		fieldKeys.add("settletype");// 支付方式

        fieldKeys.add("ispaythroughbe");// 是通过银企联支付
        fieldKeys.add("isonlyread");// 用户是否只读
        fieldKeys.add("actpayamt");// 付款金额
        fieldKeys.add("payeename");// 收款人姓名（对方户名）
        fieldKeys.add("recaccbankname");// 收款开户银行

        fieldKeys.add("usage");// 用途/附言
		fieldKeys.add("payeebanknum");// 收款人银行账号(对方账号)（必录项）
        fieldKeys.add("recprovince");// 收款人开户省份
        fieldKeys.add("reccity");// 收款人开户城市
		fieldKeys.add("reccountry");// 收款国家/地区
        fieldKeys.add("org");// 公司
        fieldKeys.add("payeracctbank");// 付款账号

        fieldKeys.add("sourcebilltype");// 来源单据类型
        fieldKeys.add("bankpayingid");// 提交银企联返回的唯一标识
        fieldKeys.add("iscommitbe");// 是否提交银企联
        fieldKeys.add("bankpaystatus");// 银行付款状态
        fieldKeys.add("commitbetime");// 提交银企联时间
		fieldKeys.add("entrustorg");// 委托单位
		fieldKeys.add("applyorg");// 申请单位

		fieldKeys.add("paymentchannel");// 付款渠道
		fieldKeys.add("payeetype");// 对方类型
		fieldKeys.add("payee");// 对方名称
		fieldKeys.add("creator");// 制单人
		fieldKeys.add("auditor");// 审核人

		fieldKeys.add("isdiffcur"); // 是否不同币别付款
		fieldKeys.add("dpcurrency"); // 兑付币别
		fieldKeys.add("dpexratetable"); // 兑付汇率表
		fieldKeys.add("dpexratedate"); // 汇率日期
		fieldKeys.add("dpamt");
		fieldKeys.add("dplocalamt"); // 兑付本位币金额
		fieldKeys.add("dpexchangerate"); // 兑付汇率
		fieldKeys.add("agreedrate"); // 约定汇率
		fieldKeys.add("lossamt");

		fieldKeys.add("feepayer"); // 手续费承担方
		fieldKeys.add("feeactbank"); // 付款账户
		fieldKeys.add("feecurrency"); // 手续费币别
		fieldKeys.add("fee"); // 金额

        fieldKeys.add("iscrosspay");// 是否跨境支付

        fieldKeys.add("crosstrantype");// 跨境交易类型

        fieldKeys.add("contractno"); // 合同号

        fieldKeys.add("recemail");// 收款方邮箱
        fieldKeys.add("recbankaddress");// 收款银行地址;
        fieldKeys.add("recswiftcode");// 收款银行SWIFT NO;
        fieldKeys.add("recroutingnum");// 收款排序码;
        fieldKeys.add("recothercode");// 收款其它标识;
        fieldKeys.add("instructmsg");// 付款说明;

        fieldKeys.add("auditparam");
		fieldKeys.add("transtype");// 交易类型
		fieldKeys.add("paymethod");// 扣费类型
		fieldKeys.add("serlevel");// 付方服务级别
		fieldKeys.add("payproxybank");// 代理行

        fieldKeys.add("checktype");// 清算方式
        fieldKeys.add("sendway");// 凭证邮寄方式
        fieldKeys.add("checkuse");// 凭证用途

        fieldKeys.add("paycountry");// 交易国家

		fieldKeys.add("openorg");// 归属组织
        fieldKeys.add("entry");
        fieldKeys.add("e_actamt");
        fieldKeys.add("recaddress");
        fieldKeys.add("description");
        fieldKeys.add("urgentflag");
        fieldKeys.add("isrepulsed");
        fieldKeys.add("repulsedreason");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 增加单据提交银企联提交到银企联校验器
        e.getValidators().add(new PayentBillCommitBEValidator());
        e.addValidator(new PaymentBillIsFreezeValidator());
        e.addValidator(new PayBillWriteValidator(WriteBackOperateEnum.COMMITTOBEVALIDATE));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        // This first trace entry covers every incoming entity, before ineligible bills are
        // filtered out.
        traceLogger.logBatch(new PayTraceLogPayBillBuilder(Arrays.asList(e.getDataEntities()), PayLogLevelEnum.INFO.getValue(), PayTraceLogStepEmum.CREATE.getValue(), "beginCreateBankBill", null, null).build());

        // 判断单据是否该做，该做就填充属性
        List<DynamicObject> canDoBillList = getBillCanDoAndFillProp(e.getDataEntities());
        // 银企联付款单id-付款单id
        Map<Long, Long> bankBillIdsToBillIds = new LinkedHashMap<>(16);

        // 根据付款单生成银企联付款单
        List<DynamicObject> bankBills = PayInfoFactory.transPayBillToBankPayBill(canDoBillList);
        // 反转顺序
        Collections.reverse(bankBills);
        // The map is a LinkedHashMap, so it keeps the reversed bank bill order, and that order in
        // turn fixes the order of billIdsToBankBills and of the success pairs returned to the
        // caller.
        bankBills.forEach(o -> {
			Long sourceBillId = o.getLong("sourcebillid");
			bankBillIdsToBillIds.put(o.getLong("id"), sourceBillId);
		});
        // Logs each payment bill together with the bank bill generated from it, before any save
        // happens.
        dealLog(canDoBillList, bankBills);

        // 保存银企联付款单,处理成功与出错的信息
        OperationResult opResult = saveBankBill(bankBills);
        traceLogger.logBatch(new PayTraceLogPayBillBuilder(canDoBillList, PayLogLevelEnum.INFO.getValue(), PayTraceLogStepEmum.CREATE.getValue(), "saveBankBill", SerializationUtils.toJsonString(opResult), null).build());
        // The success ids are bank bill ids from the separate save, not payment bill ids.
        List<Object> successIdList = opResult.getSuccessPkIds();
        // Only bank bills that actually saved are recorded, with the map inverted to payment bill
        // id mapped to bank bill id; this is the set rollbackOperation deletes and
        // onReturnOperation reports.
        bankBillIdsToBillIds.entrySet().stream().filter(o -> successIdList.contains(o.getKey())).forEach(o -> {
            // billIdsToBankBills是付款单id，银企联付款单id
            billIdsToBankBills.put(o.getValue(), o.getKey());
        });

        // Save errors are stated against bank bill ids and are translated back to payment bills
        // here.
        dealMsg_SaveBankBill(opResult, bankBillIdsToBillIds);
        // 操作成功的单据进行数据库更新
        if (canDoBillList.size() > 0) {
            // Only payment bills whose bank bill saved are persisted, carrying the status fields
            // set in getBillCanDoAndFillProp; the in-memory changes on the other bills are not
            // saved here.
            List<DynamicObject> successList = canDoBillList.stream().filter(o -> billIdsToBankBills.containsKey(o.getLong("id"))).collect(Collectors.toList());
            if (successList.size() > 0) {
				SaveServiceHelper.save(successList.toArray(new DynamicObject[0]));
                traceLogger.logBatch(new PayTraceLogPayBillBuilder(successList, PayLogLevelEnum.INFO.getValue(), PayTraceLogStepEmum.CREATE.getValue(), "updateBizBill", null, null).build());
			}
        }
    }

    /**
     * Finds each payment bill's bank bill through the bank bill's sourcebillid. If a bill has no
     * match, the lookup yields null and that null is serialized into the log message.
     */
    private void dealLog(List<DynamicObject> billList, List<DynamicObject> bankBillList) {
        PayTraceLogPayBillBuilder logBuilder = new PayTraceLogPayBillBuilder(billList.size());
        Map<Long, DynamicObject> id_bankBill = new HashMap<>(bankBillList.size());
        bankBillList.forEach(o -> {
            id_bankBill.put(o.getLong("sourcebillid"), o);
        });

        billList.forEach(o -> logBuilder.addLog(o, SerializationUtils.toJsonString(id_bankBill.get(o.getLong("id"))), PayLogLevelEnum.INFO.getValue(), PayTraceLogStepEmum.CREATE.getValue(), "createBankBill", null));
        traceLogger.logBatch(logBuilder.build());
    }

    /**
     * Each save error carries a bank bill pk. It is mapped back to its payment bill id and
     * prefixed with that bill's number from this operation's result, then raised to FatalError.
     */
    private void dealMsg_SaveBankBill(OperationResult opResult, Map<Long, Long> bankBillIdsToBillIds) {
        for (OperateErrorInfo errorInfo : opResult.getAllErrorInfo()) {
            OperateErrorInfo temp = new OperateErrorInfo();
            Object billPk = bankBillIdsToBillIds.get(errorInfo.getPkValue());
            temp.setPkValue(billPk);
            temp.setMessage(this.operationResult.getBillNos().get(billPk) + "：" + errorInfo.getMessage());
            temp.setLevel(ErrorLevel.FatalError);
            errorInfos.add(temp);
        }
        // The save result's message is copied only when no error was recorded anywhere, including
        // the status re-check, and the operation has no message yet; in that case, if no bank bill
        // saved at all, the whole operation is marked failed.
        if (errorInfos.size() == 0 && this.operationResult.getMessage() == null
                && opResult.getMessage() != null) {
            this.operationResult.setMessage(extractResultErrorMessage(opResult));
            if (opResult.getSuccessPkIds().size() <= 0) {
                this.operationResult.setSuccess(false);
            }
        }
    }

    /**
     * Joins the messages of all error and validation infos with no separator, and falls back to
     * the result's own message when that join is empty.
     */
    private String extractResultErrorMessage(OperationResult opResult) {
        List<IOperateInfo> opInfoList = opResult.getAllErrorOrValidateInfo();
        StringBuilder stringBuilder = new StringBuilder();
        for (IOperateInfo info : opInfoList) {
            stringBuilder.append(info.getMessage());
        }
        if (StringUtils.isEmpty(stringBuilder.toString())) {
            stringBuilder.append(opResult.getMessage());
        }
        return stringBuilder.toString();
    }

    public List<DynamicObject> getBillCanDoAndFillProp(DynamicObject[] bills) {
        List<Long> billIds = Arrays.stream(bills).map(o -> o.getLong("id")).collect(Collectors.toList());
        AtomicInteger sort = new AtomicInteger();
        // The counter starts at the bill count and decrements, so input bills A, B, C get sort
        // values 3, 2, 1.
        sort.set(billIds.size());
        Map<Long, Integer> sortMap = new HashMap<>(16);
        billIds.forEach(e -> {
            sortMap.put(e, sort.getAndDecrement());
        });

        // 仅保留审核状态的付款单
        List<Long> canDoIds = beforeGeneratePayBill(billIds);

        // This replaces the parameter with freshly loaded full bills, so the eligible bills are
        // worked on from their current database state.
        bills = BusinessDataServiceHelper.load(canDoIds.toArray(), EntityMetadataCache.getDataEntityType("cas_paybill"));
        List<DynamicObject> updateBills = new ArrayList<>(bills.length);
        for (DynamicObject payBill : bills) {
            // 填充付款单属性
            payBill.set("isrepulsed", false);
            payBill.set("repulsedreason", "");
            payBill.set("iscommitbe", true);
            payBill.set("billstatus", BillStatusEnum.BEING.getValue());
            payBill.set("bankpaystatus", BeBillStatusEnum.OP.getValue());
            payBill.set("commitbetime", new Date());
            payBill.set("cashier", RequestContext.get().getCurrUserId());
            updateBills.add(payBill);
        }

        // Sorting ascending by those values reverses the input order: A, B, C become C, B, A. The
        // bank bills built from this list are reversed again in beginOperationTransaction.
        updateBills = updateBills.stream().sorted(Comparator.comparing(s -> sortMap.get(s.getLong("id")))).collect(Collectors.toList());

        return updateBills;
    }

    /**
     * 保存银企联付款单
     */
    public OperationResult saveBankBill(List<DynamicObject> bankBills) {
        // The variables ishasright=true and srcEntityNumber=cas_paybill are passed into the save
        // operation of bei_bankpaybill.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("srcEntityNumber", "cas_paybill");

        // requiresNew commits the bank bills apart from the outer operation transaction, which is
        // why rollbackOperation must delete them explicitly if the outer transaction fails.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                return OperationServiceHelper.executeOperate("save", "bei_bankpaybill", bankBills.toArray(new DynamicObject[0]), option);
            } catch (Exception e) {
                logger.error(e);
                // This rolls back the inner transaction and rethrows, so the exception also aborts
                // beginOperationTransaction.
                handle.markRollback();
                throw e;
            }
        }
    }

    /**
     * Uses billIdsToBankBills, which holds only bank bills reported as saved, and deletes them in
     * a new transaction because they were committed separately.
     */
    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        super.rollbackOperation(e);
        //如果银企联付款单存在已经保存成功的数据，则尝试删除。
        if (billIdsToBankBills.size() > 0) {
            try (TXHandle handle = TX.requiresNew()) {
                DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("bei_bankpaybill"), billIdsToBankBills.values().toArray(new Long[0]));
            } catch (Exception exception) {
                logger.error("commitbe rollback:delete bankbill fail");
                logger.error(exception);
            }
        }
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        super.onReturnOperation(e);
        // All collected errors go into one ValidateResult, which is appended only when the
        // operation result already has a validate result with a non-null error list.
        if (errorInfos.size() > 0) {
            ValidateResult vr = new ValidateResult();
            vr.setAllErrorInfo(this.errorInfos);
            if (this.operationResult.getValidateResult() != null
                    && this.operationResult.getValidateResult().getValidateErrors() != null) {
                this.operationResult.getValidateResult().getValidateErrors().add(vr);
            }
        }

        // Each pair holds payBillId and bankBillId. The list is empty when no bank bill saved.
        List<Object> successPair = billIdsToBankBills.entrySet().stream().map(o -> {
            JSONObject result = new JSONObject();
            result.put("payBillId", o.getKey());
            result.put("bankBillId", o.getValue());
            return result;
        }).collect(Collectors.toList());

        // The success ids are overwritten with these JSON pairs, so callers receive pair objects
        // instead of plain bill ids.
        e.getOperationResult().setSuccessPkIds(successPair);
    }


    /**
     * 在付款单生成银企联付款单前，按id更新审核状态付款单的修改时间以加锁，确保不会被重复提交银企联；
     * 之后重新查询单据状态，只有审核状态的付款单才能继续生成银企联付款单，其余记录错误信息
     */
    protected List<Long> beforeGeneratePayBill(List<Long> idList) {
        // The first placeholder takes the new modify time and the second the audited status value;
        // rows not in audited status are left untouched.
        String sSQL = "Update t_cas_paymentbill Set Fmodifytime = ? Where Fid in (" + TmcBusinessBaseHelper.idListToString(idList) + ") and fbillstatus = ?";
        DB.executeBatch(new DBRoute("cas"), sSQL, Collections.singletonList(new Object[]{new Date(), BillStatusEnum.AUDIT.getValue()}));

        QFilter[] filter = new QFilter[]{new QFilter("id", "in", idList)};
        // Status is re-read after the update, so a bill whose status changed before this point is
        // rejected. Ids that are not found produce neither a result nor an error.
        DynamicObject[] bankpay = BusinessDataServiceHelper.load("cas_paybill", "id,billstatus", filter);
        List<Long> canDoIds = new ArrayList<>();
        for (DynamicObject info : bankpay) {
            if (info.getString("billstatus").equals(BillStatusEnum.AUDIT.getValue())) {
                canDoIds.add(info.getLong("id"));
            } else {
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                errorInfo.setMessage(ResManager.loadKDString("审核状态的付款单才可以提交银企联。", "PaymentBillCommitBEOp_0", "fi-cas-opplugin", new Object[0]));
                errorInfo.setPkValue(info.getLong("id"));
                errorInfo.setLevel(ErrorLevel.FatalError);
                errorInfos.add(errorInfo);
            }
        }
        return canDoIds;
    }

}
