/*
 * Flags cas_paybill bills for scheduling, pushes each flagged bill to psd_schedulebill, and locks,
 * releases or changes locks on the bills' drafts through DraftLockServiceHelper.
 * beforeExecuteOperationTransaction snapshots the stored bills and each org's psd001 value.
 * beginOperationTransaction uses these to set iswaitsche, pre-generate schedule ids onto entries
 * and fill draft info entries. afterExecuteOperationTransaction pushes and saves the schedule
 * bills, then builds lock requests by comparing each bill with its stored snapshot and writes the
 * returned log ids back. rollbackOperation rolls back the lock helper and deletes the schedule
 * bills saved in this run.
 */
package kd.fi.cas.opplugin.payment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.botp.convert.ConvertEngine;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.PayBillHepler;
import kd.fi.cas.business.paysche.bean.DraftAmountLockSubInfo;
import kd.fi.cas.business.paysche.bean.DraftLockInfo;
import kd.fi.cas.business.paysche.bean.LockResult;
import kd.fi.cas.business.paysche.serive.DraftLockServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.LogBizStatusEnum;
import kd.fi.cas.enums.LogBizTypeEnum;
import kd.fi.cas.enums.LogOperateTypeEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.payment.PaymentPayScheduleSource;
import kd.fi.cas.util.DraftBillUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.paymentbill.PaymentPayScheSaveOrSubmitValidator;

import org.apache.commons.lang3.StringUtils;

/**
 * 付款单保存/提交操作：生成付款排程单并处理汇票锁定
 */
public class PaymentPayScheSaveOrSubmitOp extends AbstractOperationServicePlugIn {

    private static Log logger = LogFactory.getLog(PaymentPayScheSaveOrSubmitOp.class);
    /**
     * Source bill types for which beginOperationTransaction neither recomputes iswaitsche nor
     * assigns schedule ids; the downstream-schedule check still applies to them.
     */
    private static Set<String> excBills = Stream.of("fca_transdownbill", "fca_transupbill", "cas_recbill", "cas_betransdetail", "bei_transdetail_cas",
            "bei_intelpay", "bei_transdetail").collect(Collectors.toSet());
    /**
     * Ids of schedule bills saved successfully in endOperationTransaction; rollbackOperation
     * passes them to deletePaySche.
     */
    private List<Object> thisOpScheids = new ArrayList<>();
    private List<Object> lastOpScheids = new ArrayList<>();
    /**
     * Stored copies of the bills being saved, loaded before the transaction step.
     * lockOrReleaseDraft compares their settle type, drafts, amounts and log ids with the edited
     * values.
     */
    private DynamicObject[] dbPayBills = null;
    /**
     * Change-lock requests built by lockOrReleaseDraft for bills whose drafts come from a schedule
     * bill or from a qualifying source bill. All of them go out in one changeDraftLock call.
     */
    private List<DraftLockInfo>  changeLockInfoList = new ArrayList<>();
    /**
     * Release and lock requests for bills where the payment bill itself is the lock source; sent
     * by releaseOrLockDraft only when ispushandsave is empty.
     */
    private List<DraftLockInfo> lockOrReleaseInfoList = new ArrayList<>();
    /**
     * psd001 values per org, filled in beforeExecuteOperationTransaction and looked up by org id
     * string when deciding iswaitsche for new bills.
     */
    private Map<String, Object> orgPsdMap = new HashMap<>();

