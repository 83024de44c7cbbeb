/*
 * Keeps the lock records of draft bills in step with a payment application bill as it is saved.
 * Before the transaction, beginOperationTransaction fills an empty draft-info entry from the
 * drafts listed on the payment-info rows and loads the stored copies of the bills into payApplyDb.
 * endOperationTransaction then compares each bill's current draft ids with the stored ones. It
 * sends lock entries for current drafts and delete entries for drafts no longer listed to the lock
 * service in one call, then writes the returned log ids back onto the draft rows. Last, it reloads
 * the bills and backfills any empty source entry id on the draft rows. beginOperationTransaction
 * must run before endOperationTransaction, and rollbackOperation hands any undo to the same lock
 * helper.
 */
package kd.fi.cas.opplugin.payapply;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.PayApplyBillHelper;
import kd.fi.cas.business.paysche.bean.DraftAmountLockSubInfo;
import kd.fi.cas.business.paysche.bean.DraftLockInfo;
import kd.fi.cas.business.paysche.bean.LockResult;
import kd.fi.cas.business.paysche.serive.DraftLockServiceHelper;
import kd.fi.cas.enums.LogBizStatusEnum;
import kd.fi.cas.enums.LogBizTypeEnum;
import kd.fi.cas.enums.LogOperateTypeEnum;
import kd.fi.cas.util.DraftBillUtils;
import kd.fi.cas.util.EmptyUtil;

public class PayApplySaveDraftOp extends AbstractOperationServicePlugIn {

    private static Log logger = LogFactory.getLog(PayApplySaveDraftOp.class);

    /**
     * One helper instance serves both releaseOrLockDraft and rollback, so a rollback goes through
     * the helper that made this operation's lock call.
     */
    private DraftLockServiceHelper draftLockServiceHelper = new DraftLockServiceHelper();
    /**
     * Stored copies of the bills being saved, loaded in beginOperationTransaction and read in
     * endOperationTransaction to find draft rows removed by this save; null until
     * beginOperationTransaction runs.
     */
    private DynamicObject[] payApplyDb;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Requests the payment-info and draft-info sub-fields read later in this plugin, so they
        // are present on the data entities handed to the transaction events.
        List<String> fieldKeys = e.getFieldKeys();
        // 付款申请单
        fieldKeys.add(String.join(".", "cas_payinfo", "entry_settletnumber"));
        fieldKeys.add(String.join(".", "cas_payinfo", "entry_draftbill"));
        fieldKeys.add(String.join(".", "cas_payinfo", "entry_paystatus"));
        fieldKeys.add(String.join(".", "cas_payinfo", "entry_invalid"));
        fieldKeys.add("cas_draftinfo");
        fieldKeys.add(String.join(".", "cas_draftinfo", "draftbillinfo"));
        fieldKeys.add(String.join(".", "cas_draftinfo", "transamount"));
        fieldKeys.add(String.join(".", "cas_draftinfo", "draftbilllogid"));
        fieldKeys.add(String.join(".", "cas_draftinfo", "srcbillindex"));
        fieldKeys.add(String.join(".", "cas_draftinfo", "srcbillid"));
        fieldKeys.add(String.join(".", "cas_draftinfo", "srcbilltype"));
        fieldKeys.add(String.join(".", "cas_draftinfo", "paybillcurrency"));
        // Adds the parent entry names themselves next to their sub-fields.
        fieldKeys.add( "cas_payinfo" );
        fieldKeys.add( "cas_payinfo" + "." + "entry_draftbill" );
        fieldKeys.add( "cas_draftinfo" + "." + "srcbillid" );
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // 取出待操作数据的主键
        Set<Long> payApplyIdSet =
                Arrays.stream(e.getDataEntities()).map(x -> x.getLong("id")).collect(Collectors.toSet());
        // Filling happens on the in-memory entities before they are saved; the database load below
        // uses only their ids, so it does not see the filled rows.
        DynamicObject[] dataEntities = e.getDataEntities();
        // 填充单据上 草稿分录
        fillBillDraftInfoEntry(dataEntities);

