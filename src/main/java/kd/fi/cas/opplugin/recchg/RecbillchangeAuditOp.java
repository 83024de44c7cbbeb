/*
 * Approves receivable change bills by carrying each change onto the receipt it points to through
 * sourcebillid, in one of two ways. A change marked as a hot bill reverses the receipt with a red
 * bill, copies it into a new receipt overwritten from the change, and sets the old receipt's
 * status to D. Any other change overwrites the receipt's header fields and entry rows in place and
 * then refreshes its cash or bank journals. The begin-transaction step does this work and fills
 * four instance lists, which the end-transaction step uses to register a compensating transaction
 * and to release and reclaim sales orders and contracts, and which the after-transaction step uses
 * to write back cancellation, create vouchers for red bills and rerun settlement.
 */
package kd.fi.cas.opplugin.recchg;

import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.RecBillHepler;
import kd.fi.cas.business.helper.RecBillOverAmountHelper;
import kd.fi.cas.business.opservice.helper.RecSaleServiceHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.HotAccountEnum;
import kd.fi.cas.helper.CasBankJournalHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CodeRuleHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.OrgFinishinitValidator;

/**
 * The four lists are filled in beginOperationTransaction and read only by the later callbacks, so
 * they hold state for one operation run on this plugin instance.
 */
public class RecbillchangeAuditOp extends AbstractOperationServicePlugIn {

