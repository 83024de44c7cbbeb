/*
 * Refunds ("退票") a receiving bill against the pay bill or agent pay bill named by the option
 * variables billtype and billid, plus entryid for agent bills. Inside the operation transaction,
 * the target bill is set to refund status and is given the receiving bill's total receivable
 * amount as its refund amount. A relation is then saved from the receiving bill to the target, and
 * the receiving bill is flagged as refunded. After the transaction, agent bills queue a write-back
 * and run a sync trigger. When an agent bill was pushed from upstream agent bills, the same refund
 * and write-back are repeated on those upstream bills.
 */
package kd.fi.cas.opplugin.recbill;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.JSONUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.refund.RefundOpHelper;
import kd.fi.cas.business.writeback.AgentWriteBackConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.ReceivingRefundValidate;
import kd.fi.cas.validator.receivingbill.ReceivingRefundAndReturnMoneyBackValidator;
import kd.fi.cas.validator.receivingbill.ReceivingRefundAndReturnMoneyContainIfmBackValidator;

/**
 * 收款单退票操作
 */
public class ReceivingRefundBackOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(ReceivingRefundBackOp.class);

    /**
     * Field list used each time an agent pay bill is loaded here. The after-transaction step reads
     * sourcebilltype and entry.sourceentryid only through this list.
     */
    private static final String selectFields = "sourcebilltype,entry.sourceentryid,entry.e_issuccess,entry.e_amount,entry.e_isrefund,entry.e_refundamt,entry.e_refunddes,entry.refundbillid,entry.refundtype";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Adds the fields that beginOperationTransaction and saveRecBill read or set, such as
        // txt_description, entry.e_receivableamt, isrefund and isfullrefund, so the loaded data
        // entities carry them.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("actrecamt");
        fieldKeys.add("settletype");
        fieldKeys.add("entry");
        fieldKeys.add("entry.e_receivableamt");
        fieldKeys.add("txt_description");
        fieldKeys.add("fee");
        fieldKeys.add("payername");
        fieldKeys.add("receivingtype");
        fieldKeys.add("ispartreceivable");
        fieldKeys.add("receivingtype.ispartreceivable");
        fieldKeys.add("payer");
        fieldKeys.add("currency.id");
        fieldKeys.add("receivingtype.biztype");
        fieldKeys.add("inneraccount.company.id");
        fieldKeys.add("accountbank.id");
        fieldKeys.add("payeracctbanknum");
        fieldKeys.add("org.id");
        fieldKeys.add("refundbatchseqid");
        fieldKeys.add("entry.e_settledamt");
        fieldKeys.add("isrefund");
        fieldKeys.add("isfullrefund");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ReceivingRefundAndReturnMoneyContainIfmBackValidator());
        e.addValidator(new ReceivingRefundValidate());
        e.addValidator(new ReceivingRefundAndReturnMoneyBackValidator());

    }
 
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    	Map<String, String> variables = getOption().getVariables();
    	String billType = variables.get("billtype");
    	// A missing billid becomes 0 here. afterExecuteOperationTransaction parses the same
    	// variable with no default.
    	Long billId=Long.valueOf(variables.get("billid")==null?"0":variables.get("billid"));
    	// Only the first selected receiving bill is handled by this step.
    	DynamicObject recbill =e.getDataEntities()[0];
    	long rebillid = recbill.getLong("id");
    	String description = recbill.getString("txt_description");
    	DynamicObjectCollection recCol=recbill.getDynamicObjectCollection("entry");
    	// Sums e_receivableamt over all entries, starting from zero. For example, entries of 30
    	// and 70 give a refund amount of 100, and an empty entry list gives 0.
    	BigDecimal recAmtSum = recCol.stream().map(o->o.getBigDecimal("e_receivableamt")).reduce(BigDecimal.ZERO,BigDecimal::add);
		if("cas_paybill".equals(billType)) {//付款单退票
    		//退票
			DynamicObject payBill = BusinessDataServiceHelper.loadSingle(billId,billType);
			// Set before payRefund so the link to the receiving bill is stored by payRefund's
			// save.
			payBill.set("refundbillid", rebillid);
			payRefund(payBill,recAmtSum,description);
			logger.info("退票，付款单信息："+SerializationUtils.toJsonString(payBill));
			// When the pay bill has an applyorg and was generated from another pay bill, that
			// source pay bill is refunded too, with the same amount and description.
			if(!CasHelper.isEmpty(payBill.get("applyorg")) && "cas_paybill".equals(payBill.get("sourcebilltype"))&& !CasHelper.isEmpty(payBill.get("sourcebillid"))) {
				 DynamicObject payMent = BusinessDataServiceHelper.loadSingle(payBill.get("sourcebillid"), "cas_paybill");
				 if(!CasHelper.isEmpty(payMent)) { payRefund(payMent,recAmtSum,description);}
			}
			CasBotpHelper.saveRelation("cas_recbill",rebillid,"cas_paybill",billId);// 建立关联
			saveRecBill(recbill);
			//回写状态
			OperateOption create = OperateOption.create();
			create.setVariableValue("ishasright", "true");
		    // Runs the paywritebackap operation on the receiving bill after it has been saved with
		    // its refund flags, passing ishasright as true.
		    OperateServiceHelper.execOperate("paywritebackap", "cas_recbill", new Object[]{rebillid}, create);
    	}else if("cas_agentpaybill".equals(billType)) {//代发单退票
    		// entryid is required for agent bills; it picks the single agent entry to refund.
    		Long entryId = Long.valueOf(variables.get("entryid"));
    		DynamicObject agenBill = BusinessDataServiceHelper.loadSingle(billId, billType,selectFields);
    		// Refunds only the chosen entry and links it to this receiving bill. The returned
    		// source entry id is what locates the matching entry on the upstream bills below.
    		Long sourceEntryId= RefundOpHelper.agentRefund(agenBill, entryId, recAmtSum, description, rebillid, WriteBackOperateEnum.RENOTE.getValue(), true);
    		SaveServiceHelper.save(new DynamicObject[]{agenBill});
    		if(AgentPayBillHelper.isDelegPush(agenBill)) {// 由上游代发单下推生成时，上游代发单也一并退票
    			Set<Long> sourceAgentBillIds = CasBotpHelper.getSrcBillByDestBill(billId, "cas_agentpaybill", "cas_agentpaybill");
    			// A null upstream set skips the upstream refund; the upstream bills are refunded
    			// without a receiving bill id.
    			if(sourceAgentBillIds!=null){
                    DynamicObject[] sourceAgentBills = BusinessDataServiceHelper.load(billType,selectFields, new QFilter[]{new QFilter("id", "in", sourceAgentBillIds)});
                    List<DynamicObject> needSaveBills = new ArrayList<>(10); 
                    for(DynamicObject sourceAgentBill : sourceAgentBills){
                    	RefundOpHelper.agentRefund(sourceAgentBill, sourceEntryId, recAmtSum, description, null, WriteBackOperateEnum.RENOTE.getValue(), true);
                    	needSaveBills.add(sourceAgentBill);
                    }
                    SaveServiceHelper.save(needSaveBills.toArray(new DynamicObject[0]));
    			}
    		}
    		CasBotpHelper.saveRelation("cas_recbill",rebillid,"cas_agentpaybill",billId);// 建立关联
    		saveRecBill(recbill);
    	}
    	logger.info("退票执行完毕!");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        Map<String, String> variables = getOption().getVariables();
        String billType = variables.get("billtype");
        // Runs after the transaction has committed, so the bill is reloaded to read the refund
        // state saved in beginOperationTransaction.
        Long billId=Long.valueOf(variables.get("billid"));
        if("cas_agentpaybill".equals(billType)){//代发单退票回写
    		Long entryId = Long.valueOf(variables.get("entryid"));
    		DynamicObject agenBill = BusinessDataServiceHelper.loadSingle(billId, billType,selectFields);
    		// Returns 0 when the bill has no source type or no entry matches entryId; that value
    		// is then used as the entry id on the upstream bills.
    		Long sourceEntryId =agentWriteBack(agenBill,entryId);
    		if(AgentPayBillHelper.isDelegPush(agenBill)) {
    			Set<Long> sourceAgentBillIds = CasBotpHelper.getSrcBillByDestBill(billId, "cas_agentpaybill", "cas_agentpaybill");
    			if(sourceAgentBillIds!=null){
                    DynamicObject[] sourceAgentBills = BusinessDataServiceHelper.load(billType,selectFields, new QFilter[]{new QFilter("id", "in", sourceAgentBillIds)});
                    for(DynamicObject sourceAgentBill : sourceAgentBills){
                    	agentWriteBack(sourceAgentBill,sourceEntryId);
                    }
    			}
    		}
    	}
        try {
        	logger.info("退票，afterExecuteOperationTransaction："+JSONUtils.toString(e));
		} catch (IOException e1) {
			logger.info("退票，afterExecuteOperationTransaction打印失败");
		}
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        // Only logs the arguments; no refund state is undone here.
        super.rollbackOperation(e);
        try {
			logger.info("退票，rollbackOperation："+JSONUtils.toString(e));
		} catch (IOException e1) {
			logger.info("退票，afterExecuteOperationTransaction打印失败");
		}
    }
    
    /**
     * Marks the receiving bill as both refunded and fully refunded, whatever the entry amounts,
     * and saves it. The save result is logged only when non-null.
     */
    private void saveRecBill(DynamicObject recbill) {
    	recbill.set("isrefund", true);
    	recbill.set("isfullrefund", true);
		Object[] save = SaveServiceHelper.save(new DynamicObject[] {recbill });
		logger.info("退票，收款单信息："+SerializationUtils.toJsonString(recbill));
		if (null != save) {
		    logger.info("退票，收款单信息SaveServiceHelper.save："+SerializationUtils.toJsonString(save));
		}
	}
    
    /**
     * Sets the pay bill to the RENOTE status and resets its pay and fee status; the helper returns
     * a fee bill, which may be empty. Then it spreads refundAmt over the entries, saves, and runs
     * confirmrefund.
     */
    private void payRefund(DynamicObject payBill,BigDecimal refundAmt,String description) {
	    payBill.set("billstatus", BillStatusEnum.RENOTE.getValue());
	    DynamicObject feeBill =RefundOpHelper.resetPayAndFeeStatusForRefund(payBill, BillStatusEnum.RENOTE.getValue()); 
	    DynamicObjectCollection entry = payBill.getDynamicObjectCollection("entry");
	    // Entries are sorted by e_payableamt in ascending order, so smaller entries are fully
	    // refunded first.
	    List<DynamicObject> sortEntry = entry.stream().sorted(Comparator.comparing(dynamicObject -> dynamicObject.getBigDecimal("e_payableamt"))).collect(Collectors.toList());
	    Map<Long,BigDecimal> regundAmtMap = new HashMap<>(sortEntry.size());
	    // 按应付金额从小到大分摊退票金额
		for (DynamicObject d : sortEntry) {
			BigDecimal e_refundamt_i = d.getBigDecimal("e_payableamt");
			// Worked case: payables 20, 50 and 80 with a refund of 60. 20 ≤ 60 puts 20, leaving
			// 40; 50 > 40 puts 40 and stops; 80 gets nothing. If the refund exceeds the total
			// payable, every entry gets its full payable and the surplus is not assigned.
			if (e_refundamt_i.compareTo(refundAmt)<=0) {
				refundAmt = refundAmt.subtract(e_refundamt_i);
				regundAmtMap.put(d.getLong("id"), e_refundamt_i);
			}else {
				regundAmtMap.put(d.getLong("id"), refundAmt);
				break;
			}
		}
	    // Writes the amounts onto the original entry collection by entry id. Entries without an
	    // allocation keep their existing e_refundamt and e_refunddes.
	    for (DynamicObject d : entry) {
			BigDecimal e_refundamt_i = regundAmtMap.get(d.getLong("id"));
			if (e_refundamt_i!=null) {
				d.set("e_refundamt", e_refundamt_i);
				d.set("e_refunddes", description);
			}
		}
		SaveServiceHelper.save(new DynamicObject[] {payBill});
		if(EmptyUtil.isNoEmpty(feeBill)){
			// The fee bill is saved in its own new transaction. A failure marks that transaction
			// for rollback and is rethrown, so the refund operation fails as well.
			try (TXHandle h = TX.requiresNew()) {
				try {
					SaveServiceHelper.save(new DynamicObject[] { feeBill });
				} catch (Throwable ex) {
					h.markRollback();
					throw ex;
				}
			}
		}
		// Runs confirmrefund only after the pay bill and fee bill saves.
		OperateServiceHelper.execOperate("confirmrefund", "cas_paybill", new Object[]{payBill.getPkValue()}, OperateOption.create());
	}
    
	/**
	 * Finds the agent entry whose id equals entryId and returns its sourceentryid. It returns 0
	 * when the bill has no sourcebilltype or no entry matches.
	 */
	private Long agentWriteBack(DynamicObject agentBill,Long entryId) {
		long sourceEntryId =0L;
		if (CasHelper.isNotEmpty(agentBill.getString("sourcebilltype"))) {// 有源单时执行退票回写
			DynamicObjectCollection entrys = agentBill.getDynamicObjectCollection("entry");
			DynamicObject entry = null;
			for (Iterator<DynamicObject> iterator = entrys.iterator(); iterator.hasNext();) {
				DynamicObject current = iterator.next();
				if(entryId.equals(current.getLong("id"))) {
					entry = current;
					break;
				}
			}
			if (entry != null) {
				sourceEntryId = entry.getLong("sourceentryid");
				Map<String, Object> param = new HashMap<>();
				// The realtime write-back task is limited to this one entry through the entryPks
				// parameter.
				param.put("entryPks", Collections.singletonList(entryId));
				// 放到自动回写任务池执行
				WriteBackTaskHelper.addRealtimeTask(agentBill, agentBill.getString("sourcebilltype"),
						WriteBackOperateEnum.RENOTE, AgentWriteBackConsumer.class, param);
			}
		}
        // The sync trigger runs even when no write-back task was queued.
        OperateServiceHelper.execOperate("synctrigger", agentBill.getDataEntityType().getName(), new Object[]{agentBill.getPkValue()}, OperateOption.create());
        return sourceEntryId;
	}
    
    
}