        // 查询数据库中的单据
        DynamicObjectType casPayApplyType = e.getDataEntities()[0].getDynamicObjectType();
        // Loaded before the save is written, so these copies hold each bill's previously saved
        // draft rows; a bill with no stored record gets no match and is skipped later by a null
        // check.
        payApplyDb = BusinessDataServiceHelper.load(payApplyIdSet.toArray(), casPayApplyType);
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // Collects one DraftLockInfo per bill, and only for bills that end up with at least one
        // lock or delete entry.
        List<DraftLockInfo> lockOrReleaseInfoList = new ArrayList<>(10);
        Map<Long, DynamicObject> payApplyIdAndMapDb =
                Arrays.stream(payApplyDb).collect(Collectors.toMap(bill -> bill.getLong("id"), bill -> bill));
        for (DynamicObject data : e.getDataEntities()) {
            // 当前页面草稿集合
            DynamicObjectCollection entrys = data.getDynamicObjectCollection(
                    "cas_draftinfo");

            // 本次需要处理的草稿（保存/提交）
            Set<Long> lockedDraftno = this.getDraftIds(data, false);
            List<Long> lockDraftIds = new ArrayList<>(lockedDraftno);
            // If two draft-info rows refer to the same draft, the first row wins; for example,
            // rows for draft 7 with amounts 100 and 40 keep 100.
            HashMap<Long, BigDecimal> draftIdDealAmountMap = entrys.stream().collect(
                    Collectors.toMap(
                            v -> v.getDynamicObject("draftbillinfo").getLong("id"),
                            o1 -> o1.getBigDecimal("transamount"),
                            (first, second) -> first, HashMap::new
                    ));
            HashMap<Long, Long> draftIdLogIdMap = entrys.stream().collect(Collectors.toMap(
                    v -> v.getDynamicObject("draftbillinfo").getLong("id"),
                    o1 -> o1.getLong("draftbilllogid"), (first, second) -> first, HashMap::new));
            Map<Long, DynamicObject> idAndDraftMap = entrys.stream().collect(
                    Collectors.toMap(
                            v -> v.getDynamicObject("draftbillinfo").getLong("id"),
                            o1 -> o1.getDynamicObject("draftbillinfo"),
                            (first, second) -> first));

            // 封装实体，进行锁定票据操作
            DraftLockInfo draftLockInfo = new DraftLockInfo();
            draftLockInfo.setSourceBillType(data.getDataEntityType().getName());
            draftLockInfo.setBizBillNo(data.getString("billno"));
            draftLockInfo.setSourceBillId(data.getLong("id"));

            // Each current draft gets a lock entry with PROCESS status, even if it was already
            // locked before; a draft with no draft-info row is skipped, a missing amount becomes
            // zero and a missing log id becomes 0.
            for (Long lockDraftId : lockDraftIds) {
                //票据不存在时不处理
                DynamicObject draft = idAndDraftMap.get(lockDraftId);
                if(EmptyUtil.isEmpty(draft)){
                    continue;
                }
                DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();
                draftAmountLockSubInfo.setBillId(lockDraftId);
                BigDecimal dealAmount = draftIdDealAmountMap.get(lockDraftId) == null ? BigDecimal.ZERO : draftIdDealAmountMap.get(lockDraftId);
                draftAmountLockSubInfo.setDealAmount(dealAmount);
                Long billLogId = draftIdLogIdMap.get(lockDraftId) == null ? 0L : draftIdLogIdMap.get(lockDraftId);
                draftAmountLockSubInfo.setBillLogId(billLogId);
                draftAmountLockSubInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                // The draft's rptype picks the trade type: RELATEDPAY for a pay bill, ENDORSE
                // otherwise.
                if(DraftBillUtils.isPayBill(draft.getString("rptype"))){
                    draftAmountLockSubInfo.setBillTrade(LogBizTypeEnum.RELATEDPAY.getValue());
                }else {
                    draftAmountLockSubInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());
                }
                draftLockInfo.getLockSubInfoList().add(draftAmountLockSubInfo);
            }