    /**
     * One helper per plugin object, so rollbackOperation calls rollback on the same instance that
     * endOperationTransaction used for locking.
     */
    private DraftLockServiceHelper  draftLockServiceHelper = new DraftLockServiceHelper();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Fields added here are loaded onto the operation's entities. The later steps read
        // iswaitsche, settletype, sourcebilltype, the entry schedule ids and the cas_draftinfo
        // columns, so removing a key here can leave those values unloaded.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("iswaitsche");
        fieldKeys.add("result");
        fieldKeys.add("draftbill");
        fieldKeys.add("e_datafilterdesc_real_TAG");
        fieldKeys.add("description");
        fieldKeys.add("settletype");
        fieldKeys.add("billno");
        fieldKeys.add("sourcebilltype");
        fieldKeys.add("entry");
        fieldKeys.add(String.join(".", "entry", "e_sourcebillid"));
        fieldKeys.add(String.join(".", "cas_draftinfo", "draftbillinfo"));
        fieldKeys.add(String.join(".", "cas_draftinfo", "transamount"));
        fieldKeys.add(String.join(".", "cas_draftinfo", "draftbilllogid"));
        fieldKeys.add(String.join(".", "entry", "e_scheid"));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        //校验器注册
        e.addValidator(new PaymentPayScheSaveOrSubmitValidator());
    }


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
		DynamicObject[] dynamicObjects = e.getDataEntities();
        List<Object> payBillIds = Stream.of(dynamicObjects).map(o -> o.getPkValue()).collect(Collectors.toList());
        // Loads the stored versions by id. A new bill that is not yet in the database yields no
        // row, so later lookups for it return null and it is treated as having no stored drafts.
        dbPayBills = BusinessDataServiceHelper.load("cas_paybill", "draftbill,settletype,cas_draftinfo," +
                "cas_draftinfo.draftbillinfo,cas_draftinfo.transamount,cas_draftinfo.draftbilllogid", new QFilter[]{new QFilter("id", "in", payBillIds)});
        // 查询各组织的排程系统参数
        Set<Long> orgIds = Stream.of(dynamicObjects).map(d -> d.getDynamicObject("org").getLong("id")).collect(Collectors.toSet());
        // Every bill's org must be set, because getDynamicObject("org") is dereferenced for each
        // entity above. The psd app id is resolved so psd001 can be read for all distinct orgs in
        // one call.
        String psdAppId = AppMetadataCache.getAppInfo("psd").getId();
        orgPsdMap = SystemParameterHelper.getSystemParamsByOrgIds(psdAppId, new ArrayList(orgIds), "psd001");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // When isSchePush holds any value, the flag recompute, schedule-id assignment, downstream
        // check, push and deletion in this plugin are all skipped.
        String isSchePush = getOption().getVariables().get("isSchePush");
        // Its alias is passed to DB.genLongIds when pre-generating schedule ids for entries.
        MainEntityType payScheEntityType = EntityMetadataCache.getDataEntityType("psd_schedulebill");
        for (DynamicObject info : e.getDataEntities()) {
            String sourceBillType = info.getString("sourcebilltype");
            // An ap_payapply source whose bill type number is ap_payapply_BT_manual gets
            // iswaitsche false and continue. That also skips the downstream-schedule check and
            // fillBillDraftInfoEntry for the bill. If the source bill cannot be loaded, the bill
            // falls through to the normal path.
            if ("ap_payapply".equals(sourceBillType)) {
                String sourcebillId = info.getString("sourcebillid");
                DynamicObject[] sourceBills = BusinessDataServiceHelper.load(new Object[]{sourcebillId}, EntityMetadataCache.getDataEntityType(sourceBillType));
                // 关联的是付款申请单并且申请单标识为补录单，不进行排程勾选
                if (sourceBills.length > 0) {
                    DynamicObject sourceBill = sourceBills[0];
                    DynamicObject billType = sourceBill.getDynamicObject("billtype");
                    String number = billType.getString("number");
                    if ("ap_payapply_BT_manual".equals(number)){
                        info.set("iswaitsche", false);
                        continue;
                    }
                }
            }
            // Read before any change below, so the downstream-schedule check uses the flag as it
            // arrived, not a value just set here.
            boolean isWaitSche = info.getBoolean("iswaitsche");
            if (!CasHelper.isEmpty(sourceBillType) && CasHelper.isEmpty(isSchePush) && !excBills.contains(sourceBillType)) {
                // A new bill takes the org's psd001 value, which must be non-empty and Boolean
                // true, combined with PaymentPayScheduleSource.isAddScheduleSource. A bill already
                // stored keeps its current iswaitsche.
                boolean isFromDB = info.getDataEntityState().getFromDatabase();
                boolean resetParam;
                if (!isFromDB) {
                    DynamicObject orgDO = info.getDynamicObject("org");
                    Object sysParm = orgPsdMap.get(orgDO.getString("id"));
                    resetParam = EmptyUtil.isNoEmpty(sysParm) && (Boolean) sysParm && PaymentPayScheduleSource.getInstance().isAddScheduleSource(info);
                } else {
                    resetParam = isWaitSche;
                }
                if (resetParam) {
                    DynamicObject settleType = info.getDynamicObject("settletype");
                    // 授信开立的结算方式单据不需要排程
                    if (!PayBillHepler.isLCSettlement(settleType, SettleMentTypeEnum.CREDITOPEN)){
                        info.set("iswaitsche", true);
                        info.set("billstatus", BillStatusEnum.SAVE.getValue());
                        DynamicObjectCollection entryList = info.getDynamicObjectCollection("entry");
                        long[] currPayScheIdArr = DB.genLongIds(payScheEntityType.getAlias(), entryList.size());
                        for (int i = 0; i < entryList.size(); i++) {
                            DynamicObject entry = entryList.get(i);
                            long scheId = currPayScheIdArr[i];
                            entry.set("e_scheid", scheId);
                        }
                    }
                }
            } 

            if (CasHelper.isEmpty(isSchePush) && isWaitSche){
                // For a bill that arrived flagged, any psd_schedulebill whose entrys.e_payid holds
                // this bill's id stops the whole operation. The first match's bill number goes
                // into the message.
                DynamicObject[] schePsyBills = BusinessDataServiceHelper.load("psd_schedulebill"
                        , "billno,schedulstatus", new QFilter[]{new QFilter("entrys.e_payid", "in", new Object[]{info.getPkValue()})});
                if (EmptyUtil.isNoEmpty(schePsyBills)) {
                    DynamicObject schePayBill = schePsyBills[0];
                    throw new KDBizException(String.format(ResManager.loadKDString("“%1$s”待排程付款单存在下游的付款排程单“%2$s”，不能进行此操作。",
                            "PaymentPayScheSaveOrSubmitOp_3", "fi-cas-opplugin", new Object[0]),info.getString("billno"), schePayBill.getString("billno")));
                }
            }

            // Runs for every bill not continued above, whatever the scheduling outcome.
            fillBillDraftInfoEntry(info);
        }
    }

    /**
     * 提交事务之后操作
     */
    private void endOperationTransaction(AfterOperationArgs e) {
        // Called from afterExecuteOperationTransaction. Schedule bills are pushed per bill first,
        // then draft locks are handled for all entities; any exception here propagates from that
        // step.
        String isSchePush = getOption().getVariables().get("isSchePush");
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("psd_schedulebill");
        // Maps every payment entry id across all entities to its entry, so a pushed schedule entry
        // can find the e_scheid pre-generated for it. Collectors.toMap throws
        // IllegalStateException if two entries share an id.
        Map<Long, DynamicObject> payEntryIdToEntryMap =
                Arrays.stream(e.getDataEntities()).map(o -> o.getDynamicObjectCollection("entry")).flatMap(Collection::stream).collect(Collectors.toMap(o -> o.getLong("id"), Function.identity()));
        for (DynamicObject paymentBill : e.getDataEntities()) {
            // 付款申请生成付款单且是补录类型的，不进行排程下推
            if (isAppApplyBT(paymentBill)){
                continue;
            }
            if (!CasHelper.isEmpty(isSchePush)) {
                continue;
            }
            // Only flagged bills from a schedule-source type are pushed. Each one is pushed alone
            // through ConvertEngine, with a conversion report so failures can be listed.
            if (!paymentBill.getBoolean("iswaitsche")) {
                continue;
            }
            if (!PaymentPayScheduleSource.getInstance().isAddScheduleSource(paymentBill)) {
                continue;
            }
            PushArgs pushArgs = new PushArgs();
            pushArgs.setSourceEntityNumber("cas_paybill");
            pushArgs.setTargetEntityNumber("psd_schedulebill");
            pushArgs.setBuildConvReport(true);
            List<ListSelectedRow> selectedRows = new ArrayList<>();
            selectedRows.add(new ListSelectedRow(paymentBill.getPkValue()));
            pushArgs.setSelectedRows(selectedRows);
            ConvertEngine convertEngine = new ConvertEngine();
            ConvertOperationResult pushResult = convertEngine.push(pushArgs);
            // Builds one message from the localized prefix and the overall message, then appends
            // each failed source report's message after a ';'.
            if (!pushResult.isSuccess()) {
                StringBuilder errMessage = new StringBuilder(ResManager.loadKDString("下推失败", "PaymentPayScheSaveOrSubmitOp_1", "fi-cas-opplugin", new Object[0]));
                errMessage.append(pushResult.getMessage());
                for (SourceBillReport billReport : pushResult.getBillReports()) {
                    if (!billReport.isSuccess()) {
                        String billMessage = billReport.getFailMessage();
                        errMessage.append(';').append(billMessage);
                    }
                }
                throw new KDBizException(errMessage.toString());
            }
            // Target objects are materialized as psd_schedulebill data through
            // BusinessDataReader::loadRefence.
            List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
            for (DynamicObject payScheBill : targetBillObjs) {
                DynamicObjectCollection payScheEntryList = payScheBill.getDynamicObjectCollection("entrys");
                // Each pushed schedule bill must carry exactly one entry, because its id comes
                // from the single payment entry it points to through e_payentryid.
                if (payScheEntryList.size() != 1) {
                    throw new KDBizException(ResManager.loadKDString("付款单下推的排程单分录信息错误，请检查BOTP字段映射配置。",
                            "PaymentPayScheSaveOrSubmitOp_2", "fi-cas-opplugin", new Object[0]));
                }
                DynamicObject firstEntry = payScheEntryList.get(0);
                long payEntryId = firstEntry.getLong("e_payentryid");
                DynamicObject payEntry = payEntryIdToEntryMap.get(payEntryId);
                // The schedule bill's id is replaced with the e_scheid pre-generated for that
                // payment entry. For example, payment entry 501 with e_scheid 9001 yields schedule
                // bill 9001 when saved.
                long scheId = payEntry.getLong("e_scheid");
                // 业务字段存放付款排程id
                payScheBill.set("id", scheId);
            }

            // The catch also receives the KDBizException thrown for a failed save, so every
            // failure is logged and rethrown as a new KDBizException carrying only the message.
            // Ids of bills saved successfully go into thisOpScheids for rollbackOperation.
            try {
                OperationResult opResult = OperateServiceHelper.execOperateWithoutThrow("save", "psd_schedulebill",
                        targetBillObjs.toArray(new DynamicObject[0]), OperateOption.create());
                if (!opResult.isSuccess()) {
                    throw new KDBizException(OperateServiceHelper.decodeErrorMsg(opResult));
                } else {
                    this.thisOpScheids.addAll(opResult.getSuccessPkIds());
                }
            } catch (Exception ex) {
                logger.error(ex);
                throw new KDBizException(ex.getMessage());
            }

        }

        // 设置了 deposit 变量时不处理汇票锁定
        Map<String, String> variables = getOption().getVariables();
        // Only the exact string "true" stops the lock step, and by then the push above has already
        // run.
        if(variables.containsKey("deposit") && Objects.equals(variables.get("deposit"),String.valueOf(Boolean.TRUE))){
            return;
        }

        logger.info("deal billlog start");
        // The lock step covers every entity, including bills that were not pushed.
        List<DynamicObject> payList = Arrays.stream(e.getDataEntities()).map(item -> item).collect(Collectors.toList());
        List<LockResult> lockResults = this.lockOrReleaseDraft(payList);
        if (!EmptyUtil.isEmpty(lockResults)) {
            // Results are keyed by source bill id, and results without one are dropped. Each
            // payment bill is looked up by its own id, so only results whose source is the payment
            // bill itself update its entries.
            Map<Long, LockResult> payIdAndDyMap = lockResults.stream().filter(o->EmptyUtil.isNoEmpty(o.getSourceBillId())).collect(Collectors.toMap(LockResult :: getSourceBillId, x -> x));
            if(EmptyUtil.isNoEmpty(payIdAndDyMap)){
                for (DynamicObject data : e.getDataEntities()) {
                    long payBillId = data.getLong("id");
                    DynamicObjectCollection entrys = data.getDynamicObjectCollection("cas_draftinfo");
                    for (DynamicObject entry : entrys) {
                        // A draft entry's log id is set only when that bill's result succeeded and
                        // its billIdLogIdMap has the draft. For example, a result for bill 10
                        // mapping draft 7 to log 88 sets draftbilllogid "88" on the entry for
                        // draft 7.
                        Long draftBillId = entry.getDynamicObject("draftbillinfo").getLong("id");
                        LockResult lockResult = payIdAndDyMap.get(payBillId);
                        if(EmptyUtil.isNoEmpty(lockResult)){
                            Map<Long, Long> billIdLogIdMap = lockResult.getBillIdLogIdMap();
                            boolean success = lockResult.isSuccess();
                            Long billLogId = billIdLogIdMap.get(draftBillId);
                            if(EmptyUtil.isNoEmpty(billLogId) && success){
                                entry.set("draftbilllogid",String.valueOf(billLogId));
                            }
                        }
                    }
                }
                // Writes all bills in payList, whether or not an entry changed, and only when at
                // least one result had a source bill id.
                SaveServiceHelper.update(payList.toArray(new DynamicObject[0]));
            }
        }
        logger.info("deal billlog end");
    }

    /**
     * Fills cas_draftinfo from the draftbill selection only when the bill has selected drafts and
     * no draft info entries yet, so existing entries are never replaced.
     */
    private void fillBillDraftInfoEntry(DynamicObject data){
        try {
            DynamicObjectCollection entrys = data.getDynamicObjectCollection("cas_draftinfo");
            DynamicObjectCollection newDrafts = data.getDynamicObjectCollection("draftbill");
            if(EmptyUtil.isNoEmpty(newDrafts) && newDrafts.size() > 0 && (EmptyUtil.isEmpty(entrys) || entrys.size() == 0)){
                String sourceBillType = data.getString("sourcebilltype");
                long sourceBillid = data.getLong("sourcebillid");
                // For a cas_payapplybill source, each returned row pairs one draft with its log id
                // on the apply bill. Pairs with an empty id or log id are left out, so the new
                // entry gets no log id for that draft.
                Map<Long,Long> draftIdAndLogOfApplyMap = new HashMap<>(16);
                //针对付款申请单
                if("cas_payapplybill".equals(sourceBillType) && EmptyUtil.isNoEmpty(sourceBillid)){
                    DynamicObjectCollection casApplyBillColl = QueryServiceHelper.query("cas_payapplybill", "id,cas_draftinfo,cas_draftinfo.draftbillinfo,cas_draftinfo.draftbilllogid",
                            new QFilter[]{new QFilter("id", "=", sourceBillid)});
                    if(EmptyUtil.isNoEmpty(casApplyBillColl)){
                        for (DynamicObject cas_draftinfo : casApplyBillColl) {
                            long draftbillInfo = cas_draftinfo.getLong("cas_draftinfo.draftbillinfo");
                            long draftbillLogid = cas_draftinfo.getLong("cas_draftinfo.draftbilllogid");
                            if(EmptyUtil.isNoEmpty(draftbillInfo) && EmptyUtil.isNoEmpty(draftbillLogid)){
                                draftIdAndLogOfApplyMap.put(draftbillInfo,draftbillLogid);
                            }

                        }
                    }
                }
                // One entry per selected draft. The amount is the draft's full amount, the
                // currency is the draft's currency id and srcbillindex is 0. The apply bill's log
                // id is copied when the same draft was found there.
                for (DynamicObject newDraft : newDrafts) {
                    DynamicObject fbasedataid = newDraft.getDynamicObject("fbasedataid");
                    if(EmptyUtil.isNoEmpty(fbasedataid)){
                        DynamicObject cas_draftinfo = entrys.addNew();
                        cas_draftinfo.set("transamount",fbasedataid.getBigDecimal("amount"));
                        cas_draftinfo.set("paybillcurrency",fbasedataid.getDynamicObject("currency").getLong("id"));
                        cas_draftinfo.set("draftbillinfo",fbasedataid);
                        cas_draftinfo.set("srcbillindex",0);
                        if(EmptyUtil.isNoEmpty(draftIdAndLogOfApplyMap) && draftIdAndLogOfApplyMap.size() > 0){
                            Long billLogIdForCasApply = draftIdAndLogOfApplyMap.get(fbasedataid.getLong("id"));
                            if(EmptyUtil.isNoEmpty(billLogIdForCasApply)){
                                cas_draftinfo.set("draftbilllogid",billLogIdForCasApply);
                            }
                        }
                    }
                }
            }
        }  catch (Exception ex) {
            // Any failure is logged and swallowed, so the save goes on with whatever entries were
            // added before the error.
            logger.error("fillBillDraftInfoEntry has error", ex);
        }
    }

    /**
     * 事务执行回滚时，回退排程单
     */
    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        // The lock helper is rolled back first. A failure while deleting the schedule bills is
        // only logged, so the rollback event still completes.
        this.draftLockServiceHelper.rollback();
        try {
            this.deletePaySche(e.getDataEntitys(), thisOpScheids);
        } catch (Exception ex) {
            logger.error(ex);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // endOperationTransaction must run first. If it throws, the exception propagates from here
        // and the deletion after it does not run.
        endOperationTransaction(e);
        this.deletePaySche(e.getDataEntities(), lastOpScheids);
    }

    /**
     * 在独立事务中删除指定的付款排程单
     *
     * @param objs 付款单
     * @param scheids 要删除的排程单id
     */
    private void deletePaySche(DynamicObject[] objs, List<Object> scheids) {
        // Deletion happens only if isSchePush is empty and at least one entity is flagged
        // iswaitsche. One flagged bill is enough for every id in the list to be deleted.
        boolean scheOpFlag = false;
        String isSchePush = getOption().getVariables().get("isSchePush");
        for (DynamicObject dataEntity : objs) {
            if (CasHelper.isEmpty(isSchePush) && dataEntity.getBoolean("iswaitsche")) {
                scheOpFlag = true;
                break;
            }
        }
        if (scheOpFlag) {
            // TX.requiresNew runs the delete in its own transaction, so when called from
            // rollbackOperation the removal is not undone together with the rolled-back operation.
            try (TXHandle ignored = TX.requiresNew()) {
                DeleteServiceHelper.delete("psd_schedulebill", new QFilter[]{
                        new QFilter("id", "in", scheids)});
            }
        }
    }


    /**
     * Builds lock requests per payment bill and sends them in at most two service calls. It
     * returns the combined LockResult list, which is empty when nothing was sent.
     */
    private List<LockResult> lockOrReleaseDraft(List<DynamicObject> payBills){

        logger.info("deal billlog start that");
        List<LockResult> resultList =  new ArrayList<>(8);
        // ispushandsave set to any value selects the branch that takes drafts from the source
        // schedule bill, and it suppresses releaseOrLockDraft.
        String isPushAndSave = this.getOption().getVariables().getOrDefault("ispushandsave", null);
        Boolean isPushByOtherBill = false;
        // Stored bills by primary key, keeping the first on a duplicate key; a new bill has no
        // entry here.
        Map<Object,DynamicObject> dbPayBillMap = Stream.of(dbPayBills).collect(Collectors.toMap(DataEntityBase::getPkValue, row -> row, (left, right) -> left, HashMap::new));

        boolean isPushByScheBill = false;
        //循环付款单，按汇票信息锁定或解锁汇票
        for (DynamicObject payBill:payBills){


            //汇票类型 ，需要判断结算方式是否为票据类
            DynamicObject settleType = payBill.getDynamicObject("settletype");
            boolean isDraftSettleType = BaseDataHelper.isSettleTypeDraft(settleType);
            boolean checkDraft = BaseDataHelper.isSettleTypeCheck(settleType);
            boolean isPromDraft = BaseDataHelper.isSettleTypeProm(settleType);
            String sourcebilltype = payBill.getString("sourcebilltype");
            // 来源为汇票交易单的不处理
            boolean isFromcdm = "cdm_drafttradebill".equals(sourcebilltype);
            // A bill is handled if either its edited or its stored settle type passes any of the
            // three BaseDataHelper draft checks. So a bill switched away from a draft settle type
            // still reaches the release step for its stored drafts. cdm_drafttradebill sources are
            // skipped.
            boolean isDraftTypeView = isDraftSettleType || checkDraft || isPromDraft;
            //将数据库的结算方式原始值和更新后的结算方式值一起作为条件判断
            Object pkValue = payBill.getPkValue();
            DynamicObject dbPayDy = dbPayBillMap.get(pkValue);
            if(null != dbPayDy){
                DynamicObject dbSettleType = dbPayDy.getDynamicObject("settleType");
                boolean isDraftSettleTypeDb = BaseDataHelper.isSettleTypeDraft(dbSettleType);
                boolean checkDraftDb = BaseDataHelper.isSettleTypeCheck(dbSettleType);
                boolean isPromDraftDb = BaseDataHelper.isSettleTypeProm(dbSettleType);
                boolean isDraftTypeDb = isDraftSettleTypeDb || checkDraftDb || isPromDraftDb;
                logger.info("isDraftTypeView is"+isDraftTypeView+",and isDraftTypeDb is:"+isDraftTypeDb);
                isDraftTypeView = isDraftTypeView || isDraftTypeDb;
            }
            if(!isDraftTypeView || isFromcdm){
               logger.info("is not draftType"+ payBill.getString( "billno"));
                continue;
            }

            //判断汇票是否已由排程单锁定
            isPushByScheBill = isPushByScheBill(payBill);
            // 查已经锁定的 汇票，如果没有 就 锁定
            Set<Long> lockedDaftIds = new HashSet<>();

            Map<Long,BigDecimal> lockIdAndAmountMapDb = new HashMap<>(8);
            Map<Long,Long> lockIdAndBillLogIdMapDb = new HashMap<>(8);

            Set<Long> needLockDraftIds = new HashSet<>();
            // Draft ids currently selected on the bill; rows whose fbasedataid is null are
            // ignored.
            DynamicObjectCollection newDrafts = payBill.getDynamicObjectCollection("draftbill");
            newDrafts.stream().filter(row -> row.getDynamicObject("fbasedataid") != null).forEach(row -> {
                needLockDraftIds.add(row.getDynamicObject("fbasedataid").getLong("id"));
            });

            //获取本次汇票金额和id
            HashMap<Long, BigDecimal> draftIdDealAmountMap = new HashMap<>(8);
            HashMap<Long, Long> draftIdLogIdMap = new HashMap<>(8);
            Map<Long, DynamicObject> idAndDraftMap = new HashMap<>(8);
            DynamicObjectCollection draftInfoEntrys = payBill.getDynamicObjectCollection("cas_draftinfo");

            // With cas_draftinfo rows, amounts, log ids and draft objects come from them, and the
            // first row wins for a repeated draft. Without rows, amounts are the drafts' full
            // amounts from cdm_draftbillf7, and log ids and draft objects stay empty. Lock
            // requests then carry log id 0 and trade type ENDORSE.
            if(EmptyUtil.isNoEmpty(draftInfoEntrys)){
                //分录中的汇票金额、logid
                draftIdDealAmountMap = draftInfoEntrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"),
                        row -> row.getBigDecimal("transamount"), (left, right) -> left, HashMap::new));
                draftIdLogIdMap = draftInfoEntrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"),
                        row -> row.getLong("draftbilllogid"), (left, right) -> left, HashMap::new));
                //分录中的汇票单
                idAndDraftMap = (Map<Long, DynamicObject>) draftInfoEntrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"),
                        row -> row.getDynamicObject("draftbillinfo"), (left, right) -> left, HashMap::new));
            }else {
                DynamicObject[] draftArr = BusinessDataServiceHelper.load("cdm_draftbillf7","id,amount", new QFilter[]{new QFilter("id", "in", needLockDraftIds)});
                draftIdDealAmountMap = Arrays.stream(draftArr).collect(Collectors.toMap(v -> v.getLong("id"), v -> v.getBigDecimal("amount"), (left, right) -> left, HashMap::new));
            }


            Map<Long, DynamicObject> idAndDraftMapDb = new HashMap<>(8);
            DraftLockInfo draftLockInfo = new DraftLockInfo();
            // 非下推保存时，对比数据库与当前界面的汇票构造解锁和锁定信息
            if(EmptyUtil.isEmpty(isPushAndSave)){

                //如果已经存在，执行异动， 如果不存在执行锁定
                DynamicObject dbPayBill = dbPayBillMap.get(payBill.getPkValue());
                if (null != dbPayBill){

                    DynamicObjectCollection dbDraftEntry = dbPayBill.getDynamicObjectCollection("draftbill");
                    for(DynamicObject dbDraft: dbDraftEntry){
                        long draftBillId =  dbDraft.getDynamicObject("fbasedataid").getLong("id");
                        lockedDaftIds.add(draftBillId);
                    }
                    DynamicObjectCollection draftInfoEntrysDb = dbPayBill.getDynamicObjectCollection("cas_draftinfo");
                    if (EmptyUtil.isNoEmpty(draftInfoEntrysDb)){
                        for(DynamicObject draftInfoEntryDb :draftInfoEntrysDb){
                            long draftBillId = draftInfoEntryDb.getDynamicObject("draftbillinfo").getLong("id");
                            BigDecimal transAmountDb = draftInfoEntryDb.getBigDecimal("transamount");
                            long billLogId = draftInfoEntryDb.getLong("draftbilllogid");
                            lockIdAndAmountMapDb.put(draftBillId,transAmountDb);
                            lockIdAndBillLogIdMapDb.put(draftBillId,billLogId);
                            idAndDraftMapDb.put(draftBillId,draftInfoEntryDb.getDynamicObject("draftbillinfo"));
                        }

                    }

                    dbDraftEntry.stream().forEach(row -> {
                        lockedDaftIds.add(row.getDynamicObject("fbasedataid").getLong("id"));
                    });
                }
                // 来源为汇票交易单，或来源为付款申请单且汇票都在申请单中时，按来源单据变更锁定
                if(!EmptyUtil.isEmpty(sourcebilltype) && ("cdm_drafttradebill".equals(sourcebilltype)  || ("cas_payapplybill".equals(sourcebilltype) &&
                        (!"cas_payapplybill".equals(sourcebilltype) || PayBillHepler.checkDraftAllInPayApplyBill(payBill,new ArrayList<>(needLockDraftIds)))))){

                    // A qualifying source gets one change-lock request linking the source bill to
                    // this payment bill with every selected draft. A missing amount defaults to
                    // zero and a missing log id to 0. The request is queued only if drafts are
                    // selected, and the bill then skips the release and lock steps.
                    isPushByOtherBill = true;
                    //构造此时的锁定对象，可能需要追加，可能需要 首次锁定。
                    draftLockInfo.setSourceBillId(payBill.getLong("sourcebillid"));
                    draftLockInfo.setSourceBillType(sourcebilltype);
                    draftLockInfo.setTargetBillId(payBill.getLong("id"));
                    draftLockInfo.setTargetBillType(payBill.getDataEntityType().getName());
                    for(Long draftnoId:needLockDraftIds){
                        DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();
                        draftAmountLockSubInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                        BigDecimal dealAmount = draftIdDealAmountMap.get(draftnoId) == null ? BigDecimal.ZERO : draftIdDealAmountMap.get(draftnoId);
                        draftAmountLockSubInfo.setDealAmount(dealAmount);
                        Long billLogId = draftIdLogIdMap.get(draftnoId) == null ? 0l : draftIdLogIdMap.get(draftnoId);
                        draftAmountLockSubInfo.setBillLogId(billLogId);
                        draftAmountLockSubInfo.setBillId(draftnoId);
                        draftLockInfo.getLockSubInfoList().add(draftAmountLockSubInfo);
                    }

                    if(!CollectionUtils.isEmpty(needLockDraftIds)){
                        changeLockInfoList.add(draftLockInfo);
                    }
                    continue;
                }

                // 以付款单为来源构造解锁和锁定信息
                Set<Object> targetDrafts = new HashSet<>();
                // Here the payment bill is the lock source, and one DraftLockInfo collects both
                // release and lock sub-requests.
                draftLockInfo.setSourceBillId(payBill.getLong("id"));
                draftLockInfo.setSourceBillType(payBill.getDataEntityType().getName());
                draftLockInfo.setBizBillNo(payBill.getString("billno"));
                //第一步：解锁数据库中有而当前界面已去掉的汇票
                targetDrafts.addAll(lockedDaftIds);
                targetDrafts.removeAll(needLockDraftIds);
                // The release set is the stored drafts minus the selected ones. For example,
                // stored {1, 2, 3} and selected {2, 4} release 1 and 3, and leave 2 and 4 to the
                // lock step.
                if(!CollectionUtils.isEmpty(targetDrafts)){
                    for(Object targetDraft :targetDrafts){
                        Long releaseDraftId = Long.valueOf(targetDraft.toString());
                        DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();

                        DynamicObject draft = idAndDraftMapDb.get(releaseDraftId);
                        // 针对认领类型的业务解锁汇票的时候进行区分
                        if(EmptyUtil.isNoEmpty(draft) && DraftBillUtils.isPayBill(draft.getString("rptype"))){
                            draftAmountLockSubInfo.setBillTrade(LogBizTypeEnum.RELATEDPAY.getValue());
                        }else {
                            draftAmountLockSubInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());
                        }

                        // 先取当前金额，为空或为零时取数据库汇票分录的金额
                        BigDecimal dealAmount = draftIdDealAmountMap.get(releaseDraftId);
                        // A released draft is usually no longer selected, so it has no current
                        // amount and the stored transamount is used, or zero when none is stored.
                        if (EmptyUtil.isEmpty(dealAmount) || BigDecimal.ZERO.compareTo(dealAmount) == 0){
                            dealAmount =  lockIdAndAmountMapDb.get(releaseDraftId) == null ? BigDecimal.ZERO :lockIdAndAmountMapDb.get(releaseDraftId);
                        }
                        draftAmountLockSubInfo.setDealAmount(dealAmount);

                        Long billLogId = lockIdAndBillLogIdMapDb.get(releaseDraftId) == null ? 0l : lockIdAndBillLogIdMapDb.get(releaseDraftId);
                        draftAmountLockSubInfo.setBillLogId(billLogId);
                        // Release uses the stored log id, 0 when absent, and is marked with the
                        // DELETE operate type.
                        draftAmountLockSubInfo.setOperateType(LogOperateTypeEnum.DELETE.getValue());
                        draftAmountLockSubInfo.setBillId(releaseDraftId);
                        draftLockInfo.getLockSubInfoList().add(draftAmountLockSubInfo);
                    }
                }


                //第二步：锁定当前界面的汇票，金额未变且已有日志的跳过

                targetDrafts.clear();
                targetDrafts.addAll(needLockDraftIds);
                if(!CollectionUtils.isEmpty(targetDrafts)){
                    for(Object targetDraft :targetDrafts){
                        Long lockeDraftId = Long.valueOf(targetDraft.toString());
                        DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();

                        DynamicObject draft = idAndDraftMap.get(lockeDraftId);
                        // 针对认领类型的业务锁定汇票的时候进行区分
                        if(EmptyUtil.isNoEmpty(draft) && DraftBillUtils.isPayBill(draft.getString("rptype"))){
                            draftAmountLockSubInfo.setBillTrade(LogBizTypeEnum.RELATEDPAY.getValue());
                        }else {
                            draftAmountLockSubInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());
                        }
                        draftAmountLockSubInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());

                        //界面的金额
                        BigDecimal dealAmount = draftIdDealAmountMap.get(lockeDraftId) == null ?BigDecimal.ZERO : draftIdDealAmountMap.get(lockeDraftId);
                        //db 汇票金额
                        BigDecimal transAmountDb = lockIdAndAmountMapDb.get(lockeDraftId);
                        boolean isTransAmountEquals = EmptyUtil.isNoEmpty(transAmountDb) && dealAmount.compareTo(transAmountDb) == 0;
                        // db logid
                        Long billLogIdDb = lockIdAndBillLogIdMapDb.get(lockeDraftId);
                        boolean hasBillLogId = EmptyUtil.isNoEmpty(billLogIdDb);
                        // A selected draft is skipped when its current amount equals the stored
                        // transamount and a stored log id exists. For example, draft 2 at 100 both
                        // now and stored, with stored log 55, is skipped. Draft 4, which is not
                        // stored, is locked at its current amount.
                        if(isTransAmountEquals && hasBillLogId){
                            //已经锁定的不用处理
                            continue;
                        }

                        draftAmountLockSubInfo.setDealAmount(dealAmount);



                        // Lock requests carry the current entry's log id rather than the stored
                        // one, 0 when absent.
                        Long billLogId = draftIdLogIdMap.get(lockeDraftId) == null ?  0l : draftIdLogIdMap.get(lockeDraftId);
                        draftAmountLockSubInfo.setBillLogId(billLogId);
                        draftAmountLockSubInfo.setBillId(lockeDraftId);
                        draftLockInfo.getLockSubInfoList().add(draftAmountLockSubInfo);
                    }
                }

                // Queued only when isPushByScheBill found no full set of log records for the bill
                // and at least one release or lock sub-request was built.
                if(!isPushByScheBill && !CollectionUtils.isEmpty(draftLockInfo.getLockSubInfoList())){
                    lockOrReleaseInfoList.add(draftLockInfo);
                }
            }else { //下推保存时，按来源排程单变更锁定

                // Push-and-save handles only bills with selected drafts. Schedule bills are loaded
                // by the entries' e_scheid values, and a bill for which none load is skipped.
                if(!CollectionUtils.isEmpty(needLockDraftIds)){
                    DynamicObjectCollection entrys = payBill.getDynamicObjectCollection("entry");
                    List<Long> payShceIds = entrys.stream().map(v -> v.getLong("e_scheid")).collect(Collectors.toList());
                    //来源排程单
                    DynamicObject[] payShces = BusinessDataServiceHelper.load(payShceIds.toArray(), EntityMetadataCache.getDataEntityType("psd_schedulebill"));
                    if ( EmptyUtil.isEmpty(payShces)){
                        continue;
                    }

                    // A schedule bill flagged ismasterdata with a non-blank batchnum takes
                    // precedence. Its draftno drafts form a change-lock request from that schedule
                    // bill to this payment bill, with amount and log id defaults as above.
                    Optional<DynamicObject> masterdata = Arrays.stream(payShces).filter(d -> d.getBoolean("ismasterdata") && StringUtils.isNoneBlank(d.getString("batchnum"))).findFirst();
                    if(masterdata.isPresent()){
                        DynamicObject masterbill = masterdata.get();
                        DraftLockInfo draftsLockInfo = new DraftLockInfo();
                        DynamicObjectCollection draftnos = masterbill.getDynamicObjectCollection("draftno");
                        List<Long> draftnoIds = draftnos.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                        lockedDaftIds.addAll(draftnoIds);
                        draftsLockInfo.setSourceBillId(masterbill.getLong("id"));
                        draftsLockInfo.setSourceBillType("psd_schedulebill");
                        draftsLockInfo.setTargetBillId(payBill.getLong("id"));
                        draftsLockInfo.setTargetBillType(payBill.getDataEntityType().getName());
                        for(Long draftnoId:draftnoIds){
                            DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();
                            draftAmountLockSubInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                            BigDecimal dealAmount = draftIdDealAmountMap.get(draftnoId) == null ? BigDecimal.ZERO : draftIdDealAmountMap.get(draftnoId);
                            draftAmountLockSubInfo.setDealAmount(dealAmount);
                            Long billLogId = draftIdLogIdMap.get(draftnoId) == null ? 0l : draftIdLogIdMap.get(draftnoId);
                            draftAmountLockSubInfo.setBillLogId(billLogId);
                            draftAmountLockSubInfo.setBillId(draftnoId);
                            draftsLockInfo.getLockSubInfoList().add(draftAmountLockSubInfo);
                        }
                        changeLockInfoList.add(draftsLockInfo);
                        continue;

                    }

                    // Without such a master record, the first loaded schedule bill is used as the
                    // source in the same way.
                    DynamicObject payShce = payShces[0];
                    DraftLockInfo draftsLockInfo = new DraftLockInfo();
                    DynamicObjectCollection draftnos = payShce.getDynamicObjectCollection("draftno");
                    List<Long> draftnoIds = draftnos.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                    lockedDaftIds.addAll(draftnoIds);
                    draftsLockInfo.setSourceBillId(payShce.getLong("id"));
                    draftsLockInfo.setSourceBillType("psd_schedulebill");
                    draftsLockInfo.setTargetBillId(payBill.getLong("id"));
                    draftsLockInfo.setTargetBillType(payBill.getDataEntityType().getName());
                    for(Long draftnoId:draftnoIds){
                        DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();
                        draftAmountLockSubInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                        BigDecimal dealAmount = draftIdDealAmountMap.get(draftnoId) == null ? BigDecimal.ZERO : draftIdDealAmountMap.get(draftnoId);
                        draftAmountLockSubInfo.setDealAmount(dealAmount);
                        Long billLogId = draftIdLogIdMap.get(draftnoId) == null ? 0l : draftIdLogIdMap.get(draftnoId);
                        draftAmountLockSubInfo.setBillLogId(billLogId);
                        draftAmountLockSubInfo.setBillId(draftnoId);
                        draftsLockInfo.getLockSubInfoList().add(draftAmountLockSubInfo);
                    }
                    changeLockInfoList.add(draftsLockInfo);
                }
            }

        }

        //变更锁定
        if(!CollectionUtils.isEmpty(changeLockInfoList)){
            // Change-lock requests from every bill go out in one call, and its results start the
            // returned list.
            resultList= this.draftLockServiceHelper.changeDraftLock(changeLockInfoList);
        }
        //锁定或解锁
        logger.info("deal billlog param: isPushAndSave is:"+isPushAndSave+",isPushByScheBill is:"+isPushByScheBill + "isPushByOtherBill is:"+isPushByOtherBill);


        if(EmptyUtil.isEmpty(isPushAndSave) && !CollectionUtils.isEmpty(lockOrReleaseInfoList)){
            List<LockResult> releaseResults = this.draftLockServiceHelper.releaseOrLockDraft(lockOrReleaseInfoList);
            // The list is copied into a new ArrayList before the release/lock results are appended
            // to it.
            resultList = new ArrayList<>(resultList);
            if(!CollectionUtils.isEmpty(releaseResults)){
                resultList.addAll(releaseResults);
            }
        }
        logger.info("deal billlog end");
        return resultList;

    }

    /**
     * 根据分录的排程单id（scheid）判断汇票日志表是否已有对应记录，有则视为已锁定过
     * @param payBill 付款单
     * @return 是否已由排程单锁定汇票
     */
    private boolean isPushByScheBill(DynamicObject payBill) {
        // Returns true only when some entry has a positive e_scheid, the entry read last has one
        // too, the bill has draft info rows, and cdm_draftbill_log holds a record with deleteflag
        // '0' for that schedule id and every draft. One draft without a record makes the result
        // false.
        boolean isPushByScheBill = false;
        Long scheId = 0l;
        DynamicObjectCollection entrys =  payBill.getDynamicObjectCollection("entry");
        for(DynamicObject entry : entrys){
            // scheId keeps the last entry's value, and that value is the one used in the log query
            // below.
            scheId = entry.getLong("e_scheid");
            if(EmptyUtil.isNoEmpty(scheId) && scheId > 0){
                isPushByScheBill = true;
            }
        }
        if(isPushByScheBill && scheId > 0 ){
            // 付款单的 汇票id
            DynamicObjectCollection draftInfoEntrys =  payBill.getDynamicObjectCollection("cas_draftinfo");
            Set<Long> draftIds = draftInfoEntrys.stream().map(v ->v.getDynamicObject("draftbillinfo").getLong("id")).collect(Collectors.toSet());
            if(EmptyUtil.isEmpty(draftIds)){
                return false;
            }
            //可能有多个汇票，逐个查日志记录
            for(Long draftId : draftIds){
                //关联的排程单id ，且 有这个汇票 就不用操作
                QFilter qFilter = new QFilter("sourcebillid", "=", scheId);
                qFilter.and("draftid","=", draftId);
                qFilter.and("deleteflag", "=", '0');
                // One log query per distinct draft id; the loop stops at the first draft without a
                // record.
                DynamicObject[] draftBillLogs = BusinessDataServiceHelper.load("cdm_draftbill_log", "id,dealamount,lockedamount,availableamount,", qFilter.toArray());
                if(EmptyUtil.isNoEmpty(draftBillLogs) && draftBillLogs.length > 0){
                    isPushByScheBill = true;
                    continue;
                }
                // 该汇票没有对应日志记录
                isPushByScheBill = false;
                break;
            }

        }
        return isPushByScheBill;
    }

    /**
     * 付款申请生成付款单且是补录类型时，不勾选排程，也不进行排程下推
     * @param info 付款申请单转付款单单据
     */
    public Boolean isAppApplyBT(DynamicObject info){
        // Public and with a side effect: for a manual-type apply source it sets iswaitsche false
        // on the passed bill before returning true. A source bill that cannot be loaded returns
        // false.
        String sourceBillType = info.getString("sourcebilltype");
        if (!"ap_payapply".equals(sourceBillType)) {
            return false;
        }
        String sourcebillId = info.getString("sourcebillid");
        DynamicObject[] sourceBills = BusinessDataServiceHelper.load(new Object[]{sourcebillId}, EntityMetadataCache.getDataEntityType(sourceBillType));
        // 关联的是付款申请单并且申请单标识为补录单，不进行排程勾选
        if (sourceBills.length <= 0) {
            return false;
        }
        DynamicObject sourceBill = sourceBills[0];
        DynamicObject billType = sourceBill.getDynamicObject("billtype");
        String number = billType.getString("number");
        if ("ap_payapply_BT_manual".equals(number)){
            info.set("iswaitsche", false);
            return true;
        }
        return false;
    }

}