	private static final Log logger = LogFactory.getLog(RecbillchangeAuditOp.class);
	/**
	 * Snapshot of each receipt before any edit, one per change bill, hot ones included;
	 * endOperationTransaction uses it to release sales orders and contracts.
	 */
	private List<DynamicObject> oldRecBilList = new ArrayList<DynamicObject>(10);
	/**
	 * Receipts changed in place on the non-hot path only; they are reloaded by id after the save
	 * to reclaim sales orders and contracts with the new values.
	 */
	private List<DynamicObject> recBilList = new ArrayList<DynamicObject>(10);
	/**
	 * Pairs of [source receipt, red reversal receipt] from the hot path; the second slot stays
	 * null when no reversal was produced, and the after step then runs only the cancel write-back
	 * for that pair.
	 */
	private List<DynamicObject[]> cancelBillPairs = new ArrayList<DynamicObject[]>(10);
	/**
	 * Pairs of [source receipt, red reversal receipt] whose receiving type is partly receivable;
	 * they are settled against each other after the transaction.
	 */
	private List<DynamicObject[]> settleBillPairs = new ArrayList<DynamicObject[]>(10);
	
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("sourcebillid");
        fieldKeys.add("sourcebilltype");
        fieldKeys.add("hotaccount");
        fieldKeys.add("bankcheckentity.ebankcheckflag");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new OrgFinishinitValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        for (DynamicObject data : e.getDataEntities()) {
            // Reloads the full change bill and its receipt, because the data entity carries only
            // the prepared fields.
            DynamicObject recChgBill = BusinessDataServiceHelper.loadSingle(data.getPkValue(),"cas_recbill_change");
            DynamicObject firstBill = BusinessDataServiceHelper.loadSingle(recChgBill.get("sourcebillid"),"cas_recbill");
					// Deep copy taken before either path edits firstBill, so the pre-change values
					// survive for the release of sales orders and contracts.
					DynamicObject oldRecBill = (DynamicObject) OrmUtils.clone(firstBill, firstBill.getDataEntityType(), true, false);
					oldRecBilList.add(oldRecBill);
            // Only a hotaccount equal to the HOTBILL value takes the reverse-and-copy path; any
            // other value is changed in place and queued in recBilList.
            if (HotAccountEnum.HOTBILL.getValue().equals(recChgBill.getString("hotaccount"))) {
                recBillHotChange(recChgBill, firstBill);
            } else {
					recBillChange(recChgBill, firstBill);
					recBilList.add(firstBill);
				}
        }
    }

    @Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		logger.info("RecbillchangeAuditOp afterExecuteOperationTransaction start");
		// Each cancelled source receipt gets the CANCELRECEIVE write-back check, whether or not a
		// red bill was created for it.
		for (DynamicObject[] cancelPair : cancelBillPairs) {
			DynamicObject cancelRecBill = cancelPair[0];
			DynamicObject newDelRecBill = cancelPair[1];
			if (cancelRecBill != null) {
				RecBillOverAmountHelper.getWriteBackVad(cancelRecBill, WriteBackOperateEnum.CANCELRECEIVE, false);

				boolean isVoucher = cancelRecBill.getBoolean("isvoucher");
				// When the source receipt already had a voucher, the red bill gets one through the
				// hotbillgeneratevoucher operation; a null or failed result is only logged, so the
				// approval is not undone.
				if (isVoucher && newDelRecBill != null) {
					OperationResult operate = OperateServiceHelper.execOperateWithoutThrow(
							"hotbillgeneratevoucher", "cas_recbill", new Object[] { newDelRecBill.getPkValue() },
							OperateOption.create());
					if (operate == null || !operate.isSuccess()) {
						logger.info("[收款业务变更]源单已生成凭证，调用红冲单生成凭证操作失败，原因：{}",
								operate == null ? "操作结果为null" : operate.getMessage());
					}
				}
			}
		}

		for (DynamicObject[] settlePair : settleBillPairs) {
			DynamicObject blueRecBill = settlePair[0];
			DynamicObject redRecBill = settlePair[1];
			if (blueRecBill != null && redRecBill != null) {
				// Reloads the blue receipt so settlement sees its saved state rather than the
				// object held in the pair.
				blueRecBill = BusinessDataServiceHelper.loadSingle(blueRecBill.getPkValue(), "cas_recbill");
				logger.info("RecClaimToAccountOp autoSettle blueRecBill:" + blueRecBill.getPkValue());
				// The ar settlement service gets the blue receipt as the first array and the red
				// one as the second; any exception is logged and the loop goes on with the next
				// pair.
				try {
					// 部分确收时对源单和红冲单重新自动核销
					Object result = DispatchServiceHelper.invokeBizService("fi", "ar", "recself", "autoSettle",
							new Object[]{new DynamicObject[]{blueRecBill},new DynamicObject[]{redRecBill}});
					String message = SerializationUtils.toJsonString(result);
					logger.info("RecClaimToAccountOp autoSettle result:" + message);
				} catch (Exception exc) {
					logger.error("RecClaimToAccountOp autoSettle error:", exc);
				}
			}
		}
	}

	/**
     * 收款单涉及热点业务处理：红冲源单，复制源单并按变更单覆盖后保存。
     */
	private void recBillHotChange(DynamicObject recChgBill, DynamicObject firstBill) {
		if (firstBill == null) {
			return;
		}
		// 收款类型
		DynamicObject recType = firstBill.getDynamicObject("receivingtype");
		// The copy is what becomes the new receipt; this clone differs from the snapshot clone in
		// beginOperationTransaction only in its last flag.
		DynamicObject copyRecBill = (DynamicObject) OrmUtils.clone(firstBill, firstBill.getDataEntityType(), true, true);
		// 生成新单据编码
		String generateNumber = CodeRuleHelper.generateNumber("cas_recbill", copyRecBill, null, null);
		// With no number from the coding rule, the copy is numbered with the current time as a
		// 14-digit year-to-second string.
		if (StringUtils.isEmpty(generateNumber)) {
			generateNumber = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		}
		copyRecBill.set("billno", generateNumber);
		// The pair is queued before reversing, so the source receipt still gets the cancel
		// write-back even when dealReverse returns null and this method stops early.
		DynamicObject[] cancelPair = new DynamicObject[]{firstBill, null};
		cancelBillPairs.add(cancelPair);
		// 红冲源单
		DynamicObject reverseRecBill = RecBillHepler.dealReverse(firstBill, recChgBill.getDate("bizdate"));
		if (reverseRecBill == null) {
			return;
		}
		String entity = firstBill.getDataEntityType().getName();
		Long pk = (Long) firstBill.getPkValue();
		String sourceBillType = firstBill.getString("sourcebilltype");
		// Upstream bills of the source receipt come from BOTP tracking; only the ids under the
		// source's own sourcebilltype are linked, first to the red bill and, at the end, to the
		// new copy.
		Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills(entity, new Long[]{pk});
		if (CasHelper.isNotEmpty(sourceBillType) && CasHelper.isNotEmpty(sourceBills) && sourceBills.size() > 0) {
			HashSet<Long> sourceBillIds = sourceBills.get(sourceBillType);
			CasBotpHelper.saveRelation(sourceBillType, sourceBillIds, "cas_recbill",
					reverseRecBill.getLong("id"));
		}

		cancelPair[1] = reverseRecBill;
		// 记录部分确收
		if (recType != null && recType.getBoolean("ispartreceivable")) {
			settleBillPairs.add(new DynamicObject[]{firstBill, reverseRecBill});
		}
		// 来源不是认领通知单时，复制单的来源改为红冲单
		boolean isNotice =  "cas_claimcenterbill".equals(copyRecBill.getString("sourcebilltype"));
		if (!isNotice) {
			copyRecBill.set("sourcebilltype", "cas_recbill");
			copyRecBill.set("sourcebillid",String.valueOf(reverseRecBill.getPkValue()));
		}
		// The hotedrecv fields link the copy back to the source receipt, and isvoucher is reset so
		// the copy starts without a voucher.
		copyRecBill.set("hotedrecvnum", firstBill.getString("billno"));
		copyRecBill.set("hotedrecvid", firstBill.getLong("id"));
		copyRecBill.set("isvoucher", false);
		// 按变更单覆盖复制单并保存
		dealRecBillHot(recChgBill, copyRecBill);
		// 更新源单单据状态
		firstBill.set("billstatus", "D");
		SaveServiceHelper.save(new DynamicObject[]{firstBill});
		// 为新单据保存与来源单的关联关系
		if (CasHelper.isNotEmpty(sourceBillType) && CasHelper.isNotEmpty(sourceBills) && sourceBills.size() > 0) {
			HashSet<Long> sourceBillIds = sourceBills.get(sourceBillType);
			CasBotpHelper.saveRelation(sourceBillType, sourceBillIds, "cas_recbill", copyRecBill.getLong("id"));
		}
	}

	/**
	 * 收款单变更后替换源单。有源单只需要替换掉源单相应的字段。
	 */
	private void recBillChange(DynamicObject recChgBill, DynamicObject firstBill) {
		// bbillstatus on the change bill is the status the receipt takes; journals are refreshed
		// only after dealRecBill has saved the receipt.
		dealRecBill(recChgBill, firstBill, recChgBill.getString("bbillstatus"), Boolean.FALSE);
		updateJournal(firstBill);
	}

	/**
	 * 按变更单替换源单相应的字段和单据体。
	 * 
	 * @param recChgBill 收款单变更
	 * @param firstBill 源单
	 * @param billStatus 单据状态
	 * @param isHot 单据是否是热点账
	 */
	private void dealRecBill(DynamicObject recChgBill, DynamicObject firstBill, String billStatus, Boolean isHot) {
		// Field lists for both entities come from cached metadata; only header fields whose key
		// exists on the receipt as well are copied.
		MainEntityType transEntityType = EntityMetadataCache.getDataEntityType("cas_recbill_change");
		List<FilterField> transFields = new EntityTypeUtil().getFilterFields(transEntityType);
		MainEntityType recEntityType = EntityMetadataCache.getDataEntityType("cas_recbill");
		List<FilterField> recFields = new EntityTypeUtil().getFilterFields(recEntityType);
		Set<String> fieldSet = new HashSet<String>(recFields.size());
		for (FilterField field : recFields) {
			fieldSet.add(field.getSrcFieldKey());
		}
		Set<String> hasSetValue = new HashSet<String>(transFields.size());
		String itemPayer = "";
		for (FilterField transField : transFields) {
			// Entry fields are skipped here and handled row by row below.
			if (transField.getFullFieldName().startsWith("entry") || transField.getFullFieldName().startsWith("infoentry")) {
				continue;
			}
			String fieldName = transField.getSrcFieldKey();
			IDataEntityProperty fieldProp = transField.getSrcFieldProp();
			// 过滤移除属性、重复赋值属性、日期时间类及创建人/修改人属性，但bizdate和exratedate除外
			if (!removeFields().contains(fieldName) && !hasSetValue.contains(fieldName)
					&& !(fieldProp instanceof DateProp || fieldProp instanceof TimeProp || fieldProp instanceof DateTimeProp || fieldProp instanceof ModifyDateProp
					|| fieldProp instanceof CreateDateProp || fieldProp instanceof CreaterProp || fieldProp instanceof ModifierProp)
					|| "bizdate".equals(fieldName) || fieldName.equals("exratedate")) {
				// Because || binds looser than &&, bizdate and exratedate get here even if they
				// are in removeFields or already set; every other field must be outside
				// removeFields, not yet copied and not a date, time, creator or modifier property.
				// biztype is never copied.
				if (fieldSet.contains(fieldName) && !"biztype".equals(fieldName)) {
					if (firstBill.containsProperty(fieldName) && recChgBill.containsProperty(fieldName)) {
						firstBill.set(fieldName, recChgBill.get(fieldName));
						hasSetValue.add(fieldName);
					}
				}
				// 替换收款单中的付款单位字段后，重新赋值到原单的付款单位（非基础资料）中
				if ("payer".equals(fieldName)) {
					// Takes payer from the receipt after the copy above; itempayer is overwritten
					// only when this value is not empty.
					itemPayer = firstBill.getString("payer");
				}
			}
		}
		if (CasHelper.isNotEmpty(itemPayer)) {
			firstBill.set("itempayer", itemPayer);
		}
		// 替换收款单单据体
		DynamicObjectCollection recChgEntrys = recChgBill.getDynamicObjectCollection("entry");
		// 热点数据情况下先清空单据体
		if (isHot) {
			firstBill.set("entry", null);
		}
		//收款单单据体
		DynamicObjectCollection recFirstEntrys = firstBill.getDynamicObjectCollection("entry");
		//收款单变更单据体所有字段
		Set<String> chgFields = EntityPropertyHelper.getEntryPropertys("cas_recbill_change","entry.");
		//收款单单据体所有字段
		Set<String> changeFields = EntityPropertyHelper.getEntryPropertys("cas_recbill","entry.");
		if (isHot) {
			recChgEntrys.forEach(entry -> {
				// 往收款单单据体新增行
				DynamicObject newEntry = recFirstEntrys.addNew();
				for (String chgField : chgFields) {
					if (changeFields.contains(chgField)) {
						newEntry.set(chgField, entry.get(chgField));
					}
				}
			});
		}else {
			// 获取收款单变更分录对应的源单分录ID
			Set<Long> recChgEntryIds = recChgEntrys.stream().map(v -> v.getLong("e_sourcerecbillentryid"))
					.collect(Collectors.toSet());
			// 删除收款单分录
			Iterator<DynamicObject> iterator = recFirstEntrys.iterator();
			// Rows whose id is not the source entry id of any change row are dropped; with receipt
			// rows 11, 12, 13 and change rows pointing at 11 and 13 plus one with no source entry
			// id, row 12 goes, 11 and 13 are overwritten below and the third change row is
			// appended.
			while (iterator.hasNext()){
				DynamicObject nextDt = iterator.next();
				Long recEntryId = nextDt.getLong("id");
				if (!recChgEntryIds.contains(recEntryId)){
					iterator.remove();
				}
			}
		// 修改收款单分录
			for (DynamicObject recFirstEntry : recFirstEntrys) {
				for (DynamicObject recChgEntry : recChgEntrys) {
					Long recChgEntryLong = recChgEntry.getLong("e_sourcerecbillentryid");
					if (Long.compare(recChgEntryLong,recFirstEntry.getLong("id"))==0){
						for (String chgField : chgFields) {
							if (changeFields.contains(chgField)) {
								recFirstEntry.set(chgField, recChgEntry.get(chgField));
							}
						}
					}
				}
			}
		// 新增数据到收款单
			for (DynamicObject recChgEntry : recChgEntrys) {
				Long recChgEntryLong = recChgEntry.getLong("e_sourcerecbillentryid");
				// A change row with no source entry id is new and is appended as a fresh receipt
				// row.
				if (EmptyUtil.isEmpty(recChgEntryLong)){
					DynamicObject newEntry = recFirstEntrys.addNew();
					for (String chgField : chgFields) {
						if (changeFields.contains(chgField)) {
							newEntry.set(chgField, recChgEntry.get(chgField));
						}
					}
				}
			}
		}

		// 保存
		firstBill.set("billstatus", billStatus);
		// hotaccount is set to a single space instead of being copied, since it is in
		// removeFields.
		firstBill.set("hotaccount", " ");
		SaveServiceHelper.save(new DynamicObject[]{firstBill});

		// 更新源单的分录序号
		String updateStr = "UPDATE T_CAS_ReceivingBillEntry SET FSEQ =? WHERE FENTRYID=?";
		// Reloads the same receipt to get the saved entry rows with their ids, appended rows
		// included.
		DynamicObject firstBillNew = BusinessDataServiceHelper.loadSingle(recChgBill.get("sourcebillid"), "cas_recbill");
		DynamicObjectCollection recEntrys = firstBillNew.getDynamicObjectCollection("entry");
		List<Object[]> updateParams = new ArrayList<>(recEntrys.size());
		// Each row's FSEQ becomes its 1-based position in the reloaded collection, so rows left
		// with sequences 1, 3, 4 after a deletion become 1, 2, 3.
		for (int i = 0; i < recEntrys.size(); i++) {
			SqlParameter[] params = new SqlParameter[2];
			params[0] = new SqlParameter(":FSEQ", Types.BIGINT, i + 1);
			params[1] = new SqlParameter(":FENTRYID", Types.BIGINT, recEntrys.get(i).get("id"));
			updateParams.add(params);
		}
		// A direct batch update on the cas route; firstBill in memory keeps its old sequences,
		// which is harmless because endOperationTransaction reloads receipts by id.
		DB.executeBatch(DBRouteConst.cas, updateStr, updateParams);
	}

	/**
	 * 根据变更单覆盖复制生成的收款单的字段、单据体
	 *
	 * @param recChgBill 收款单变更单，新数据
	 * @param firstBill 收款单复制生成的单据
	 */
    private void dealRecBillHot(DynamicObject recChgBill, DynamicObject firstBill) {
        // Copies header fields by the same rules as dealRecBill, but into the freshly cloned
        // receipt.
        MainEntityType transEntityType = EntityMetadataCache.getDataEntityType("cas_recbill_change");
        List<FilterField> transFields = new EntityTypeUtil().getFilterFields(transEntityType);
        MainEntityType recEntityType = EntityMetadataCache.getDataEntityType("cas_recbill");
        List<FilterField> recFields = new EntityTypeUtil().getFilterFields(recEntityType);
        Set<String> fieldSet = new HashSet<String>(recFields.size());
        for (FilterField field : recFields) {
            fieldSet.add(field.getSrcFieldKey());
        }
        Set<String> hasSetValue = new HashSet<String>(transFields.size());
        String itemPayer = "";
        for (FilterField transField : transFields) {
            if (transField.getFullFieldName().startsWith("entry") || transField.getFullFieldName().startsWith("infoentry")) {
                continue;
            }
            String fieldName = transField.getSrcFieldKey();
            IDataEntityProperty fieldProp = transField.getSrcFieldProp();
            // 过滤移除属性、重复赋值属性、日期时间类及创建人/修改人属性，但bizdate和exratedate除外
            if (!removeFields().contains(fieldName) && !hasSetValue.contains(fieldName)
                    && !(fieldProp instanceof DateProp || fieldProp instanceof TimeProp || fieldProp instanceof DateTimeProp || fieldProp instanceof ModifyDateProp
                    || fieldProp instanceof CreateDateProp || fieldProp instanceof CreaterProp || fieldProp instanceof ModifierProp)
                    || "bizdate".equals(fieldName) || fieldName.equals("exratedate")) {
                if (fieldSet.contains(fieldName) && !"biztype".equals(fieldName)) {
                    if (firstBill.containsProperty(fieldName) && recChgBill.containsProperty(fieldName)) {
                        firstBill.set(fieldName, recChgBill.get(fieldName));
                        hasSetValue.add(fieldName);
                    }
                }
                // 替换收款单中的付款单位字段后，重新赋值到原单的付款单位（非基础资料）中
                if ("payer".equals(fieldName)) {
                    itemPayer = firstBill.getString("payer");
                }
            }
        }
        if (CasHelper.isNotEmpty(itemPayer)) {
            firstBill.set("itempayer", itemPayer);
        }
        // 替换收款单单据体
        DynamicObjectCollection recChgEntrys = recChgBill.getDynamicObjectCollection("entry");
        // 先清空单据体
        firstBill.set("entry", null);
        //收款单单据体
        DynamicObjectCollection recFirstEntrys = firstBill.getDynamicObjectCollection("entry");
        //变更单与收款单单据体所有字段
        Set<String> chgFields = EntityPropertyHelper.getEntryPropertys("cas_recbill_change", "entry.");
        Set<String> changeFields = EntityPropertyHelper.getEntryPropertys("cas_recbill", "entry.");
        // Since the entries were cleared just before, every change row becomes a new row; no
        // matching by source entry id takes place.
        recChgEntrys.forEach(entry -> {
            // 往收款单单据体新增行
            DynamicObject newEntry = recFirstEntrys.addNew();
            for (String chgField : chgFields) {
                if (changeFields.contains(chgField)) {
                    newEntry.set(chgField, entry.get(chgField));
                }
            }
        });

        firstBill.set("hotaccount", " ");
        // The copy is saved in status A through the save operation, with the customsign variable
        // set in the operation options.
        firstBill.set("billstatus", "A");
        OperateOption option = OperateOption.create();
        option.setVariableValue("customsign", "cas_recbill_copy");
        OperateServiceHelper.execOperate("save", "cas_recbill", new DynamicObject[]{firstBill}, option);
    }

	/**
	 * 更新日记账回写信息
	 */
	public void updateJournal(DynamicObject bill) {
		// Only receipts in PAY status have their journals refreshed; in any other status this
		// method returns at once.
		if (!BillStatusEnum.PAY.getValue().equals(bill.getString("billstatus"))) {
			return;
		}
		DynamicObject[] journals = null;
		QFilter filters = new QFilter("sourcebilltype", "=", "cas_recbill")
				.and("sourcebillid", "=", bill.getPkValue());
		// The bank journal is used when accountbank is set and the cash journal only when it is
		// not; with neither account set, no journals are loaded and nothing is saved.
		if (bill.getDynamicObject("accountbank") != null) {
			journals = BusinessDataServiceHelper.load("cas_bankjournal",
					String.join(",", EntityPropertyHelper.getEntryPropertys("cas_bankjournal", "")),
					new QFilter[]{filters});
		} else if (bill.getDynamicObject("accountcash") != null) {
			journals = BusinessDataServiceHelper.load("cas_cashjournal",
					"id,settlementtype,settlementnumber,direction,bizdate,bookdate,oppunit,oppacctnumber,oppbank,org,accountbank,"
                            + "entry.e_amount,entry.e_localamount,entry.e_fundflowitem",
					new QFilter[]{filters});
		}
		if (journals == null) {
			return;
		}
		for (DynamicObject journal : journals) {
			journal.set("settlementtype", bill.get("settletype"));
			journal.set("settlementnumber", bill.get("settletnumber"));
			journal.set("bizdate", bill.get("bizdate"));
			//过账日期参数控制
			int cs104 = SystemParameterHelper.getParameterInteger(bill.getDynamicObject("org").getLong("id"), "cs104");
			if (1 == cs104) {
				journal.set("bookdate", bill.get("bizdate"));
			}
			journal.set("oppunit", bill.get("payername"));
			journal.set("oppacctnumber", bill.get("payeracctbanknum"));
			// The opposite bank name prefers the linked bank record's name and falls back to the
			// free-text payerbankname.
			DynamicObject payerBank = bill.getDynamicObject("f7_payerbank");
			if (payerBank != null) {
				journal.set("oppbank", payerBank.getString("name"));
			} else {
				journal.set("oppbank", bill.getString("payerbankname"));
			}
			DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
			DynamicObjectCollection journalEntrys = journal.getDynamicObjectCollection("entry");
			// Journal entry rows are rebuilt one per receipt row: e_actamt goes to e_amount,
			// e_localamt to e_localamount, and the fund flow item is copied.
			journalEntrys.clear();
			for (int i = 0; i < entry.size(); i++) {
				DynamicObject journalEntry = journalEntrys.addNew();
				DynamicObject recentryInfo = entry.get(i);
				journalEntry.set("e_amount", recentryInfo.getBigDecimal("e_actamt"));
				journalEntry.set("e_localamount", recentryInfo.getBigDecimal("e_localamt"));
				journalEntry.set("e_fundflowitem", recentryInfo.getDynamicObject("e_fundflowitem"));
			}
		}
		// The journals are saved first and then passed to updateBillValue.
		SaveServiceHelper.save(journals);
		CasBankJournalHelper.updateBillValue(journals);
	}

	/**
	 * 无需处理的字段.
	 */
	public Set<String> removeFields() {
		// Builds a fresh set on every call and is called once per header field in both copy loops;
		// billstatus and hotaccount are set explicitly by the callers instead of being copied.
		Set<String> sets = new HashSet<String>();
		sets.add("billno");
		sets.add("billstatus");
		sets.add("sourcebillid");
		sets.add("sourcebilltype");
		sets.add("sourcebillnumber");
		sets.add("auditor");
		sets.add("contractnumber");
		sets.add("recamount");
		sets.add("category");
		sets.add("settleremark");
		/** 以下字段属于过程字段，不需要 */
		sets.add("isvoucher");
		sets.add("isorgsdivide");
		sets.add("issupplecontract");
		sets.add("vouchernum");
		sets.add("hotaccount");
		return sets;
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		List<DynamicObject> recBillChangeList = new ArrayList<>(10);
		List<Long> recBillIdList = new ArrayList<>(10);
		Map<Long, String> recBillMap = new HashMap<>(8);
		// The data entities here are change bills; only those with an empty hotaccount are
		// handled, a different test from the HOTBILL comparison in beginOperationTransaction.
		for (DynamicObject recbill : e.getDataEntities()) {
			//热点不走下面的逻辑
			if (EmptyUtil.isEmpty(recbill.getString("hotaccount"))) {
				recBillChangeList.add(recbill);
				recBillIdList.add(recbill.getLong("sourcebillid"));
			}
		}
		// Maps each receipt id to its current billstatus so that each change bill can look up its
		// receipt's status below.
		QFilter qFilter = new QFilter("id", "in", recBillIdList);
		DynamicObjectCollection recbills = QueryServiceHelper.query("cas_recbill", "id,billstatus",
				new QFilter[]{qFilter});
		for (DynamicObject recbill : recbills) {
			recBillMap.put(recbill.getLong("id"), recbill.getString("billstatus"));
		}
		//事务
		ECGlobalSession.begin("ar_recbillchangedaudit", DBRoute.of("cas"), true);
		ECGlobalSession.setAsync(true);
		// 源单状态为PAY时注册收款单变更的补偿事务
		for (DynamicObject recbillChange : recBillChangeList) {
			String billstatus = recBillMap.get(recbillChange.getLong("sourcebillid"));
			if (BillStatusEnum.PAY.getValue().equals(billstatus)) {
				CommonParam param = new CommonParam();
				param.put("recBillIdList", Collections.singletonList(recbillChange.getLong("sourcebillid")));
				param.put("recChangedBillId ", recbillChange.getLong("id"));
				ECGlobalSession.register("fi", "ar", "RecBillChangedEC", param);
			}
		}
		//以变更前的收款单回退销售订单及合同
		RecSaleServiceHelper.convertSaleAndContract(oldRecBilList.toArray(new DynamicObject[0]), false);

		Object [] ids = recBilList.stream().map(bill -> bill.getPkValue()).toArray();
		DynamicObject[] newRecBills = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType("cas_recbill"));
		//以变更后的收款单重新占用销售订单及合同
		RecSaleServiceHelper.convertSaleAndContract(newRecBills, true);
	}

}