            // 获得 草稿在数据库中的数据
            List<Long> lockDraftIdsDB = new ArrayList<>(10);
            HashMap<Long, BigDecimal> draftIdDealAmountMapDB = new HashMap<>(10);
            HashMap<Long, Long> draftIdLogIdMapDB = new HashMap<>(10);
            Map<Long, DynamicObject> idAndDraftMapDB = new HashMap<>(8);
            DynamicObject payApplyBillDB = payApplyIdAndMapDb.get(data.getLong("id"));
            if (EmptyUtil.isNoEmpty(payApplyBillDB)) {
                // 数据库版 草稿集合
                DynamicObjectCollection entrysDB = payApplyBillDB.getDynamicObjectCollection(
                        "cas_draftinfo");
                // 数据库中已关联的草稿
                Set<Long> lockDraftIdsSet = this.getDraftIds(payApplyBillDB, false);
                lockDraftIdsDB = new ArrayList<>(lockDraftIdsSet);
                draftIdDealAmountMapDB =
                        entrysDB.stream().collect(Collectors.toMap(v -> v.getDynamicObject(
                                        "draftbillinfo").getLong("id"),
                                o1 -> o1.getBigDecimal("transamount"),
                                (first, second) -> first, HashMap::new

                        ));
                draftIdLogIdMapDB =
                        entrysDB.stream().collect(Collectors.toMap(v -> v.getDynamicObject(
                                        "draftbillinfo").getLong("id"),
                                o1 -> o1.getLong("draftbilllogid"),
                                (first, second) -> first, HashMap::new

                        ));
                idAndDraftMapDB = entrysDB.stream().collect(
                        Collectors.toMap(
                                v -> v.getDynamicObject("draftbillinfo").getLong("id"),
                                o1 -> o1.getDynamicObject("draftbillinfo"),
                                (first, second) -> first, HashMap::new

                        ));
            }

            //获取分录中被删除行的锁
            List<Long> deletedLockDraftIds = new ArrayList<>(10);
            // Drafts stored before but absent now count as deleted; for example, stored {1,2,3}
            // and current {2,3,4} give deleted {1}.
            for (Long lockDraftIdDB : lockDraftIdsDB) {
                if (!lockDraftIds.contains(lockDraftIdDB)) {
                    deletedLockDraftIds.add(lockDraftIdDB);
                }
            }

