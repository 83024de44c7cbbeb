/*
 * Runs the refund operation started from a receiving bill. For each row ticked in the first data
 * entity's entryentity, it refunds the linked pay bill or agent-pay bill entry and marks the
 * receiving bill as refunded. The receiving bill id and the ticked row indexes come from the
 * operation options "rebillid" and "selected". The summed receivable amount of that bill is the
 * refund amount passed to every refund. Pay bill refunds, relation saves and flag updates run
 * inside the operation transaction; write-back of agent-pay rows to their source bills runs after
 * it, over the same ticked rows.
 */
package kd.fi.cas.opplugin;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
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
import kd.bos.entity.validate.AbstractValidator;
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
import kd.fi.cas.validator.ReceivingBillRefundValidator;

/**
 * @description 收款单退票
 */
public class ReceivingBillRefundOp extends AbstractOperationServicePlugIn {

	private static final Log logger = LogFactory.getLog(ReceivingBillRefundOp.class);
	
	/**
	 * Adds the flag, amount and source-type fields to the properties the framework loads for the
	 * operated entities, so later steps can read them.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> lst = e.getFieldKeys();
		lst.add("sourcebilltype");//源单类型
		lst.add("isrefund");// 是否已退票
		lst.add("isfullrefund");// 是否全部退票
		lst.add("actrecamt");// 实收总金额
		lst.add("e_settledamt");// 内部单据已结算金额
		lst.add("fee");
	}

	/**
	 * 功能描述：对勾选的付款单和代发单执行退票
	 * 
	 * @param e
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		// 获取前端选中行
		List seqList = SerializationUtils.fromJsonString(this.getOption().getVariableValue("selected"), List.class);
		
		
		// 收款单id
		String rebillid = this.getOption().getVariableValue("rebillid");
		
		// Only id, description and the entry receivable amounts are loaded, which is all this
		// method reads from the receiving bill.
		DynamicObject recbill = BusinessDataServiceHelper.loadSingle(rebillid, "cas_recbill", "id,txt_description,entry,entry.e_receivableamt");
		// 描述
		String description = recbill.getString("txt_description");
		// 收款单分录
		DynamicObjectCollection recCol = recbill.getDynamicObjectCollection("entry");
		// 收款单应收金额
		BigDecimal recAmtSum = recCol.stream().map(o -> o.getBigDecimal("e_receivableamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
		// Only the first data entity is processed; its entryentity rows carry billtype, id,
		// entryid and a one-based seq.
		DynamicObject[] dataEntities = e.getDataEntities();
		DynamicObjectCollection dynamicObjectCollection = dataEntities[0].getDynamicObjectCollection("entryentity");
		List<QFilter> filters = new ArrayList<>();
		// 遍历分录数据，对勾选的数据执行逻辑
		for (DynamicObject rowObject : dynamicObjectCollection) {
			// "selected" holds zero-based row indexes while seq is one-based, so seq 3 matches
			// index 2; seq must be an Integer for the cast.
			if (seqList.contains(((Integer) rowObject.get("seq")) - 1)) {
				// 付款单
				if ("cas_paybill".equals(rowObject.getString("billtype"))) {
					// 付款单和收款单关系
					DynamicObject payBill = BusinessDataServiceHelper.loadSingle(rowObject.getLong("id"), rowObject.getString("billtype"));
					// Set before payRefund so the link to the receiving bill is written by the
					// save inside payRefund.
					payBill.set("refundbillid", recbill.getLong("id"));
					// 退票操作
					payRefund(payBill, recAmtSum, description);
					logger.info("退票，付款单信息："+SerializationUtils.toJsonString(payBill));
					// 是否代收代付结算
					if (!CasHelper.isEmpty(payBill.get("applyorg")))
						 if ("cas_paybill".equals(payBill.get("sourcebilltype"))
							&& !CasHelper.isEmpty(payBill.get("sourcebillid"))) {
						// Loaded only when the pay bill has an applyorg and its source is another
						// pay bill with an id; that source bill is refunded with the same amount
						// and description.
						DynamicObject payMent = BusinessDataServiceHelper.loadSingle(payBill.get("sourcebillid"), "cas_paybill");
						
						if (!CasHelper.isEmpty(payMent)){
							// 付款单退票操作
							payRefund(payMent, recAmtSum, description);
						}
					}
					// 生成关联关系
					CasBotpHelper.saveRelation("cas_recbill", Long.valueOf(rebillid), "cas_paybill",
							Long.valueOf(rowObject.getLong("id")));
					// Runs once per ticked row; each call reloads the receiving bill and sets both
					// refund flags to true again.
					saveRecBill(Long.valueOf(rebillid));
					// 回写代收付进度
					OperateOption create = OperateOption.create();
					create.setVariableValue("ishasright", "true");
					// The option variable is set on a fresh OperateOption before the
					// paywritebackap operation runs on the receiving bill.
					OperateServiceHelper.execOperate("paywritebackap", "cas_recbill", new Object[] { Long.parseLong(rebillid) }, create);
				}else if("cas_agentpaybill".equals(rowObject.getString("billtype"))){
					
					// 获取该单下的分录id
				    Long entryId = rowObject.getLong("entryid");
			        // The shared filter list holds only this row's entry id while the bill is
			        // looked up, then is cleared at 128.
			        filters.add(new QFilter("entry.id", "=", entryId));
			        DynamicObject billObject = BusinessDataServiceHelper.loadSingle(rowObject.getString("billtype"), 
			        		"sourcebilltype,entry.sourceentryid,entry.e_issuccess,entry.e_amount,entry.e_isrefund,entry.e_refundamt,entry.e_refunddes,entry.refundbillid,entry.refundtype", filters.toArray(new QFilter[0]));
			        // The first load holds only the listed fields, so the bill is reloaded in full
			        // by its id for the refund; the partial object is still used for logging and
			        // the delegation check.
			        DynamicObject billObject1 = BusinessDataServiceHelper.loadSingle(billObject.getLong("id"), billObject.getDynamicObjectType());
			        // Without clearing, the next agent row would query with both entry-id filters
			        // combined.
			        filters.clear();
			        
			        // 单条分录退票
			        Long sourceEntryId = RefundOpHelper.agentRefund(billObject1, entryId, recAmtSum, description,recbill.getLong("id"), WriteBackOperateEnum.RENOTE.getValue(), false);
					logger.info("退票，代发单信息："+SerializationUtils.toJsonString(billObject));
					
					// For delegated push bills, each source agent-pay bill linked to this one is
					// loaded and the entry matching sourceEntryId is refunded too, with no
					// refundbillid.
					if (AgentPayBillHelper.isDelegPush(billObject)) {
						Set<Long> setLongs = CasBotpHelper.getSrcBillByDestBill(billObject.getLong("id"),
								"cas_agentpaybill", "cas_agentpaybill");
						for (Long id : setLongs) {
							DynamicObject sourceAgentBill = BusinessDataServiceHelper.loadSingle(id,
									billObject.getDynamicObjectType());
							RefundOpHelper.agentRefund(sourceAgentBill, sourceEntryId, recAmtSum, description, null,
									WriteBackOperateEnum.RENOTE.getValue(), false);
						}
					}
					// 生成关联关系
					CasBotpHelper.saveRelation("cas_recbill", Long.valueOf(rebillid), "cas_agentpaybill",
							Long.valueOf(rowObject.getLong("id")));
					saveRecBill(Long.valueOf(rebillid));
				}
			}
			logger.info("退票执行完毕!");
		}
	}
	
	/**
	 * Post-transaction step: for each ticked agent-pay row, queues write-back of the refunded
	 * entry to its source bill, and repeats it for linked source agent bills when the bill is a
	 * delegated push.
	 */
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		// 获取前端选中行
		List seqList = SerializationUtils.fromJsonString(this.getOption().getVariableValue("selected"), List.class);
		DynamicObject[] dataEntities = e.getDataEntities();
		DynamicObjectCollection dynamicObjectCollection = dataEntities[0].getDynamicObjectCollection("entryentity");
		for (DynamicObject rowObject : dynamicObjectCollection) {
			// 如果当前行未勾选，则跳过当前行
			if (!seqList.contains(((Integer) rowObject.get("seq")) - 1)) {
				continue;
			}
			// 代发单回写源单
			if (!"cas_paybill".equals(rowObject.getString("billtype"))
					&& "cas_agentpaybill".equals(rowObject.getString("billtype"))) {
				Long entryId = rowObject.getLong("entryid");
				List<QFilter> filters = Collections.singletonList(new QFilter("entry.id", "=", entryId));
				DynamicObject billObject = BusinessDataServiceHelper.loadSingle(rowObject.getString("billtype"),
						"sourcebilltype,entry.sourceentryid,entry.e_issuccess,entry.e_amount,entry.e_isrefund,entry.e_refundamt,entry.e_refunddes",
						filters.toArray(new QFilter[0]));
				// Returns 0 when the bill has no source type or the entry is not found; that value
				// is then used to pick entries on the source agent bills.
				Long sourceEntryId = agentWriteBack(billObject, entryId);
				
				if (AgentPayBillHelper.isDelegPush(billObject)) {// 如果是异地代付
					Set<Long> setLongs = CasBotpHelper.getSrcBillByDestBill(billObject.getLong("id"),"cas_agentpaybill", "cas_agentpaybill");
					for (Long id : setLongs) {
						DynamicObject sourceAgentBill = BusinessDataServiceHelper.loadSingle(id,
								billObject.getDynamicObjectType());
						agentWriteBack(sourceAgentBill, sourceEntryId);
					}
				}
			}
		}
		// JSONUtils.toString declares IOException; a failure only logs a fallback message and
		// never stops the operation.
		try {
			logger.info("退票，afterExecuteOperationTransaction："+JSONUtils.toString(e));
		} catch (IOException e1) {
			logger.info("退票，afterExecuteOperationTransaction打印失败");
		}

	}
	
	/**
	 * Only logs the rollback arguments.
	 */
	@Override
	public void rollbackOperation(RollbackOperationArgs e) {
		super.rollbackOperation(e);
		try {
			logger.info("退票，rollbackOperation："+JSONUtils.toString(e));
		} catch (IOException e1) {
			logger.info("退票，afterExecuteOperationTransaction打印失败");
		}

	}

	/**
	 * 功能描述：收款单退票更新保存
	 * 
	 * @param rebillid
	 */
	private void saveRecBill(Long rebillid) {
		// 更新：1.是否已退票
		// 2.是否全退
		DynamicObject recbill = BusinessDataServiceHelper.loadSingle(rebillid, "cas_recbill");
		recbill.set("isrefund", true);
		recbill.set("isfullrefund", true);
		// save returns the saved results, which are logged only when not null.
		Object[] save = SaveServiceHelper.save(new DynamicObject[] { recbill });
		logger.info("退票，收款单信息："+SerializationUtils.toJsonString(recbill));
		if (null != save)
			logger.info("退票，收款单信息SaveServiceHelper.save："+SerializationUtils.toJsonString(save));
			
		
	}

	/**
	 * Adds ReceivingBillRefundValidator to the validators the framework runs for this operation.
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
		super.onAddValidators(args);
		List<AbstractValidator> validators = args.getValidators();
		validators.add(new ReceivingBillRefundValidator());
	}

	/**
	 * 功能描述：付款单退票，更新冲减付款单单据状态
	 * 
	 * @param payBill
	 */
	private void payRefund(DynamicObject payBill, BigDecimal refundAmt, String description) {// refundAmt收款单应收金额
		// 更新付款单状态为已退票
		
		payBill.set("billstatus", BillStatusEnum.RENOTE.getValue());
		// 同步更新费用单状态为已退票
		DynamicObject feeBill = RefundOpHelper.resetPayAndFeeStatusForRefund(payBill, BillStatusEnum.RENOTE.getValue());
		// 按应付金额从小到大分摊退票金额，更新退票金额和退票原因
		DynamicObjectCollection entry = payBill.getDynamicObjectCollection("entry");
		// Entries are sorted by payable amount, smallest first. With refundAmt 150 and payables
		// 50, 80 and 100, the entries get 50 and 80, leaving 20, and the 100 entry gets the
		// remaining 20 before the loop stops.
		List<DynamicObject> sortEntry = entry.stream()
				.sorted(Comparator.comparing(dynamicObject -> dynamicObject.getBigDecimal("e_payableamt")))
				.collect(Collectors.toList());
		// Keyed by entry id; entries not reached before the break keep their existing refund
		// amount and description.
		Map<Long, BigDecimal> regundAmtMap = new HashMap<>(sortEntry.size());
		for (DynamicObject d : sortEntry) {
			BigDecimal e_refundamt_i = 	d.getBigDecimal("e_payableamt");
			// When the remaining amount equals an entry's payable amount, that entry takes it all
			// and the next entry gets zero. If the refund exceeds the total payable, every entry
			// is filled and the rest is not assigned.
			if (e_refundamt_i.compareTo(refundAmt) <=0) {
				refundAmt = refundAmt.subtract(e_refundamt_i);
				regundAmtMap.put(d.getLong("id"), e_refundamt_i);
			} else {
				regundAmtMap.put(d.getLong("id"), refundAmt);
				
				break;
			}
		}
		// Writes the allocations in the entry collection's own order, touching only entries that
		// got an amount.
		for (DynamicObject d : entry) {
			BigDecimal e_refundamt_i = regundAmtMap.get(d.getLong("id"));
			if(e_refundamt_i != null) {
				d.set("e_refundamt", e_refundamt_i);
				d.set("e_refunddes", description);
			}
		}
		SaveServiceHelper.save(new DynamicObject[] { payBill });
		
		if (EmptyUtil.isNoEmpty(feeBill)) {
			// The fee bill is saved in a new, separate transaction. Any error marks that
			// transaction for rollback and is rethrown to the caller, so the error also reaches
			// the outer operation.
			try (TXHandle h = TX.requiresNew()) {
				try {
					SaveServiceHelper.save(new DynamicObject[] { feeBill });
				} catch (Throwable ex) {
					h.markRollback();
					throw ex;
				}
			}
			 
		}
		//  执行确认退款
		OperateServiceHelper.execOperate("confirmrefund", "cas_paybill",
				new Object[] { payBill.getPkValue() }, OperateOption.create());

	}

	/**
	 * Queues a real-time RENOTE write-back to the bill's source type for the single entry matching
	 * entryId, then always runs synctrigger on the bill. Returns that entry's source entry id, or
	 * 0 when there is no source type or no match.
	 */
	private Long agentWriteBack(DynamicObject agentBill, Long entryId) {
		Long sourceEntryId = 0L;
		if (CasHelper.isNotEmpty(agentBill.getString("sourcebilltype"))) {
			// 单个分录回写源单
			DynamicObjectCollection entrys = agentBill.getDynamicObjectCollection("entry");
			for (DynamicObject entry : entrys) {
				if (entryId.equals(entry.getLong("id"))) {
					sourceEntryId = entry.getLong("sourceentryid");
					Map<String, Object> param = new HashMap<>();
					// Only this entry's id is passed, so the write-back consumer handles just the
					// refunded entry.
					param.put("entryPks", Collections.singletonList(entryId));// 退票
					WriteBackTaskHelper.addRealtimeTask(agentBill, agentBill.getString("sourcebilltype"),
							WriteBackOperateEnum.RENOTE, AgentWriteBackConsumer.class, param);
					break;
				}
			}
		}
		// 单个单据触发同步
		OperateServiceHelper.execOperate("synctrigger", agentBill.getDataEntityType().getName(),
				new Object[] { agentBill.getPkValue() }, OperateOption.create());
		return sourceEntryId;
	}
}
