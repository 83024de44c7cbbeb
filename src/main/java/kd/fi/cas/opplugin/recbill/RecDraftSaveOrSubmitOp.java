/*
 * Locks or releases draft bills for a receipt bill when it is saved or submitted, and undoes the
 * lock calls when the operation rolls back. beforeExecuteOperationTransaction loads the stored
 * version of each bill. endOperationTransaction compares each bill's current draft entries with
 * that stored version and builds one DraftLockInfo per bill: release entries for drafts that were
 * removed and lock entries for drafts still present. These go to DraftLockServiceHelper, and the
 * returned log ids are written back into the bills' cas_draftinfo entries.
 * afterExecuteOperationTransaction reads the same lock lists to clear fields on the released
 * drafts. rollbackOperation reuses the same helper instance that made the lock calls.
 */
package kd.fi.cas.opplugin.recbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.paysche.bean.DraftAmountLockSubInfo;
import kd.fi.cas.business.paysche.bean.DraftLockInfo;
import kd.fi.cas.business.paysche.bean.LockResult;
import kd.fi.cas.business.paysche.serive.DraftLockServiceHelper;
import kd.fi.cas.enums.LogBizStatusEnum;
import kd.fi.cas.enums.LogBizTypeEnum;
import kd.fi.cas.enums.LogOperateTypeEnum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.RecDraftSaveValidator;

/**
 * 收款单保存/提交时锁定或释放票据
 */

public class RecDraftSaveOrSubmitOp extends AbstractOperationServicePlugIn {
    private static Log logger = LogFactory.getLog(RecDraftSaveOrSubmitOp.class);

    /**
     * Collects every data entity passed to endOperationTransaction; this list is the input to
     * lockOrReleaseDraft.
     */
    private List<DynamicObject> successPayBill = new ArrayList<>();
    /**
     * Stored state of the bills, loaded before the save transaction writes them, so
     * lockOrReleaseDraft can see which drafts and settlement type each bill had before this
     * operation.
     */
    private DynamicObject[] dbRecBills = null;
    private List<DraftLockInfo> changeLockInfoList = new ArrayList<>();
    /**
     * One DraftLockInfo per receipt bill that has release sub-infos, lock sub-infos or both.
     * afterExecuteOperationTransaction reads it again to find the released drafts.
     */
    private List<DraftLockInfo> lockOrReleaseInfoList = new ArrayList<>();
    /**
     * Kept as a field so the instance that ran releaseOrLockDraft is the same one whose rollback
     * is called in rollbackOperation.
     */
    private DraftLockServiceHelper draftLockServiceHelper = new DraftLockServiceHelper();