            // Delete entries use the stored amount and log id, carry DELETE as the operate type
            // and set no trade status.
            for (Long deletedLockDraftId : deletedLockDraftIds) {
                //票据不存在时不处理
                DynamicObject draft = idAndDraftMapDB.get(deletedLockDraftId);
                if(EmptyUtil.isEmpty(draft)){
                    continue;
                }
                DraftAmountLockSubInfo draftAmountLockInfo = new DraftAmountLockSubInfo();
                draftAmountLockInfo.setBillId(deletedLockDraftId);
                BigDecimal dealAmount = draftIdDealAmountMapDB.get(deletedLockDraftId) == null ? BigDecimal.ZERO : draftIdDealAmountMapDB.get(deletedLockDraftId);
                draftAmountLockInfo.setDealAmount(dealAmount);
                Long draftLogId = draftIdLogIdMapDB.get(deletedLockDraftId) == null ? 0L : draftIdLogIdMapDB.get(deletedLockDraftId);
                draftAmountLockInfo.setBillLogId(draftLogId);
                if(DraftBillUtils.isPayBill(draft.getString("rptype"))){
                    draftAmountLockInfo.setBillTrade(LogBizTypeEnum.RELATEDPAY.getValue());
                }else {
                    draftAmountLockInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());
                }
                draftAmountLockInfo.setOperateType(LogOperateTypeEnum.DELETE.getValue());
                draftLockInfo.getLockSubInfoList().add(draftAmountLockInfo);
            }
            // Bills with neither lock nor delete entries are left out of the service call.
            if (!CollectionUtils.isEmpty(draftLockInfo.getLockSubInfoList())) {
                lockOrReleaseInfoList.add(draftLockInfo);
            }
        }
        if (!CollectionUtils.isEmpty(lockOrReleaseInfoList)) {
            logger.info("PayApplyPayInvalidOp updateBillsByLog is start," + JSON.toJSONString(
                    lockOrReleaseInfoList));
            // One call covers all bills in the operation.
            List<LockResult> lockResults =
                    draftLockServiceHelper.releaseOrLockDraft(lockOrReleaseInfoList);
            if (!EmptyUtil.isEmpty(lockResults)) {
                // payid 与results 的对应
                Map<Long, LockResult> payIdAndDyMap = lockResults.stream()
                        .filter(o1 -> EmptyUtil.isNoEmpty(o1.getSourceBillId()))
                        .collect(Collectors.toMap(LockResult::getSourceBillId,
                                x -> x));
                List<DynamicObject> payList = Arrays.stream(e.getDataEntities())
                        .map(e1 -> e1)
                        .collect(Collectors.toList());
                // 遍历每一个付款申请单
                for (DynamicObject data : payList) {
                    long payApplyBillId = data.getLong("id");
                    LockResult lockResult = payIdAndDyMap.get(payApplyBillId);
                    // 当前申请单下草稿集合
                    DynamicObjectCollection entrys = data.getDynamicObjectCollection(
                            "cas_draftinfo");
                    //  遍历草稿集合
                    for (DynamicObject entry : entrys) {
                        Long draftBillId =
                                entry.getDynamicObject("draftbillinfo")
                                        .getLong("id");
                        // A bill with no matching result keeps all its draft rows unchanged.
                        if (EmptyUtil.isNoEmpty(lockResult)) {
                            Map<Long, Long> billIdLogIdMap =
                                    lockResult.getBillIdLogIdMap();

                            boolean success = lockResult.isSuccess();
                            Long billLogId = billIdLogIdMap.get(draftBillId);
                            // 当billLogId为空时说明是原有的draft锁信息，保留之前id
                            if (EmptyUtil.isNoEmpty(billLogId) && success) {
                                entry.set("draftbilllogid", String.valueOf(billLogId));
                            }
                        }
                    }
                }
                // Persists the written log ids for every bill in the operation, not only the ones
                // that got a result.
                SaveServiceHelper.update(payList.toArray(new DynamicObject[0]));
            }

            logger.info("PayApplyPayInvalidOp updateBillsByLog is end");
        }

        // 为来源分录id为空的草稿分录回填对应付款信息分录的id
        Map<Long,Long> draftIdInfo = new HashMap<>();
        boolean needUpdate = false; //需要更新字段
        // 取出待更新数据的主键
        Set<Object> payAppIdSet = Arrays.stream(e.getDataEntities()).map(bill -> bill.getPkValue()).collect(Collectors.toSet());
        // Reloads the bills by primary key so this pass starts from the data already written
        // above.
        DynamicObject[] casPayapplybills = BusinessDataServiceHelper.load(payAppIdSet.toArray(),
                MetadataServiceHelper.getDataEntityType("cas_payapplybill"));
        for(int i=0;i<casPayapplybills.length;i++){
            DynamicObjectCollection payInfo = casPayapplybills[i].getDynamicObjectCollection("cas_payinfo");
            DynamicObjectCollection draftInfos = casPayapplybills[i].getDynamicObjectCollection("cas_draftinfo");
            // Bills without draft rows are skipped entirely, including their payment-info rows.
            if(EmptyUtil.isNoEmpty(draftInfos)){
                for(DynamicObject info : payInfo){
                    DynamicObjectCollection draftBills = info.getDynamicObjectCollection("entry_draftbill");
                    Long id = info.getLong("id");
                    if(EmptyUtil.isNoEmpty(draftBills)){
                        for(DynamicObject draftBill: draftBills){
                            // Each entry_draftbill item holds the referenced draft in fbasedataid;
                            // its id maps to the payment-info row that lists it.
                            Long draftid = draftBill.getDynamicObject("fbasedataid").getLong("id");
                            draftIdInfo.put(draftid,id);
                        }
                    }
                }
                for(DynamicObject draftInfo: draftInfos){
                    Long draftId = draftInfo.getDynamicObject("draftbillinfo").getLong("id");
                    Long entryId = draftIdInfo.get(draftId);
                    Long srcBillId = draftInfo.getLong("srcbillid");
                    // Only rows whose srcbillid is null or 0 are filled; for example, a row with
                    // srcbillid 0 for draft 5 listed on payment-info row 900 gets 900. A draft not
                    // listed on any payment-info row gets null.
                    if(srcBillId != null && srcBillId != 0){
                        continue;
                    }
                    draftInfo.set("srcbillid",entryId);
                    needUpdate = true;
                }
            }
        }
        // One changed row in any bill causes all reloaded bills to be saved.
        if(needUpdate){
            SaveServiceHelper.update(casPayapplybills);
            logger.info("PayApplyPayInvalidOp setsrcbillid is end");
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The validator only asks for three payment-info fields to be loaded; its validate body is
        // empty, so it adds no errors.
        e.addValidator(new AbstractValidator() {
            @Override
            public Set<String> preparePropertys() {
                Set<String> selectors = super.preparePropertys();
                selectors.add(String.join(".", "cas_payinfo", "entry_settletnumber"));
                selectors.add(String.join(".", "cas_payinfo", "entry_draftbill"));
                selectors.add(String.join(".", "cas_payinfo", "entry_paystatus"));
                return selectors;
            } @Override
            public void validate() { }
        });
    }

    /**
     * Returns an empty set for a null bill; otherwise it gathers the draft ids that
     * PayApplyBillHelper finds on the payment-info rows, passing the flag through, and the set
     * drops repeated ids.
     */
    private Set<Long> getDraftIds(DynamicObject scheBill, boolean isClancel) {
        Set<Long> draftnoIds = new HashSet<Long>(0);
        if (null == scheBill)
            return draftnoIds;
        draftnoIds.addAll(PayApplyBillHelper.getDraftBillList(
                scheBill.getDynamicObjectCollection("cas_payinfo"),
                isClancel));
        return draftnoIds;
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        // Leaves the undo of lock changes to the helper that made the lock call.
        draftLockServiceHelper.rollback();
    }

    /**
     * Builds draft-info rows only for a bill whose draft-info entry is empty: one row per draft on
     * each payment-info row, holding the draft's full amount, its currency id and the draft
     * itself. Each row also gets the 1-based position of the payment-info row and that row's id;
     * for example, the second payment-info row with id 900 listing drafts A and B yields two rows
     * with srcbillindex 2 and srcbillid 900.
     */
    private void fillBillDraftInfoEntry(DynamicObject[] datas) {
        try {
            for (DynamicObject data : datas) {
                DynamicObjectCollection entrys = data.getDynamicObjectCollection("cas_payinfo");
                DynamicObjectCollection cas_draftinfoEntry = data.getDynamicObjectCollection("cas_draftinfo");
                // A bill that already has draft-info rows is left as it is, so edited rows are not
                // rebuilt.
                if (EmptyUtil.isNoEmpty(entrys) && (EmptyUtil.isEmpty(cas_draftinfoEntry) || cas_draftinfoEntry.size() == 0)) {
                    for (int i = 0; i < entrys.size(); i++) {
                        DynamicObject payInfoData = entrys.get(i);
                        long srcbillid = payInfoData.getLong("id");
                        DynamicObjectCollection newDrafts = payInfoData.getDynamicObjectCollection("entry_draftbill");
                        if (EmptyUtil.isNoEmpty(newDrafts) && newDrafts.size() > 0) {
                            for (DynamicObject newDraft : newDrafts) {
                                DynamicObject fbasedataid = newDraft.getDynamicObject("fbasedataid");
                                // Items with no referenced draft add no row.
                                if (EmptyUtil.isNoEmpty(fbasedataid)) {
                                    DynamicObject cas_draftinfo = cas_draftinfoEntry.addNew();
                                    cas_draftinfo.set("transamount", fbasedataid.getBigDecimal("amount"));
                                    cas_draftinfo.set("paybillcurrency", fbasedataid.getDynamicObject("currency").getLong("id"));
                                    cas_draftinfo.set("draftbillinfo", fbasedataid);
                                    cas_draftinfo.set("srcbillindex", i + 1);
                                    cas_draftinfo.set("srcbillid", srcbillid);
                                    cas_draftinfo.set("srcbilltype", "cas_payapplybill");
                                }
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            // Any exception is logged and swallowed, so the save goes on with whatever rows were
            // added before the failure.
            logger.error("fillBillDraftInfoEntry has error:", e);
        }
    }
}
