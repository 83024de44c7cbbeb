/*
 * Confirms receipt for a batch of receipt bills ("cas_recbill") as one platform operation, spread
 * over the plugin lifecycle callbacks. Before the transaction it takes a mutex per bill; the keys
 * it obtains are kept in succLockSet and released on return or rollback. Inside the transaction it
 * fills the cashier and payee date, links selected drafts, pushes agent bills, splits bills, may
 * generate other payable bills, books journals, sets the status to paid, saves, and queues
 * write-back tasks. At transaction end it registers an async batch write-back and locks or records
 * draft amounts. After the operation it writes back to expense bills, schedules internal receipt
 * bills, runs voucher checks, the op log, synctrigger and auto refund. onAddValidators must fill
 * param before beginOperationTransaction reads it, and batchRecIdList set there is read by the
 * later draft steps.
 */
package kd.fi.cas.opplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.RecBillHepler;
import kd.fi.cas.business.helper.RecBillOverAmountHelper;
import kd.fi.cas.business.helper.VoucherCheckHepler;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.business.opservice.IOpService;
import kd.fi.cas.business.opservice.factory.RecBillFactory;
import kd.fi.cas.business.opservice.helper.RecBillSupDivideHelper;
import kd.fi.cas.business.opservice.helper.RecSaleServiceHelper;
import kd.fi.cas.business.opservice.helper.ReceServiceHelper;
import kd.fi.cas.business.paysche.bean.DraftAmountLockSubInfo;
import kd.fi.cas.business.paysche.bean.DraftLockInfo;
import kd.fi.cas.business.paysche.bean.LockResult;
import kd.fi.cas.business.paysche.serive.DraftLockServiceHelper;
import kd.fi.cas.business.pojo.RecParam;
import kd.fi.cas.business.refund.RefundService;
import kd.fi.cas.business.service.oplog.OpLogFactory;
import kd.fi.cas.business.service.oplog.recoplog.IRecBillOpLog;
import kd.fi.cas.business.writeback.RecWriteBackConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.LogBizStatusEnum;
import kd.fi.cas.enums.LogBizTypeEnum;
import kd.fi.cas.enums.LogOperateTypeEnum;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasBankJournalHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.helper.MultiBaseDataHelper;
import kd.fi.cas.helper.MutexServiceHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.PayBillCrossHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.info.WriteBackTaskInfo;
import kd.fi.cas.params.ParamMap;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;
import kd.fi.cas.validator.recchg.RecBillRecValidator;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class ReceivRecOp extends AbstractOperationServicePlugIn {

	/**
	 * 定义一个单据处理服务接口
	 */
	protected IOpService service = RecBillFactory.getRecService();
	/**
	 * 作为参数传递的容器
	 */
	protected ParamMap param = new ParamMap();
	private static final Log logger = LogFactory.getLog(ReceivRecOp.class);
	/**
	 * Shared with the RecBillRecValidator added in onAddValidators, and used to book journals in
	 * beginOperationTransaction.
	 */
	private JournalServiceAdapter journalServiceAdapter = new JournalServiceAdapter();
	// 成功的锁
	private Set<String>  succLockSet = new HashSet<>();

	/**
	 * Built once per plugin instance, so rollbackOperation calls rollback on the same helper that
	 * endOperationTransaction and lockSelectDraftAmount used.
	 */
	private DraftLockServiceHelper draftLockServiceHelper;

	/**
	 * Receipt bill ids from the "batchselect" option, parsed in beginOperationTransaction. It
	 * stays empty when that option is absent. When a bill's id is in it, the bill's actrecamt
	 * replaces per-draft amounts, and a shared batch string is passed when draft entries are
	 * updated.
	 */
	private List<Long> batchRecIdList = new ArrayList<>(16);

	public ReceivRecOp(){
		draftLockServiceHelper = new DraftLockServiceHelper();
	}
	/**
	 * 准备属性,添加FieldKey
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> lst = e.getFieldKeys();
		// Every field this plugin reads later must be listed so it is loaded with the entities.
		// This includes the draft info entries with transamount, draftbillinfo and draftbilllogid,
		// plus actrecamt, settletype and the descriptions.
		lst.addAll(service.getSelector());
		lst.add("settletype");
		lst.add("billno");
		lst.add("sourcebilltype");
		lst.add("txt_description");
		lst.add("txt_description_tag");
		lst.add("cas_draftinfo");
		lst.add("transamount");
		lst.add("draftbillinfo");
		lst.add("draftbilllogid");
		lst.add("actrecamt");
		lst.add("recbillcurrency");
	}

	/**
	 * 增加其他校验规则
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// Option variables are copied into param before service.prepare runs, so prepare and
		// beginOperationTransaction (which reads draftids, draftbillno and batchselect) see them.
		param.getParams().putAll(operateOption.getVariables());
		service.prepare(e.getDataEntities(), param);
		e.getValidators().add(new RecBillRecValidator(journalServiceAdapter));
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

		DynamicObject[] beforeDataEntities = e.getDataEntities();
		// Each key is "rec" plus the bill id. The same string serves as the lock key and as the
		// lookup back to billno for the error text. Null entities are skipped. If the same id
		// appears twice, toMap throws IllegalStateException before any lock is requested.
		Map<String, String> mapOfIdAndbillno = Arrays.stream(beforeDataEntities).filter(Objects::nonNull)
				.collect(Collectors.toMap(item -> "rec" + item.getString("id"), item -> item.getString("billno")));
		Set<String> idSet = mapOfIdAndbillno.keySet();
		StringJoiner errorMsg = new StringJoiner(";");
		List<String> requestIds = new ArrayList<>();
		List<String> requestFailIds = new ArrayList<>();
		String billType = "reclockcas_recbill";
		try {
			logger.info("billno is:" + SerializationUtils.toJsonString(mapOfIdAndbillno.values()) + " and billType is: " + billType + " and id is:"+ SerializationUtils.toJsonString(idSet));
			List<String> billids = new ArrayList<>(idSet);
			// The result maps each requested key to true when its lock was obtained and false when
			// another holder has it.
			Map<String, Boolean> lockResultMap = MutexServiceHelper.batchRequest(
					billids, "cas_recbill",
					billType);
			Iterator<Map.Entry<String, Boolean>> iterator = lockResultMap.entrySet().iterator();
			while(iterator.hasNext()){
				Map.Entry<String,Boolean> next = iterator.next();
				String key = next.getKey();
				if(next.getValue()){
					requestIds.add(key);
				}else{
					requestFailIds.add(key);
				}
			}
			// Both branches remember the keys that were obtained, so partial success can still be
			// undone. Example: rec1 and rec2 locked, rec3 refused; succLockSet becomes {rec1,
			// rec2}, the message names rec3's billno, and below both locks are released before the
			// exception.
			if(requestFailIds.size() > 0 ){
				succLockSet.addAll(requestIds);
				for (String requestFailId : requestFailIds) {
					String billno = mapOfIdAndbillno.get(requestFailId);
					errorMsg.add(String.format(ResManager.loadKDString("单据“%s”已被锁定，请稍后再试。", "ReceivErrorCode_25", "fi-cas-business", new Object[0]),billno));
				}
			}else {
				succLockSet.addAll(requestIds);
			}
		} catch (Exception e1) {
			// When batchRequest itself throws, nothing was added to succLockSet, and only a
			// generic lock failure message is reported.
			logger.error("to get lock Exception is:", e1);
			errorMsg.add(ResManager.loadKDString("单据加锁失败，请稍后再试。", "ReceivErrorCode_33", "fi-cas-business", new Object[0]));
		}
		// Any collected error releases whatever was locked and stops the operation before the
		// transaction opens.
		if(errorMsg.length() > 0){
			logger.info("is rec eror is:" + errorMsg.toString());
			releaseBizLock();
			throw new KDBizException(errorMsg.toString());
		}
	}

	@Override
	public void initializeOperationResult(OperationResult result) {
		super.initializeOperationResult(result);
		logger.info("initializeOperationResult");
	}

	/**
	 * 单据操作结束后
	 * @param e
	 */
	@Override
	public void onReturnOperation(ReturnOperationArgs e) {
		super.onReturnOperation(e);
		logger.info("onReturnOperation");
		// Nothing to release when no lock was taken, or when releaseBizLock already cleared the
		// set on an earlier error.
		if (CollectionUtils.isEmpty(succLockSet)) {
			logger.info("rec afterExecuteOperationTransaction stringList is null");
			return;
		}
		releaseBizLock();
	}

	/**
	 * Releases all keys in succLockSet under the same entity and lock type used in batchRequest. A
	 * release failure becomes a generic receipt failure. The finally clears the set either way, so
	 * a second call (for example on return after a rollback) does nothing.
	 */
	private void releaseBizLock(){
		if(!succLockSet.isEmpty()){
			try {
				String billType = "reclockcas_recbill";
				List<String> listRelease = new ArrayList<>(succLockSet);
				MutexServiceHelper.batchRelease(listRelease, "cas_recbill", billType);
			} catch (Exception e1) {
				logger.error("rec eror is:", e1);
				throw new KDBizException(ResManager.loadKDString("确认收款失败。", "ReceivErrorCode_32", "fi-cas-business", new Object[0]));
			}finally {
				succLockSet.clear();
			}
		}
	}

	/**
	 * 事务开启后
	 * @param e
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		logger.info("rec beginOperationTransaction");
		super.beginOperationTransaction(e);
		DynamicObject[] infos = e.getDataEntities();
		// Ids of the bills in this operation, used only to check that batch-selected ids belong to
		// it.
		List<Long> pkIds = Arrays.stream(infos).parallel().map((Function<DynamicObject, Long>) d -> d.getLong("id")).collect(Collectors.toList());
		// "draftids" is a JSON array of draft ids chosen from a list. draftIdList stays null when
		// it is absent, and that null steers the draft handling condition in the loop.
		Object draftids = param.get("draftids");
		Object draftBillId = param.get("draftbillno");
		List<Object> draftIdList = null;

		if(draftids != null){
			draftIdList = JSON.parseArray(draftids.toString(), Object.class);
		}

		Object batchselect = param.get("batchselect");

		if (EmptyUtil.isNoEmpty(batchselect)) {
			// The parsed list replaces the field, so the later steps in this same instance see the
			// batch selection.
			batchRecIdList = JSON.parseArray(batchselect.toString(), Long.class);
			if (EmptyUtil.isNoEmpty(batchRecIdList) && EmptyUtil.isNoEmpty(pkIds)) {
				// Every batch-selected id must be one of this operation's bills. Example:
				// batchselect [1,2] with bills [1] throws, and the message combines the batch
				// failure text with the current validation results.
				if (!pkIds.containsAll(batchRecIdList)) {
					String batchStr = ResManager.loadKDString("收款单批量选票收款失败。", "ReceivErrorCode_37", "fi-cas-business", new Object[0]);
					ValidateResultCollection validateResults = getOperationResult().getValidateResult();
					String errorMsg = DraftHelper.getValidateMsg(batchStr, validateResults);
					throw new KDBizException(errorMsg);
				}
			}
		}
		// Distinct org ids, so the per-org parameter cs089 is read once per org rather than once
		// per bill.
		Long orgIds[] = Arrays.stream(infos).map(d -> d.getDynamicObject("org").getLong("id")).distinct().toArray(Long[]::new);
		Map<Long, Boolean> orgAndCS089Map = new HashMap<>(orgIds.length);
		for (Long orgId : orgIds) {
			boolean result = SystemParameterHelper.getParameterBoolean(orgId, "cs089");
			orgAndCS089Map.put(orgId, result);
		}
		Long currentUserId = CasHelper.getCurrentUser();
		// The "selectrecdate" parameter per org, looked up below with the org id as a string.
		Map<String, Object> recdateMap = SystemParameterHelper.getSystemParamsByOrgIds(Arrays.asList(orgIds), "selectrecdate");
		List<WriteBackTaskInfo> taskInfos = new ArrayList<>(e.getDataEntities().length);

		for (DynamicObject info : infos) {

			DynamicObjectCollection draftbillEntrys = info.getDynamicObjectCollection("draftbill");
			// Draft handling runs when draft ids were passed, or when no "draftbillno" option was
			// given and the bill already has draftbill entries. Example: no draftids, no
			// draftbillno, two entries; then draftBillHandle(info, null) only refreshes the draft
			// relations.
			if(draftIdList != null  || (draftBillId == null && draftbillEntrys != null && draftbillEntrys.size() > 0) ){
				draftBillHandle(info,draftIdList);
			}
			info.set("cashier", currentUserId);
			String orgId = info.getDynamicObject("org").getString("id");
			Object value = recdateMap.get(orgId);
			String recdateStr = value == null ? "sysdate" : value.toString();
			Date recDate;
			// Chooses payeedate from the org parameter. "bizdate" gives the business date,
			// "auditdate" gives the audit date, and any other value, including a missing one
			// ("sysdate"), gives the current time.
			switch (recdateStr) {
				case "bizdate":
					recDate = info.getDate("bizdate");
					break;
				case "auditdate":
					recDate = info.getDate("auditdate");
					break;
				default:
					recDate = new Date();
					break;
			}
			info.set("payeedate", recDate);

			// An agent receipt bill is converted into a new receipt bill, which is saved in the
			// current transaction. Its conversion relation is saved in a separate new transaction
			// whose failure is rolled back and logged, not thrown.
			if (info.getBoolean("isagent")) {
				//收款单转收款单
				DynamicObject[] targetRecBills = CasBotpHelper.push(info, "cas_recbill");
				SaveServiceHelper.save(targetRecBills);
				try (TXHandle tx = TX.requiresNew()) {
					try {
						CasBotpHelper.saveRelation(targetRecBills);
					} catch (Exception exception) {
						tx.markRollback();
						logger.info("RecBillRecImpl 代理收款单生成收款单 error" + ExceptionUtils.getStackTrace(exception));
					}
				}
			}
			// 收款确认后分单处理
			try {
				// Splitting errors are logged only, so one bill's split failure does not stop the
				// receipt.
				RecBillSupDivideHelper.recBillRecOpDoDivideOp(info);
			} catch (Exception error) {
				logger.error("ReceivRecOp OrgsDivideOp error : ", error);
			}
			logger.info("===生成其他应付单===");

			long currOrgId = (Long) info.getDynamicObject("org").getPkValue();
			// The map holds every org of these bills, since it was built from the same array;
			// cs089 decides whether other payable bills are generated.
			if (orgAndCS089Map.get(currOrgId)) {
				genOhterApBills(info, currOrgId);
			}
			// Only bills with a source bill type get a write-back task, and the tasks are
			// registered after all bills are saved.
			if (!CasHelper.isEmpty(info.getString("sourcebilltype"))) {
				WriteBackTaskInfo taskInfo = new WriteBackTaskInfo();
				taskInfo.setBillId((Long) info.getPkValue());
				taskInfo.setDataEntity(info.getDataEntityType().getName());
				taskInfo.setSourceEntity(info.getString("sourcebilltype"));
				taskInfos.add(taskInfo);
			}
		}
		// Without the "isHot" option, journals are booked in one batch for bills whose settle type
		// books by business bill and whose actrecamt is non-empty. With it, all bills are booked
		// only if the bill named by "blueBillId" already has a bank or cash journal.
		if (!getOption().containsVariable("isHot")) {
			Set<Long> id = Arrays.stream(infos).filter(s -> {
				boolean book = CasBankJournalHelper.bookByBizBillSettleType(s);
				return book && EmptyUtil.isNoEmpty(s.getBigDecimal("actrecamt"));
			}).map(d -> d.getLong("id")).collect(Collectors.toSet());
			if (EmptyUtil.isNoEmpty(id))
				journalServiceAdapter.bookBatch(id);
		} else{
			String blueBillIdStr=getOption().getVariableValue("blueBillId",null);
			if(EmptyUtil.isNoEmpty(blueBillIdStr)) {
				long blueBillId = Long.parseLong(blueBillIdStr);
				//再次判断是否有流水
				QFilter filter = new QFilter("sourcebilltype", "=", "cas_recbill")
						.and("sourcebillid", "=", blueBillId);
				// Both journal entities are checked, because a journal in either one is enough to
				// book the current bills.
				boolean existBankJournal = QueryServiceHelper.exists("cas_bankjournal",new QFilter[]{filter});
				boolean existCashJournal = QueryServiceHelper.exists("cas_cashjournal",new QFilter[]{filter});
				if(existBankJournal || existCashJournal) {
					journalServiceAdapter.bookBatch(Arrays.stream(infos)
							.map(info -> info.getLong("id"))
							.collect(Collectors.toSet()));
				}
			}
		}

		// Pay bills are generated before billstatus changes, so the helper sees the bills in their
		// pre-confirmation status.
		ReceServiceHelper.genPayBillBatch(infos);

		for (DynamicObject info : infos) {
			// The status is set to paid in memory. The single save below persists it together with
			// cashier, payeedate and any draft entries added by draftBillHandle.
			info.set("billstatus", BillStatusEnum.PAY.getValue());

		}
		SaveServiceHelper.save(infos);

		// Write-back tasks are queued only after the save, for the RECEIVE operation, with
		// RecWriteBackConsumer handling them.
		WriteBackTaskHelper.batchAddRealtimeTaskList(taskInfos, WriteBackOperateEnum.RECEIVE,
				RecWriteBackConsumer.class);
	}

	/**
	 * Runs in its own new transaction, so any failure is rolled back and logged without undoing
	 * the receipt. It pushes "genapbill" at most once per bill, only when the receiving type is
	 * part-receivable and an entry's settlement org differs from the bill's org and matches by
	 * name.
	 */
	private void genOhterApBills(DynamicObject info, Long currOrgId) {
		try (TXHandle tx = TX.requiresNew()) {
			try {
				OperateOption option = OperateOption.create();
				option.setVariableValue("app", "cas");
				DynamicObjectCollection coll = info.getDynamicObjectCollection("entry");
				boolean isPush = false;
				String orgId = info.getString("org.id");
				boolean isPartReceivable = isSettleType(info);
				// Distinct non-empty settlement orgs across all entries; entries without one are
				// ignored.
				Set<DynamicObject> settleOrgs = coll.stream().filter(s -> EmptyUtil.isNoEmpty(s.getDynamicObject("e_settleorg")))
						.map(s -> s.getDynamicObject("e_settleorg"))
						.collect(Collectors.toSet());
				for (DynamicObject settleOrg : settleOrgs) {
					String settleId = settleOrg.getString("id");
					logger.info(String.format("===结算id：%s  组织id:%s===", settleId, orgId));
					if (isPartReceivable
							&& StringUtils.isNotEmpty(orgId)
							&& !orgId.equals(settleId)) {
						String settleName = settleOrg.getString("name");
						// The first settlement org whose name matches for the current org is
						// enough, and the loop stops there.
						if (RecBillHepler.matchByName(currOrgId, settleName) != null) {
							isPush = true;
							break;
						}
					}
				}
				if (isPush) {
					logger.info("===生成其他应付单===");
					OperationResult opResult =
							OperateServiceHelper.execOperateWithoutThrow("genapbill", "cas_recbill"
									, new Long[]{info.getLong("id")}, option);
					// The operation runs without throwing, and its decoded errors are only logged.
					String result = OperateServiceHelper.decodeErrorMsg(opResult);
					logger.info(result);
				}
			} catch (Exception exception) {
				tx.markRollback();
				logger.info("RecBillRecImpl genapbill error" + ExceptionUtils.getStackTrace(exception));
			}
		}
	}

	/**
	 * 确认收款后处理：回写、生成内部收款单、凭证检查、操作日志及自动退款
	 * @param e
	 */
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		String operationKey = e.getOperationKey();
		DynamicObject[] dataEntities = e.getDataEntities();
		// Because && binds tighter than ||, a non-null bill qualifies in three cases: its source
		// type is "er_dailyloanbill", or its source type is "er_repaymentbill", or any entry has
		// core bill type "er_repaymentbill" with a source entry id.
		DynamicObject[] reInfos = Arrays.stream(dataEntities)
				.filter(dy -> !CasHelper.isEmpty(dy)
						&& (!CasHelper.isEmpty(dy.getString("sourcebilltype"))
						&& "er_dailyloanbill".equals(dy.getString("sourcebilltype"))
						|| "er_repaymentbill".equals(dy.getString("sourcebilltype"))
						|| dy.getDynamicObjectCollection("entry").stream().anyMatch(d ->
						("er_repaymentbill".equals(d.getString("e_corebilltype"))
								&& !CasHelper.isEmpty(d.getString("e_sourcebillentryid"))))))
				.toArray(DynamicObject[]::new);
		// Primary keys of the bills' account banks. Bills whose bank is among the ifmAccIds
		// returned next are left out of internal receipt bill generation.
		Set accBankIdSet = Arrays.stream(dataEntities).filter(o -> CasHelper.isNotEmpty(o.getDynamicObject("accountbank")))
				.map(o -> o.getDynamicObject("accountbank").getPkValue()).collect(Collectors.toSet());
		Set ifmAccIds = PayBillCrossHelper.getIfmAccIds(accBankIdSet);
		if (reInfos.length > 0) {
			Map<String, Object> param = new HashMap<>();
			param.put("dataEntities", reInfos);
			param.put("operate", operationKey);
			param.put("billType", "cas_recbill");
			try {
				// Qualifying bills are sent with the operation key to the er service in one call,
				// and a failure there is logged only.
				DispatchServiceHelper.invokeBizService("fi", "er", "ICasBillWriteBackService", "execute", new Object[]{
						param
				});
			}
			catch (Exception ex) {
				logger.error(ex);
			}
		}
		List<DynamicObject> batchCheckBills = new ArrayList<>();
		for (DynamicObject info : e.getDataEntities()) {
			if (ReceServiceHelper.isNeedWriteBack(info)) {
				RecBillOverAmountHelper.getWriteBackVad(info, WriteBackOperateEnum.RECEIVE, false);
			}

			// Only bills whose status is paid (set in beginOperationTransaction) go into the batch
			// voucher check.
			if (BillStatusEnum.PAY.getValue().equals(info.getString("billstatus"))) {
				batchCheckBills.add(info);
			}

			DynamicObject accountBank = info.getDynamicObject("accountbank");
			// The listener runs genIfmRecBill after the surrounding transaction commits, in a
			// fresh transaction. If the transaction does not commit, no internal receipt bill is
			// made. Errors while registering are logged only.
			if (accountBank == null || !ifmAccIds.contains(accountBank.getPkValue())) {
				try(TXHandle tx = TX.required()){
					// 事务提交后在新事务中生成内部收款单
					TX.addCommitListener(new CommitListener() {
						@Override
						public void onCommitted() {
							try (TXHandle tx = TX.requiresNew()) {
								RecBillHepler.genIfmRecBill(info);
							}
						}
					});
				} catch (Exception error) {
					logger.error("ReceivRecOp Push2IfmRecOp error : ", error);
				}
			}

			DynamicObject settleType  = info.getDynamicObject("settletype");
			boolean typeDraft = BaseDataHelper.isSettleTypeDraft(settleType);
			// For draft settle types, each selected receivable draft gets rectype "1" when it has
			// none; existing values are kept. All loaded drafts are saved.
			if(typeDraft){
				// 收款单修改应收票据
				DynamicObjectCollection draftDataColl = info.getDynamicObjectCollection("draftbill");
				List<Long> draftNoList = draftDataColl.stream().map( o -> o.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
				DynamicObject[] recDraftBills = BusinessDataServiceHelper.load("cdm_receivablebill", "rectype,rulename", new QFilter[]{new QFilter("id", "in",draftNoList)});
				for (DynamicObject recDraftBill : recDraftBills) {
					recDraftBill.set("rectype",StringUtils.isEmpty(recDraftBill.getString("rectype"))?"1":recDraftBill.getString("rectype"));
				}
				SaveServiceHelper.save(recDraftBills);
			}
		}

		VoucherCheckHepler.batchDoVoucherCheck(batchCheckBills);
		try {
			//写入日志
			IRecBillOpLog settleOpImp = new OpLogFactory().getRecBillOpLogImpl("recOp");
			settleOpImp.doRecOpLog(dataEntities);
		} catch (Exception error) {
			logger.error("ReceivRecOp IRecBillOpLog error : ", error);
		}
		// Runs "synctrigger" on all bills before the auto refund step.
		OperateServiceHelper.execOperate("synctrigger", "cas_recbill", e.getDataEntities(), OperateOption.create());
		autoRenote(dataEntities);
	}

	/**
	 * 操作事务结束
	 */
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		// 转化销售单与开票合同
		RecSaleServiceHelper.convertSaleAndContract(e.getDataEntities(), true);
		// Bill ids used for the global write-back session and its business info.
		List<Long> recIdList = Arrays.stream(e.getDataEntities()).map(o -> o.getLong("id")).collect(Collectors.toList());
		// Only the string "true", ignoring case, enables locking the selected draft amounts.
		boolean selectDraft = Boolean.parseBoolean(operateOption.getVariables().getOrDefault("selectdraft", "false"));
		// 标识是否从票据调用收款，是则不更新票据的收款明细
		String isfromdraftbill = operateOption.getVariables().get("isfromdraftbill");
		boolean isFromRecCall = false;
		// Only "y" or "Y" marks a call coming from the draft side, which skips updating the
		// drafts' receipt entries at the end.
		if (EmptyUtil.isNoEmpty(isfromdraftbill) && "y".equalsIgnoreCase(isfromdraftbill)) {
			isFromRecCall = true;
		}

		logger.info("begin RecBillListener : " + recIdList);
		RecParam recParams = new RecParam();
		recParams.setIds(recIdList);
		recParams.setOperate("rec");
		// Opens an async global session and registers BatchWriteRecTxService with these ids and
		// operate "rec" against "ar_finarbill". The write-back is carried by this session rather
		// than done inline.
		ECGlobalSession.begin("cas_batchwriteback", DBRoute.of("cas"), true);
		ECGlobalSession.setBusinessType("batchwrite");
		ECGlobalSession.setAsync(true);
		List<String> recIdStrList = recIdList.stream().map(String::valueOf).collect(Collectors.toList());
		ECGlobalSession.setBusinessInfo(recIdStrList);
		ECGlobalSession.register("fi", "cas", "BatchWriteRecTxService", recParams, "ar_finarbill", "");
		// Runs before the loop below because it writes new draftbilllogid values into the draft
		// info entries, which the loop then reads.
		if(selectDraft){
			// 选票收款，锁定票据金额
			lockSelectDraftAmount(e.getDataEntities());
		}
		List<DraftLockInfo> draftLockInfoList = new ArrayList<>(10);
		Map<Long, Set<Long>> recIdAndDraftIdSet = new HashMap<>(8);
		for (DynamicObject recBillData : e.getDataEntities()) {

			DynamicObject settleType  = recBillData.getDynamicObject("settletype");
			String sourcebilltype = recBillData.getString("sourcebilltype");
			boolean isFromcdm = "cdm_drafttradebill".equals(sourcebilltype);
			boolean isFromclaim = "cas_claimcenterbill".equals(sourcebilltype);

			boolean typeDraft = BaseDataHelper.isSettleTypeDraft(settleType);
			boolean checkDraft = BaseDataHelper.isSettleTypeCheck(settleType);
			String txt_description = recBillData.getString("txt_description");
			boolean isAlloc = ResManager.loadKDString("票据池内背书", "ReceivRecOp_1", "fi-cas-opplugin", new Object[0]).equals(txt_description);
			// Bills are skipped when their settle type is neither draft nor check, when they come
			// from "cdm_drafttradebill", or when their description equals the localized in-pool
			// endorsement text.
			if (!typeDraft && !checkDraft || isFromcdm || isAlloc) {
				logger.info("is not draftType or is from cdm"+recBillData.getString("billno"));
			} else {
				DraftLockInfo draftLockInfo = new DraftLockInfo();
				DynamicObjectCollection draftDataColl = recBillData.getDynamicObjectCollection("draftbill");
				DynamicObjectCollection draftInfoEntrys = recBillData.getDynamicObjectCollection("cas_draftinfo");
				List<Long> draftNoList = draftDataColl.stream().map(o -> o.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
				// Recorded even if no lock sub info is added later, so the drafts' receipt entries
				// are still updated below.
				recIdAndDraftIdSet.put(recBillData.getLong("id"), new HashSet<>(draftNoList));
				DynamicObject[] draftBills = BusinessDataServiceHelper.load("cdm_draftbillf7", "amount,availableamount", new QFilter[]{new QFilter("id", "in", draftNoList)});
				// Maps are keyed by draft id, and duplicate ids keep the first value.
				HashMap<Long, BigDecimal> draftIdAvailableAmountMap = Arrays.stream(draftBills).collect(Collectors.toMap(v -> v.getLong("id"), o -> o.getBigDecimal("availableamount"), (o1, o2) -> o1, HashMap::new));
				HashMap<Long, BigDecimal> draftIdTransAmountMap = draftInfoEntrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"), o -> o.getBigDecimal("transamount"), (o1, o2) -> o1, HashMap::new));
				Map<Long, Long> draftIdLogIdMap = draftInfoEntrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"), o -> o.getLong("draftbilllogid"), (o1, o2) -> o1, HashMap::new));

				List<DraftAmountLockSubInfo> draftAmountLockInfos = new ArrayList<>(10);

				String datatypeStr =recBillData.getDataEntityType().getName();
				draftLockInfo.setSourceBillType(datatypeStr);
				draftLockInfo.setBizBillNo(recBillData.getString("billno"));
				draftLockInfo.setSourceBillId(recBillData.getLong("id"));
				draftLockInfo.setOperateType(LogOperateTypeEnum.COMPLETE.getValue());
				draftLockInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());
				long recBillId = recBillData.getLong("id");
				for (Long lockDraftId : draftNoList) {
					DraftAmountLockSubInfo draftAmountLockInfo = new DraftAmountLockSubInfo();
					draftAmountLockInfo.setBillId(lockDraftId);
					// The deal amount is the entry's transamount, else the draft's
					// availableamount, else zero. Example: availableamount 500 with no info entry
					// gives 500; an info entry with transamount 300 gives 300.
					BigDecimal availableAmount = draftIdAvailableAmountMap.get(lockDraftId) == null ? BigDecimal.ZERO : draftIdAvailableAmountMap.get(lockDraftId);
					BigDecimal tansAmount = draftIdTransAmountMap.get(lockDraftId) == null ? availableAmount : draftIdTransAmountMap.get(lockDraftId);
					draftAmountLockInfo.setDealAmount(tansAmount);
					// A missing log id becomes 0. For claim-center bills, a draft whose log id
					// EmptyUtil treats as empty gets no sub info.
					Long draftLogId = draftIdLogIdMap.get(lockDraftId) == null ? 0L : draftIdLogIdMap.get(lockDraftId);
					if (EmptyUtil.isEmpty(draftLogId) && isFromclaim) {
						continue;
					}
					draftAmountLockInfo.setBillLogId(draftLogId);
					draftAmountLockInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());
					draftAmountLockInfo.setOperateType(LogOperateTypeEnum.COMPLETE.getValue());
					draftAmountLockInfos.add(draftAmountLockInfo);
				}
				draftLockInfo.getLockSubInfoList().addAll(draftAmountLockInfos);
				// Only bills with at least one sub info are sent, all together in one call marked
				// complete and endorse.
				if (EmptyUtil.isNoEmpty(draftAmountLockInfos) && draftAmountLockInfos.size() > 0) {
					draftLockInfoList.add(draftLockInfo);
				}
			}
		}
		if (!CollectionUtils.isEmpty(draftLockInfoList)) {
			logger.info("deal billlog start");
			draftLockServiceHelper.releaseOrLockDraft(draftLockInfoList);
			logger.info("deal billlog end");
		}
		if (!isFromRecCall && EmptyUtil.isNoEmpty(recIdAndDraftIdSet) && recIdAndDraftIdSet.size() > 0) {
			Set<DynamicObject> needUpdateDraftSetAll = new HashSet<>(8);
			// One generated batch string per operation. It is passed only for batch-selected
			// bills; the others pass an empty string.
			String batchStr = DBServiceHelper.genStringId();
			for (DynamicObject recBill : e.getDataEntities()) {
				long recBillId = recBill.getLong("id");
				Set<Long> draftBillSet = recIdAndDraftIdSet.get(recBillId);
				if (EmptyUtil.isNoEmpty(draftBillSet) && draftBillSet.size() > 0) {
					String billType = "cdm_receivablebill";
					String draftBatchStr ="";
					boolean isBatchSelect = batchRecIdList.contains(recBillId);
					if (isBatchSelect) {
						draftBatchStr = batchStr;
					}
					// Adds this bill to the receipt entries of its drafts and returns the draft
					// objects that need saving; duplicates across bills collapse in the set.
					Set<DynamicObject> needUpdateDySet = DraftHelper.updateDraftCasEntry(recBill,draftBillSet,billType,"add",draftBatchStr);
					if (EmptyUtil.isNoEmpty(needUpdateDySet)) {
						needUpdateDraftSetAll.addAll(needUpdateDySet);
					}
				}
			}
			if (EmptyUtil.isNoEmpty(needUpdateDraftSetAll)) {
				// Saved in a separate transaction, and a failure is logged without failing the
				// receipt.
				try (TXHandle tx = TX.requiresNew()) {
					SaveServiceHelper.save(needUpdateDraftSetAll.toArray(new DynamicObject[0]));
				} catch (Exception error) {
					logger.error("update bill cas entry has error", error);
				}
			}
		}

	}

	/**
	 * Locks the selected draft amounts as a receive-bill process. The draft list comes from the
	 * cas_draftinfo entries rather than the draftbill field, and the same skip rules as
	 * endOperationTransaction apply.
	 */
	private void lockSelectDraftAmount(DynamicObject[] recBills) {
		logger.info("lockSelectDraftAmount is start");
		// 选票收款
		List<LockResult> resultList = new ArrayList<>(8);
		List<DraftLockInfo> draftLockInfoList = new ArrayList<>(10);
		for (DynamicObject recBillData : recBills) {

			DynamicObject settleType  = recBillData.getDynamicObject("settletype");
			String sourcebilltype = recBillData.getString("sourcebilltype");
			boolean isFromcdm = "cdm_drafttradebill".equals(sourcebilltype);
			boolean typeDraft = BaseDataHelper.isSettleTypeDraft(settleType);
			boolean checkDraft = BaseDataHelper.isSettleTypeCheck(settleType);
			String txt_description = recBillData.getString("txt_description");
			boolean isAlloc = ResManager.loadKDString("票据池内背书", "ReceivRecOp_1", "fi-cas-opplugin", new Object[0]).equals(txt_description);
			if (!typeDraft && !checkDraft || isFromcdm || isAlloc) {
				logger.info("is not draftType or is from cdm"+recBillData.getString("billno"));
			} else {
				DraftLockInfo draftLockInfo = new DraftLockInfo();
				DynamicObjectCollection draftInfoEntrys = recBillData.getDynamicObjectCollection("cas_draftinfo");
				List<Long> draftNoList = draftInfoEntrys.stream().map(o -> o.getDynamicObject("draftbillinfo").getLong("id")).collect(Collectors.toList());
				DynamicObject[] draftBills = BusinessDataServiceHelper.load("cdm_draftbillf7", "amount,availableamount", new QFilter[]{new QFilter("id", "in", draftNoList)});
				HashMap<Long, BigDecimal> draftIdAvailableAmountMap = Arrays.stream(draftBills).collect(Collectors.toMap(v -> v.getLong("id"), o -> o.getBigDecimal("availableamount"), (o1, o2) -> o1, HashMap::new));
				HashMap<Long, BigDecimal> draftIdTranAmountAmountMap = draftInfoEntrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"), o -> o.getBigDecimal("transamount"), (o1, o2) -> o1, HashMap::new));
				Map<Long, Long> draftIdLogIdMap = draftInfoEntrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"), o -> o.getLong("draftbilllogid"), (o1, o2) -> o1, HashMap::new));
				List<DraftAmountLockSubInfo> draftAmountLockInfos = new ArrayList<>(10);
				String datatypeStr =recBillData.getDataEntityType().getName();
				draftLockInfo.setSourceBillType(datatypeStr);
				draftLockInfo.setBizBillNo(recBillData.getString("billno"));
				draftLockInfo.setSourceBillId(recBillData.getLong("id"));
				draftLockInfo.setBillTrade(LogBizTypeEnum.RECEIVEBILL.getValue());
				draftLockInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());

				long recBillId = recBillData.getLong("id");
				for (Long lockDraftId : draftNoList) {
					DraftAmountLockSubInfo draftAmountLockInfo = new DraftAmountLockSubInfo();
					draftAmountLockInfo.setBillId(lockDraftId);
					// The amount is the entry's transamount, else availableamount, else zero. For
					// batch-selected bills it becomes the bill's actrecamt for every draft.
					// Example: actrecamt 800 with two drafts gives 800 for each.
					BigDecimal availableAmount = draftIdAvailableAmountMap.get(lockDraftId) == null ? BigDecimal.ZERO : draftIdAvailableAmountMap.get(lockDraftId);
					availableAmount = draftIdTranAmountAmountMap.get(lockDraftId) == null ? availableAmount : draftIdTranAmountAmountMap.get(lockDraftId);
					if (batchRecIdList.contains(recBillId)) {
						availableAmount = recBillData.getBigDecimal("actrecamt");
					}
					draftAmountLockInfo.setDealAmount(availableAmount);
					Long draftLogId = draftIdLogIdMap.get(lockDraftId) == null ? 0L : draftIdLogIdMap.get(lockDraftId);
					draftAmountLockInfo.setBillLogId(draftLogId);
					draftAmountLockInfo.setBillTrade(LogBizTypeEnum.RECEIVEBILL.getValue());
					draftAmountLockInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
					draftAmountLockInfos.add(draftAmountLockInfo);
				}
				draftLockInfo.getLockSubInfoList().addAll(draftAmountLockInfos);
				if (EmptyUtil.isNoEmpty(draftAmountLockInfos) && draftAmountLockInfos.size() > 0) {
					draftLockInfoList.add(draftLockInfo);
				}
			}
		}
		if (!CollectionUtils.isEmpty(draftLockInfoList)) {
			logger.info("lockSelectDraftAmount billlog start");
			// The results carry the log ids created by the lock. When any exist, they are copied
			// into every bill's entries and the bills are updated in place.
			resultList = draftLockServiceHelper.releaseOrLockDraft(draftLockInfoList);
			logger.info("lockSelectDraftAmount billlog end");
			if (EmptyUtil.isNoEmpty(resultList)) {
				for (DynamicObject data : recBills) {
					updateEntryLogIds(resultList, data);
				}
				SaveServiceHelper.update(recBills);
			}
		}
		logger.info("lockSelectDraftAmount is end");
	}

	/**
	 * Indexes results by source bill id, dropping results without one; two results for the same
	 * bill make toMap throw. A draft entry's draftbilllogid is overwritten, as a string, only when
	 * this bill's result succeeded and holds a log id for that draft.
	 */
	private void updateEntryLogIds(List<LockResult> lockResults, DynamicObject data) {
		if (!EmptyUtil.isEmpty(lockResults)) {
			Map<Long , LockResult> recIdAndDyMap = lockResults.stream().filter(o -> EmptyUtil.isNoEmpty(o.getSourceBillId())).collect(Collectors.toMap(LockResult::getSourceBillId, x -> x));
			if (EmptyUtil.isNoEmpty(recIdAndDyMap)) {
				long recBillId = data.getLong("id");
				DynamicObjectCollection entrys = data.getDynamicObjectCollection("cas_draftinfo");
				for (DynamicObject entry : entrys) {
					Long draftBillId = entry.getDynamicObject("draftbillinfo").getLong("id");
					LockResult lockResult = recIdAndDyMap.get(recBillId);
					if (EmptyUtil.isNoEmpty(lockResult)) {
						Map<Long, Long> billIdLogIdMap = lockResult.getBillIdLogIdMap();
						boolean success = lockResult.isSuccess();
						Long billLogId = billIdLogIdMap.get(draftBillId);
						if (EmptyUtil.isNoEmpty(billLogId) && success) {
							entry.set("draftbilllogid", String.valueOf(billLogId));
						}
					}
				}
			}
		}
	}


	/**
	 * 回滚操作
	 * @param e
	 */
	@Override
	public void rollbackOperation(RollbackOperationArgs e) {
		// Releases the bill mutexes taken in beforeExecuteOperationTransaction, then rolls back
		// the draft lock helper used in this instance.
		super.rollbackOperation(e);
  	releaseBizLock();
		draftLockServiceHelper.rollback();
	}

     /**
     * 应收票据处理新增从列表勾选
     *
     * @param recBillData 收款单数据
     * @param draftIdList 勾选跳入的应付票据
     */
    private void draftBillHandle(DynamicObject recBillData, List<Object> draftIdList) {

        // 查询出应付票据
        if(draftIdList != null){
            // Loads the drafts picked from the list by id.
            DynamicObject[] draftData = BusinessDataServiceHelper.load(draftIdList.toArray(), MetadataServiceHelper.getDataEntityType("cdm_payandrecdraft_f7"));

            // 给应付票据多选基础赋值
            DynamicObjectCollection draftDataColl = MultiBaseDataHelper.generateMultiPropValue(recBillData, "draftbill", draftData);
            // Replaces the draftbill multi-value field with exactly the picked drafts.
            recBillData.set("draftbill",draftDataColl);
            List<String> draftNoList = getDraftNoList(draftDataColl);

            // With no draft numbers the method returns here, which also skips updating the draft
            // relations.
            if (draftNoList == null || draftNoList.size() == 0) {
                return;
            }
            // 处理应收票据编号
            StringBuilder sb = new StringBuilder();
            draftNoList.forEach(o -> sb.append(o).append(";"));
            // Joins the numbers with ";" and drops the trailing one. Example: ["A","B"] gives
            // "A;B".
            recBillData.set("settletnumber",sb.substring(0,sb.length()-1));

            if (draftData.length == 0) {
                return;
            }

            // 从列表勾选的数据直接购进应收票据明细赋值
            DynamicObjectCollection draftInfoEntries = recBillData.getDynamicObjectCollection("cas_draftinfo");
            // Draft ids already in the info entries, so a draft is never added twice.
            Set<Object> draftIdSet = draftInfoEntries.stream().map(draft -> draft.getDynamicObject("draftbillinfo").getPkValue()).collect(Collectors.toSet());
            // 判断当前收款单应收票据明细, 跳过已经加入的应收票据
            for (DynamicObject draftDatum : draftData) {
                if (!draftIdSet.contains(draftDatum.getPkValue())) {
                    DynamicObject cas_draftinfo = draftInfoEntries.addNew();

                      // 增加是否批量选票收款标识
                      if (batchRecIdList.contains(recBillData.getLong("id"))) {
                        // A batch-selected bill records its own actrecamt as the transfer amount;
                        // otherwise the draft's full amount is used.
                        cas_draftinfo.set("transamount", recBillData.getBigDecimal("actrecamt"));
                     } else {
                        cas_draftinfo.set("transamount", draftDatum.getBigDecimal("amount"));
                     }

                    cas_draftinfo.set("recbillcurrency", draftDatum.getDynamicObject("currency"));
                    cas_draftinfo.set("draftbillinfo",draftDatum);
                }
            }
        }
        // 处理收款单应收票据与基础单据应收票据的单据勾稽关系
        updateDraftBillNoRation(recBillData);
    }

    /**
     * 处理收款单应收票据与基础应收票据的单据勾稽关系
     *
     * @param recBillData 收款单据
     */
    private void updateDraftBillNoRation(DynamicObject recBillData) {
        // Distinct draft ids, skipping entries whose base data is null.
        DynamicObjectCollection draftBillColl = recBillData.getDynamicObjectCollection("draftbill");
        List<Long> draftBillNoIds = draftBillColl.stream().filter(coll -> coll.get("fbasedataid") != null).map(coll -> coll.getDynamicObject("fbasedataid").getLong("id")).distinct().collect(Collectors.toList());
        // 收款单来源单据类型为应收票据直接流转则不处理，其他的单据需处理勾稽关系(直接流转生成收款单不增加单据勾稽关系)
        String sourcebilltype = recBillData.getString("sourcebilltype");
        try (TXHandle tx = TX.requiresNew()) {
            // Unless the bill came from a draft trade bill, a receivable bill or a claim center
            // bill, the existing relations between this bill and receivable bills are deleted and
            // rebuilt from the current draft list. This runs in its own new transaction.
            if (draftBillNoIds.size() > 0 && !"cdm_drafttradebill".equals(sourcebilltype) && !"cdm_receivablebill".equals(sourcebilltype) && !"cas_claimcenterbill".equals(sourcebilltype)) {
                CasBotpHelper.deleteRation(DBRouteConst.TMC,"cdm_receivablebill", new Long[0], recBillData.getLong("id"));
                CasBotpHelper.saveRelation(DBRouteConst.TMC, recBillData.getDataEntityType().getName(), recBillData.getLong("id"), "cdm_receivablebill", draftBillNoIds);
            }
        }
    }

    /**
     * 获取应收票据标号
     *
     * @param coll 应收票据列表
     * @return 编码集合
     */
    private List<String> getDraftNoList(DynamicObjectCollection coll) {
        // An empty collection returns an empty list; otherwise each entry yields its draft's
        // draftbillno.
        List<String> draftNoList = new ArrayList<>(coll.size());
        if (coll.size() == 0) {
            return draftNoList;
        }
        draftNoList = coll.stream().map(o -> o.getDynamicObject("fbasedataid").getString("draftbillno")).collect(Collectors.toList());
        return draftNoList;
    }

	/**
	 * Reads ispartreceivable of the bill's receiving type from cache. The bill must have a
	 * receiving type, since its primary key is read directly.
	 */
	private boolean isSettleType(DynamicObject info) {
		DynamicObject receivingtype = info.getDynamicObject("receivingtype");
		receivingtype = BusinessDataServiceHelper.loadSingleFromCache(receivingtype.getPkValue(), "cas_receivingbilltype",
				"ispartreceivable");
		return receivingtype.getBoolean("ispartreceivable");
	}

	/**
	 * 确认收款后自动退款处理
	 *
	 * @param recBills
	 */
	private void autoRenote(DynamicObject[] recBills) {
		// When the "AUTO_RENOTE" option parses as true, the whole auto refund step is skipped.
		OperateOption operateOption = getOption();
		String fromAutoRenote = operateOption.getVariableValue("AUTO_RENOTE", "false");
		logger.info("auto renote from refundService = " + fromAutoRenote);
		if (Boolean.parseBoolean(fromAutoRenote)) {
			return;
		}
		for (DynamicObject recBill : recBills) {
			// Each bill is refunded only when it has a refund detail id, its org enables
			// "detail_auto_refund", and that detail has a non-blank refund source.
			long transDetailId = recBill.getLong("refunddetailid");
			if (EmptyUtil.isEmpty(transDetailId)) {
				logger.info("recBill sure rec autorenote transDetailId is empty");
				continue;
			}
			long orgId = recBill.getDynamicObject("org").getLong("id");
			boolean bankAutoRefund = SystemParameterHelper.getParameterBoolean(orgId, "detail_auto_refund");
            if (!bankAutoRefund) {
				// 不开启银行流水智能退款，不进行自动退款处理
				logger.info("recBill sure rec autorenote bankAutoRefund is closed");
				continue;
            }
			QFilter filter = new QFilter("id", "=", transDetailId);
			DynamicObject transDetail = QueryServiceHelper.queryOne("bei_transdetail_cas", "id,refundsource", filter.toArray());
			if (transDetail == null || EmptyUtil.isBlank(transDetail.getString("refundsource"))) {
				logger.info("recBill sure rec autorenote refundsource is empty");
				continue;
			}
			DynamicObjectCollection entryList = recBill.getDynamicObjectCollection("entry");
			// Entries are split by core bill type, pay bills versus agent pay bills; entries
			// without a core bill number are ignored.
			List<DynamicObject> corePayBillEntryList = entryList.stream().filter(recEntry -> {
				String coreBillType = recEntry.getString("e_corebilltype");
				String coreBillNo = recEntry.getString("e_corebillno");
				return "cas_paybill".equals(coreBillType)
						&& StringUtils.isNotEmpty(coreBillNo);
			}).collect(Collectors.toList());
			List<DynamicObject> coreAgentEntryList = entryList.stream().filter(recEntry -> {
				String coreBillType = recEntry.getString("e_corebilltype");
				String coreBillNo = recEntry.getString("e_corebillno");
				return "cas_agentpaybill".equals(coreBillType)
						&& StringUtils.isNotEmpty(coreBillNo);
			}).collect(Collectors.toList());
			boolean corePayBillEmpty = CollectionUtils.isEmpty(corePayBillEntryList);
			boolean coreAgentEmpty = CollectionUtils.isEmpty(coreAgentEntryList);
			if (corePayBillEmpty && coreAgentEmpty) {
				logger.info("auto renote core billType notfund ");
				continue;
			}
			// 付款单、代理付款单是否符合退款条件
			boolean coreBillRefound = checkCoreBillRefund(corePayBillEntryList, coreAgentEntryList);
            if (!coreBillRefound) {
                continue;
            }
			if (!corePayBillEmpty) {
				// One refund operation per pay bill found by bill number, with no entry ids.
				Set<String> payBillNos = corePayBillEntryList.stream().map(e -> e.getString("e_corebillno")).collect(Collectors.toSet());
				QFilter collBillFilter = new QFilter("billno", "in", payBillNos);
				DynamicObjectCollection payBillList = QueryServiceHelper.query("cas_paybill", "id", collBillFilter.toArray());
				for (DynamicObject payBill : payBillList) {
					doRefundOp(recBill, "cas_paybill", payBill.getLong("id"), transDetailId, null);
				}
			}
			if (!coreAgentEmpty) {
				// Agent entries are grouped by agent bill number, so each agent bill gets one
				// refund operation carrying the ids of its matched entries.
				Map<String, List<DynamicObject>> revEntryCoreAgent = coreAgentEntryList.stream().collect(Collectors.groupingBy(e -> e.getString("e_corebillno")));
				QFilter collBillFilter = new QFilter("billno", "in", revEntryCoreAgent.keySet());
				DynamicObjectCollection agentBills = QueryServiceHelper.query("cas_agentpaybill", "id,billno", collBillFilter.toArray());
				Map<String, Long> billNo2Id = agentBills.stream().collect(Collectors.toMap(a -> a.getString("billno"), a -> a.getLong("id")));
				for (Map.Entry<String, List<DynamicObject>> revEntry : revEntryCoreAgent.entrySet()) {
					Set<Long> agentEntryIds = revEntry.getValue().stream().map(re -> re.getLong("e_corebillentryid")).collect(Collectors.toSet());
					doRefundOp(recBill, "cas_agentpaybill", billNo2Id.get(revEntry.getKey()), transDetailId, agentEntryIds);
				}
			}
		}
	}

	private void doRefundOp(DynamicObject recBill, String billType, long coreBillId,
			long transDetailId, Set<Long> agentEntryIds) {
		// The refund target is passed in option variables; "entryIds" is added as JSON only for a
		// non-empty set.
		OperateOption option = OperateOption.create();
		option.setVariableValue("operateKey", "renote");
		option.setVariableValue("billType", billType);
		option.setVariableValue("billId", String.valueOf(coreBillId));
		if (!CollectionUtils.isEmpty(agentEntryIds)) {
			option.setVariableValue("entryIds", JSONObject.toJSONString(agentEntryIds));
		}
		try {
			logger.info("sure rec start auto renote op ...");
			// The refund detail id is updated only after the refund operation returns. A failure
			// is logged and the next core bill is still processed.
			OperateServiceHelper.execOperate("refund_backstage", "cas_recbill",
					new DynamicObject[]{recBill},
					option);
			logger.info("sure rec start auto renote success");
			RefundService.updateRefundDetailId(billType, coreBillId, transDetailId, agentEntryIds);
		} catch (Exception ex) {
			logger.error("recBill sure rec refund_backstage error", ex);
		}
	}

	/**
	 * Returns false at the first core bill or entry that cannot be refunded, and true when all
	 * pass or both lists are empty.
	 */
	private boolean checkCoreBillRefund(List<DynamicObject> corePayBillEntryList,
			List<DynamicObject> coreAgentEntryList) {
		if (!CollectionUtils.isEmpty(corePayBillEntryList)) {
			// Entries are grouped by pay bill number, so the receivable amounts of one pay bill
			// are summed before comparing.
			Map<String, List<DynamicObject>> entrysByCoreBillNo = corePayBillEntryList.stream().collect(Collectors.groupingBy(e -> e.getString("e_corebillno")));
			QFilter collBillFilter = new QFilter("billno", "in", entrysByCoreBillNo.keySet());
			DynamicObjectCollection payBills = QueryServiceHelper.query("cas_paybill",
                    "id,billno,billstatus,isdiffcur,dpamt,totalremainrefundamt", collBillFilter.toArray());
			Map<String, DynamicObject> payBillMap = payBills.stream().collect(Collectors.toMap(p -> p.getString("billno"), p -> p));
			for (Map.Entry<String, List<DynamicObject>> coreBillEntry : entrysByCoreBillNo.entrySet()) {
				// The pay bill must be in paid status and still have refundable amount left.
				DynamicObject payBill = payBillMap.get(coreBillEntry.getKey());
                // 付款单是否已付款
                // 是否已全部退款
				if (!BillStatusEnum.PAY.getValue().equals(payBill.getString("billstatus"))) {
					return false;
				}
                if (payBill.getBigDecimal("totalremainrefundamt").compareTo(BigDecimal.ZERO) == 0) {
					return false;
				}

				boolean differCurrencyPay = payBill.getBoolean("isdiffcur");
				// Different-currency payments need the summed receivable amount to equal dpamt
				// exactly. Same-currency payments need it not to exceed the remaining refundable
				// amount. Example: entries 100 + 50 = 150 against 120 remaining gives false.
				BigDecimal rceivableAmt = coreBillEntry.getValue().stream()
						.map(c -> c.getBigDecimal("e_receivableamt"))
						.reduce(BigDecimal.ZERO, BigDecimal::add);
                // 异币付款，应收金额与付款金额不一致，不能退款
                if (differCurrencyPay && rceivableAmt.compareTo(payBill.getBigDecimal("dpamt")) != 0) {
                    logger.info("auto renote paybill dpamt not equals rceivableAmt, " + coreBillEntry.getKey());
                    return false;
                }
				// 同币付款，应收金额大于剩余可退款金额，不能退款
				if (!differCurrencyPay && rceivableAmt.compareTo(payBill.getBigDecimal("totalremainrefundamt")) > 0) {
					return false;
				}
			}
		}
		if (!CollectionUtils.isEmpty(coreAgentEntryList)) {
			// Agent entries are checked one by one against their own agent bill entry, queried by
			// entry id.
			Set<Long> entryIds = coreAgentEntryList.stream().map(a -> a.getLong("e_corebillentryid")).collect(Collectors.toSet());
            // 判断代理付款单分录具体是否符合可退款条件
            QFilter collBillFilter = new QFilter("entry.id", "in", entryIds);
			DynamicObjectCollection agentEntryList = QueryServiceHelper.query("cas_agentpaybill",
                    "id,isdiffcur,isencryption,entry.id,entry.e_issuccess,entry.e_refundamt,entry.e_amount,entry.e_encryptamount,entry.e_remainrefundamt", collBillFilter.toArray());
			Map<Long, DynamicObject> agentEntryMap = agentEntryList.stream().collect(Collectors.toMap(a -> a.getLong("entry.id"), a -> a));
			for (DynamicObject revEntry : coreAgentEntryList) {
				String agentBillNo = revEntry.getString("e_corebillno");
				long agentEntryId = revEntry.getLong("e_corebillentryid");
				DynamicObject agentEntry = agentEntryMap.get(revEntry.getLong("e_corebillentryid"));
				// An entry id that the query did not return means no refund.
				if (agentEntry == null) {
                    logger.info("auto renote agentBill entry is notfound: " + agentBillNo + "," + agentEntryId);
                    return false;
                }
                // No refund when nothing is left to refund, the bill is in a different currency,
                // the payment was not successful, or a refund amount is already recorded.
                if (agentEntry.getBigDecimal("entry.e_remainrefundamt").compareTo(BigDecimal.ZERO) == 0) {
                    return false;
                }
                if (agentEntry.getBoolean("isdiffcur")) {
                    return false;
                }
                if (!agentEntry.getBoolean("entry.e_issuccess")) {
                    return false;
                }
                if (agentEntry.getBigDecimal("entry.e_refundamt").compareTo(BigDecimal.ZERO) != 0) {
                    return false;
                }
                BigDecimal agentEntryAmt = agentEntry.getBigDecimal("entry.e_amount");
                // Encrypted agent bills store the amount encoded, so it is decoded before
                // comparing.
                if (agentEntry.getBoolean("isencryption")) {
                    agentEntryAmt = AgentPayBillHelper.decodeAmount(agentEntry.getString("entry.e_encryptamount"));
                }
                // The agent entry amount must equal the receipt entry's receivable amount exactly;
                // any difference blocks the refund.
                if (agentEntryAmt.compareTo(revEntry.getBigDecimal("e_receivableamt")) != 0) {
                    logger.info("auto renote agentBill e_amount not equals erceivableamt: "
                            + agentBillNo + "," + agentEntryId);
                    // 金额不一致，不退款
                    return false;
                }
            }
        }
        return true;
    }

}