    /**
     * Adds to the loaded data entities the header and cas_draftinfo entry fields that
     * lockOrReleaseDraft and updateEntryLogIds read, including the entry currency, amount, draft
     * and log id fields.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("draftbill");
        fieldKeys.add("actrecamt");
        fieldKeys.add("sourcebilltype");
        fieldKeys.add("settletype");
        fieldKeys.add("txt_description");
        fieldKeys.add("txt_description_tag");
        fieldKeys.add("billno");
        fieldKeys.add("cas_draftinfo");
        fieldKeys.add("transamount");
        fieldKeys.add("draftbillinfo");
        fieldKeys.add("draftbilllogid");
        fieldKeys.add("cas_draftinfo.recbillcurrency");
        fieldKeys.add("cas_draftinfo.srcbillindex");
        fieldKeys.add("cas_draftinfo.transamount");
        fieldKeys.add("cas_draftinfo.draftbilllogid");
        fieldKeys.add("cas_draftinfo.draftbillinfo");
        fieldKeys.add("currency");
        fieldKeys.add("settletnumber");
    }

    /**
     * Registers RecDraftSaveValidator so it runs as part of this operation's validation.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new RecDraftSaveValidator());
    }

    /**
     * Captures the persisted draftbill, settleType and cas_draftinfo data before the transaction
     * overwrites them. A bill that has no stored row yields no entry in dbRecBills, and
     * lockOrReleaseDraft then handles it as a new bill with nothing to release.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // 加载数据库数据
        List<Object> recBillIds = Stream.of(e.getDataEntities()).map(o -> o.getPkValue()).collect(Collectors.toList());
        dbRecBills = BusinessDataServiceHelper.load("cas_recbill", "draftbill,settleType,cas_draftinfo,cas_draftinfo.draftbillinfo,cas_draftinfo.draftbilllogid,cas_draftinfo.transamount", new QFilter[]{new QFilter("id", "in", recBillIds)});

    }

    /**
     * Passes all of the operation's entities to lockOrReleaseDraft. The returned lock results are
     * not used here.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        for (DynamicObject paymentBill : e.getDataEntities()) {
            successPayBill.add(paymentBill);
        }
        lockOrReleaseDraft(successPayBill);
    }

    /**
     * After the transaction, gathers the draft ids of every DELETE sub-info, which are the drafts
     * released from receipt bills, and blanks rectype and rulename on those cdm_receivablebill
     * records. Example: if drafts 11 and 12 were removed from a bill, both records are loaded,
     * cleared and saved in one call.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        List<Long> cdmRecBillRelease = new ArrayList<>(lockOrReleaseInfoList.size());
        for (DraftLockInfo draftLockInfo : lockOrReleaseInfoList) {
            List<DraftAmountLockSubInfo> deleteSubInfos = draftLockInfo.getLockSubInfoList().stream()
                    .filter(o -> (LogOperateTypeEnum.DELETE.getValue()).equals(o.getOperateType())).collect(Collectors.toList());
            List<Long> deleteBillIds = deleteSubInfos.stream().map(DraftAmountLockSubInfo::getBillId).collect(Collectors.toList());
            cdmRecBillRelease.addAll(deleteBillIds);
        }
        // Skips the load and save when nothing was released.
        if (cdmRecBillRelease.size() > 0) {
            DynamicObject[] recReleaseDraftBills = BusinessDataServiceHelper.load(cdmRecBillRelease.toArray(), EntityMetadataCache.getDataEntityType("cdm_receivablebill"));
            for (DynamicObject recDraftBill : recReleaseDraftBills) {
                recDraftBill.set("rectype", "");
                recDraftBill.set("rulename", "");
            }
            SaveServiceHelper.save(recReleaseDraftBills);
        }
    }

    /**
     * Delegates to the helper instance that performed the lock and release calls during this
     * operation.
     */
    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        super.rollbackOperation(e);
        draftLockServiceHelper.rollback();
    }

    /**
     * 收款单保存提交时锁定或释放草稿
     *
     * @param recBills
     */
    private List<LockResult> lockOrReleaseDraft(List<DynamicObject> recBills) {
        // Returns the results of the last helper call that ran, or an empty list if no call ran.
        // Along the way it fills lockOrReleaseInfoList and may update the bills' entry log ids.
        logger.info("lockOrReleaseDraft is start");
        List<LockResult> resultList = new ArrayList<>(8);
        //加载数据库的单据
        Map<Object, DynamicObject> dbPayBillMap = Stream.of(dbRecBills).collect(Collectors.toMap(DataEntityBase::getPkValue, o -> o, (o1, o2) -> o1, HashMap::new));
        for (DynamicObject recBill : recBills) {
            DynamicObject settleType = recBill.getDynamicObject("settletype");
            String sourcebilltype = recBill.getString("sourcebilltype");
            String txt_description = recBill.getString("txt_description");
            boolean isFromcdm = "cdm_drafttradebill".equals(sourcebilltype);//来源于票据池
            boolean isFromclaim = "cas_claimcenterbill".equals(sourcebilltype);//来源于认领中心
            boolean typeDraft = BaseDataHelper.isSettleTypeDraft(settleType);
            boolean checkDraft = BaseDataHelper.isSettleTypeCheck(settleType);
            // Compares the description with the localized text for endorsement inside the draft
            // pool. Bills with this description are excluded from locking, as are bills whose
            // source is cdm_drafttradebill.
            boolean isAlloc = ResManager.loadKDString("票据池内背书", "ReceivRecOp_1", "fi-cas-opplugin", new Object[0]).equals(txt_description);

            boolean isDraftTypeView = typeDraft || checkDraft;
            Object pkValue = recBill.getPkValue();
            DynamicObject dbPayBill = dbPayBillMap.get(pkValue);
            if (null != dbPayBill) {
                DynamicObject dbSettleType = dbPayBill.getDynamicObject("settleType");
                boolean isDraftSettleTypeDb = BaseDataHelper.isSettleTypeDraft(dbSettleType);
                boolean checkDraftDb = BaseDataHelper.isSettleTypeCheck(dbSettleType);
                boolean isDraftTypeDb = isDraftSettleTypeDb || checkDraftDb;
                logger.info("isDraftTypeView is" + isDraftTypeView + ",and isDraftTypeDb is:" + isDraftTypeDb);
                // A bill counts as draft-settled if either its new or its stored settlement type
                // is draft or check. This lets a bill that was switched from draft settlement to
                // another type still reach the release pass and free the drafts it held before.
                isDraftTypeView = isDraftTypeView || isDraftTypeDb;
            }

            // 1.当前结算方式或者单据原单据结算方式 为票据类型则进行处理
            if (isDraftTypeView && !isFromcdm && !isAlloc) {
                // 之前已结算的草稿
                Set<Long> lockedDaftIds = new HashSet<>();
                // 需要结算的草稿
                Set<Long> needLockDraftIds = new HashSet<>();
                // These maps stay empty for a bill with no stored row, so the release pass below
                // finds no amounts or log ids for it.
                HashMap<Long, BigDecimal> draftIdAvailableAmountMapDB = new HashMap<>(10);
                HashMap<Long, Long> draftIdLogIdMapDB = new HashMap<>(10);
                HashMap<Long, BigDecimal> draftIdTranAmountAmountMapDB = new HashMap<>(16);
                // 1.1所有参与结算的草稿id
                DynamicObjectCollection newDrafts = recBill.getDynamicObjectCollection("draftbill");
                DynamicObjectCollection draftInfoEntrys = recBill.getDynamicObjectCollection("cas_draftinfo");
                // The drafts to settle come from the multi-select draftbill field, read through
                // its fbasedataid reference.
                newDrafts.stream().forEach(o -> needLockDraftIds.add(o.getDynamicObject("fbasedataid").getLong("id")));
                DraftLockInfo draftLockInfo = new DraftLockInfo();
                //获取参与结算的所有草稿单的可用结算金额
                DynamicObject[] draftBills = BusinessDataServiceHelper.load("cdm_payandrecdraft_f7", "id,availableamount", new QFilter[]{new QFilter("id", "in", needLockDraftIds)});
                // Used as the fallback lock amount when an entry has no transamount. Drafts not
                // found in cdm_payandrecdraft_f7 have no value here and fall back to zero.
                HashMap<Long, BigDecimal> draftIdAvailableAmountMap = Arrays.stream(draftBills).collect(Collectors.toMap(v -> v.getLong("id"), o -> o.getBigDecimal("availableamount"), (o1, o2) -> o1, HashMap::new));

                //获取本次收款单分录的结算金额
                HashMap<Long, BigDecimal> draftIdTranAmountAmountMap = draftInfoEntrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"), o -> o.getBigDecimal("transamount"), (o1, o2) -> o1, HashMap::new));
                //获取草稿单据的logId
                HashMap<Long, Long> draftIdLogIdMap = draftInfoEntrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"), o -> o.getLong("draftbilllogid"), (o1, o2) -> o1, HashMap::new));


                // For a stored bill, records the drafts it settled before, together with their
                // stored entry amounts and log ids.
                if (null != dbPayBill) {
                    // 更新
                    // 获取之前的已结算草稿id
                    DynamicObjectCollection dbDraftEntry = dbPayBill.getDynamicObjectCollection("draftbill");
                    DynamicObjectCollection draftInfoEntrysDB = dbPayBill.getDynamicObjectCollection("cas_draftinfo");
                    dbDraftEntry.stream().forEach(o -> lockedDaftIds.add(o.getDynamicObject("fbasedataid").getLong("id")));
                    //加载上次保存或者提交的草稿金额
                    DynamicObject[] lockDraftBills = BusinessDataServiceHelper.load("cdm_payandrecdraft_f7", "id,availableamount,amount", new QFilter[]{new QFilter("id", "in", lockedDaftIds)});
                    // The release fallback uses the draft's amount field, while the lock pass
                    // falls back to availableamount.
                    draftIdAvailableAmountMapDB = Arrays.stream(lockDraftBills).collect(Collectors.toMap(v -> v.getLong("id"), o -> o.getBigDecimal("amount"), (o1, o2) -> o1, HashMap::new));
                    draftIdLogIdMapDB = draftInfoEntrysDB.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"), o -> o.getLong("draftbilllogid"), (o1, o2) -> o1, HashMap::new));

                    //获取分录的即可
                    draftIdTranAmountAmountMapDB = draftInfoEntrysDB.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"), o -> o.getBigDecimal("transamount"), (o1, o2) -> o1, HashMap::new));
                }

                // By default the receipt bill itself is the source of the lock records.
                draftLockInfo.setSourceBillId(recBill.getLong("id"));
                draftLockInfo.setSourceBillType(recBill.getDataEntityType().getName());
                draftLockInfo.setBizBillNo(recBill.getString("billno"));
                draftLockInfo.setBillTrade(LogBizTypeEnum.RECEIVEBILL.getValue());

                // 2.1来源于票据交易单时变更锁定
                if (!EmptyUtil.isEmpty(sourcebilltype) && "cdm_drafttradebill".equals(sourcebilltype)) {
                    // 需要更新已经生成 票据台账的日志id
                    draftLockInfo.setSourceBillId(recBill.getLong("sourcebillid"));
                    draftLockInfo.setSourceBillType(sourcebilltype);
                    draftLockInfo.setTargetBillId(recBill.getLong("id"));
                    draftLockInfo.setTargetBillType(recBill.getDataEntityType().getName());
                    for (Long draftnoId : needLockDraftIds) {
                        DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();
                        draftAmountLockSubInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                        // 获取对应的草稿的可用结算金额
                        BigDecimal dealAmount = null == draftIdAvailableAmountMap.get(draftnoId) ? BigDecimal.ZERO : draftIdAvailableAmountMap.get(draftnoId);
                        // 锁定的金额为收款单分录的结算金额  如果为空则退化为 可用结算金额
                        BigDecimal transAmount = null == draftIdTranAmountAmountMap.get(draftnoId) ? dealAmount : draftIdTranAmountAmountMap.get(draftnoId);
                        draftAmountLockSubInfo.setDealAmount(transAmount);
                        Long billLogId = null == draftIdLogIdMap.get(draftnoId) ? 0L : draftIdLogIdMap.get(draftnoId);
                        draftAmountLockSubInfo.setBillLogId(billLogId);
                        draftAmountLockSubInfo.setBillId(draftnoId);
                        draftLockInfo.getLockSubInfoList().add(draftAmountLockSubInfo);
                    }
                    if (!CollectionUtils.isEmpty(needLockDraftIds)) {
                        changeLockInfoList.add(draftLockInfo);
                    }
                    continue;
                }

                // The release set is the drafts settled before minus the drafts settled now.
                // Example: stored {1,2,3} and current {2,3,4} give release {1}; the lock pass then
                // covers {2,3,4}.
                Set<Long> targetDrafts = new HashSet<>();
                // 释放已锁定的草稿
                targetDrafts.addAll(lockedDaftIds);
                // 获取所有已经没有结算的草稿
                targetDrafts.removeAll(needLockDraftIds);
                // 有需要释放的
                if (!CollectionUtils.isEmpty(targetDrafts)) {
                    List<DraftAmountLockSubInfo> draftAmountLockSubInfoList = new ArrayList<>(8);
                    for (Long deletedLockDraftId : targetDrafts) {
                        DraftAmountLockSubInfo draftAmountLockInfo = new DraftAmountLockSubInfo();
                        draftAmountLockInfo.setBillId(deletedLockDraftId);

                        // The release amount is taken in this order: the stored entry's
                        // transamount, then the stored draft amount, then zero. The log id is 0
                        // when the stored entry has none.
                        BigDecimal availableAmount = null == draftIdAvailableAmountMapDB.get(deletedLockDraftId) ? BigDecimal.ZERO : draftIdAvailableAmountMapDB.get(deletedLockDraftId);

                        //结算金额为空时退化为草稿金额
                        BigDecimal transAmount = null == draftIdTranAmountAmountMapDB.get(deletedLockDraftId) ? availableAmount : draftIdTranAmountAmountMapDB.get(deletedLockDraftId);
                        draftAmountLockInfo.setDealAmount(transAmount);
                        Long draftLogId = null == draftIdLogIdMapDB.get(deletedLockDraftId) ? 0L : draftIdLogIdMapDB.get(deletedLockDraftId);
                        if (EmptyUtil.isEmpty(draftLogId) && isFromclaim) {
                            //来源是认领中心且无日志id的直接跳过
                            continue;
                        }
                        draftAmountLockInfo.setBillLogId(draftLogId);
                        draftAmountLockInfo.setBillTrade(LogBizTypeEnum.RECEIVEBILL.getValue());
                        draftAmountLockInfo.setOperateType(LogOperateTypeEnum.DELETE.getValue());
                        draftAmountLockSubInfoList.add(draftAmountLockInfo);
                    }

                    // A release info is queued only if at least one DELETE sub-info remains after
                    // the claim-center skips.
                    if (EmptyUtil.isNoEmpty(draftAmountLockSubInfoList) && draftAmountLockSubInfoList.size() > 0) {
                        draftLockInfo.getLockSubInfoList().addAll(draftAmountLockSubInfoList);
                        lockOrReleaseInfoList.add(draftLockInfo);
                    }
                }
                // The same set is reused for the lock pass. Every draft still on the bill is sent
                // again with its current amount, including drafts that were already locked before
                // this save.
                targetDrafts.clear();
                //保存或者提交继续锁定
                targetDrafts.addAll(needLockDraftIds);
                //锁定逻辑
                if (!CollectionUtils.isEmpty(targetDrafts)) {
                    List<DraftAmountLockSubInfo> draftAmountLockSubInfoList = new ArrayList<>(8);
                    for (Long lockDraftId : targetDrafts) {
                        DraftAmountLockSubInfo draftAmountLockInfo = new DraftAmountLockSubInfo();
                        draftAmountLockInfo.setBillId(lockDraftId);
                        // The lock amount is taken in this order: the current entry's transamount,
                        // then the draft's availableamount, then zero.
                        BigDecimal availableAmount = null == draftIdAvailableAmountMap.get(lockDraftId) ? BigDecimal.ZERO : draftIdAvailableAmountMap.get(lockDraftId);
                        //结算金额为空时退化为可用金额
                        BigDecimal transAmount = null == draftIdTranAmountAmountMap.get(lockDraftId) ? availableAmount : draftIdTranAmountAmountMap.get(lockDraftId);
                        draftAmountLockInfo.setDealAmount(transAmount);

                        //获取收款单的分录日志Id
                        Long billLogId = null == draftIdLogIdMap.get(lockDraftId) ? 0L : draftIdLogIdMap.get(lockDraftId);
                        if (EmptyUtil.isEmpty(billLogId) && isFromclaim) {
                            //来源是认领中心且无日志id的直接跳过
                            continue;
                        }
                        draftAmountLockInfo.setBillLogId(billLogId);
                        draftAmountLockInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                        draftAmountLockInfo.setBillTrade(LogBizTypeEnum.RECEIVEBILL.getValue());
                        // Only positive amounts are locked. A draft with no entry and no available
                        // amount resolves to zero and is dropped here.
                        if (transAmount.compareTo(BigDecimal.ZERO) > 0) {
                            draftAmountLockSubInfoList.add(draftAmountLockInfo);
                        }
                    }
                    if (EmptyUtil.isNoEmpty(draftAmountLockSubInfoList) && draftAmountLockSubInfoList.size() > 0) {
                        draftLockInfo.getLockSubInfoList().addAll(draftAmountLockSubInfoList);
                        // The release pass may already have queued this same DraftLockInfo.
                        // Release and lock sub-infos share one info per bill, so it is added to
                        // the list only once.
                        if (!lockOrReleaseInfoList.contains(draftLockInfo)) {
                            lockOrReleaseInfoList.add(draftLockInfo);
                        }
                    }

                }
            } else {
                // 其他结算方式单据 或从票据来
                logger.info("is not draftType or is from cdm or claim" + recBill.getString("billno"));
            }
        }
        logger.info("changeLockInfoList size:" + changeLockInfoList.size() + ";lockOrReleaseInfoList size:" + lockOrReleaseInfoList.size());
        // 处理 更改和新增的票据
        if (!CollectionUtils.isEmpty(changeLockInfoList)) {
            resultList = draftLockServiceHelper.changeDraftLock(changeLockInfoList);
        }
        // 处理 解锁和新增的票据
        if (!CollectionUtils.isEmpty(lockOrReleaseInfoList)) {
            logger.info("is start lockOrReleaseInfoList");
            resultList = draftLockServiceHelper.releaseOrLockDraft(lockOrReleaseInfoList);
            // For each result, builds a copy that keeps only the drafts that have a difference
            // amount, paired with their log ids. Example: log ids {5→900, 6→901} and differences
            // {5→100} give {5→900}. Results left with no such draft are dropped.
            List<LockResult> addLockResult = new ArrayList<>(8);
            for (LockResult lockResult : resultList) {
                LockResult lockResultAddNew = new LockResult();
                LockResult lockResultReleaseNew = new LockResult();
                Map<Long, BigDecimal> billIdDiffAmountMap = lockResult.getBillIdDiffAmountMap();
                Map<Long, Long> billIdLogIdMap = lockResult.getBillIdLogIdMap();
                Long sourceBillId = lockResult.getSourceBillId();
                boolean success = lockResult.isSuccess();
                lockResultReleaseNew.setSourceBillId(sourceBillId);
                lockResultReleaseNew.setSuccess(success);
                lockResultAddNew.setSourceBillId(sourceBillId);
                lockResultAddNew.setSuccess(success);
                lockResultAddNew.setBillIdDiffAmountMap(billIdDiffAmountMap);
                Map<Long, Long> addMap = new HashMap<>(8);
                //有差额金额的草稿id，取出logid用于回写分录
                for (Map.Entry<Long, Long> entry : billIdLogIdMap.entrySet()) {
                    Long key = entry.getKey();
                    Long value = entry.getValue();
                    BigDecimal bigDecimal = billIdDiffAmountMap.get(key);
                    if (null != bigDecimal) {
                        addMap.put(key, value);
                    }
                }
                if (EmptyUtil.isNoEmpty(addMap) && addMap.size() > 0) {
                    lockResultAddNew.setBillIdLogIdMap(addMap);
                    addLockResult.add(lockResultAddNew);
                }
            }
            // Writes the new log ids into the cas_draftinfo entries of every bill in the batch,
            // then updates all of these bills in one call, including bills whose entries did not
            // change.
            if (EmptyUtil.isNoEmpty(addLockResult)) {
                //将日志id写回收款单的草稿分录
                for (DynamicObject data : recBills) {
                    updateEntryLogIds(addLockResult, data);
                }
                SaveServiceHelper.update(recBills.toArray(new DynamicObject[0]));
            }
        }
        logger.info("deal billlog end");
        return resultList;
    }

    /**
     * 处理分录草稿日志id
     *
     * @param lockResults
     * @param data
     */
    private void updateEntryLogIds(List<LockResult> lockResults, DynamicObject data) {
        // Sets the draftbilllogid of each cas_draftinfo entry from the lock result whose source
        // bill id matches this bill. Results with an empty source bill id are ignored.
        if (!EmptyUtil.isEmpty(lockResults)) {
            Map<Long, LockResult> recIdAndDyMap = lockResults.stream().filter(o -> EmptyUtil.isNoEmpty(o.getSourceBillId())).collect(Collectors.toMap(LockResult::getSourceBillId, x -> x));
            if (EmptyUtil.isNoEmpty(recIdAndDyMap)) {
                long recBillId = data.getLong("id");
                DynamicObjectCollection entrys = data.getDynamicObjectCollection("cas_draftinfo");
                for (DynamicObject entry : entrys) {
                    Long draftBillId = entry.getDynamicObject("draftbillinfo").getLong("id");
                    // The result lookup depends only on the bill id, so every entry of this bill
                    // reads the same LockResult, selected by its draft id.
                    LockResult lockResult = recIdAndDyMap.get(recBillId);
                    if (EmptyUtil.isNoEmpty(lockResult)) {
                        Map<Long, Long> billIdLogIdMap = lockResult.getBillIdLogIdMap();
                        boolean success = lockResult.isSuccess();
                        Long billLogId = billIdLogIdMap.get(draftBillId);
                        // The log id is written, as a string, only when the lock call succeeded
                        // and returned an id for this draft. Entries for other drafts keep their
                        // existing value.
                        if (EmptyUtil.isNoEmpty(billLogId) && success) {
                            entry.set("draftbilllogid", String.valueOf(billLogId));
                        }
                    }
                }
            }
        }
    }
}
