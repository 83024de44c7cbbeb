/*
 * Handles deletion of receipt bills (cas_recbill) as an operation plugin, and undoes what each
 * deleted bill had changed in other bills. During the transaction it cancels claims or draft draws
 * on the source bills, queues write-back tasks, and removes hot bills that point back to the
 * deleted bills' sources. It also resets the hoted bills those hot bills point to. After the
 * transaction it resets claim center bills and claim bills, notifies the AR service, and clears
 * fields on receivable drafts. Draft lock release follows at the end of the transaction, and
 * rollback is handed to the draft lock helper. The hotRecBills field is filled in
 * beginOperationTransaction and read again in afterExecuteOperationTransaction, so one plugin
 * instance must serve both hooks.
 */
package kd.fi.cas.opplugin;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.PayBillHepler;
import kd.fi.cas.business.helper.RecBillHepler;
import kd.fi.cas.business.helper.RecBillOverAmountHelper;
import kd.fi.cas.business.helper.RecClaimBillHelper;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.business.paysche.bean.DraftAmountLockSubInfo;
import kd.fi.cas.business.paysche.bean.DraftLockInfo;
import kd.fi.cas.business.paysche.serive.DraftLockServiceHelper;
import kd.fi.cas.business.writeback.RecWriteBackConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.consts.ReceivingBillModel;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.ClaimHandleStatusEnum;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.enums.HotAccountEnum;
import kd.fi.cas.enums.LogBizTypeEnum;
import kd.fi.cas.enums.LogOperateTypeEnum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.info.WriteBackTaskInfo;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.RecBillDeleteValidator;
import kd.fi.cas.validator.common.TxLockValidator;

public class ReceivingDeleteOp extends AbstractOperationServicePlugIn {

    private static Log logger = LogFactory.getLog(ReceivingDeleteOp.class);

    /**
     * Built once per plugin instance in the initializer below, so endOperationTransaction (which
     * releases locks) and rollbackOperation (which calls rollback) both work on the same helper
     * object.
     */
    private DraftLockServiceHelper draftLockServiceHelper;

    {
        draftLockServiceHelper = new DraftLockServiceHelper();
    }

    /**
     * Used to validate and then cancel journal booking on hot bills before they are deleted, both
     * here and in process_RecBillDeleteImpl.
     */
    private JournalServiceAdapter journalServiceAdapter = new JournalServiceAdapter();

    /**
     * 热账单
     */
    private DynamicObject[] hotRecBills;

    /**
     * <p>属性准备</p>
     *
     * @param e 参数对象
     * @see AbstractOperationServicePlugIn#onPreparePropertys(PreparePropertysEventArgs)
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds every field that the later hooks read from e.getDataEntities(): source type and id,
        // hot account mark, settlement type, draft rows, the cas_draftinfo entry fields and the
        // org.
        super.onPreparePropertys(e);
        List<String> lst = e.getFieldKeys();
        lst.add("draftbill");
        lst.add("isunclaim");
        lst.add("hotaccount");
        lst.add("receivingtype");
        lst.add("sourcebillid");
        lst.add("sourcebilltype");
        lst.add("settletype");
        lst.add("sourcebilltype");
        lst.add("txt_description");//描述
        lst.add("txt_description_tag");
        lst.add("billno");
        lst.add("cas_draftinfo");
        // The cas_draftinfo entry fields feed the draft id to amount and draft id to log id maps
        // built in endOperationTransaction.
        lst.add("cas_draftinfo.transamount");//交易金额
        lst.add("cas_draftinfo.draftbilllogid");
        lst.add("cas_draftinfo.draftbillinfo");
        lst.add("draftbillinfo");
        lst.add("draftbilllogid");
        //交易金额
        lst.add("transamount");
        lst.add("refunddetailid");
        lst.add("billstatus");
        lst.add("sourcetype");
        lst.add("actrecamt");
        lst.add("isvoucher");
        lst.add("org");
        lst.add("e_receivableamt");
        lst.add("e_actAmt");
        lst.add("e_sourcebillid");
        lst.add("e_sourcebillentryid");
        lst.add("matchflag");
    }

    /**
     * <p>添加校验器</p>
     *
     * @see AbstractOperationServicePlugIn#onAddValidators(AddValidatorsEventArgs)
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Both validators are registered before the transaction hooks run, so a bill they reject
        // never reaches process_RecBillDeleteImpl.
        e.getValidators().add(new RecBillDeleteValidator());
        e.getValidators().add(new TxLockValidator());
    }

    /**
     * <p>开始事务对象</p>
     *
     * @param e 参数对象
     * @see AbstractOperationServicePlugIn#beginOperationTransaction(BeginOperationTransactionArgs)
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Source bills are handled first through process_RecBillDeleteImpl. Then write-back tasks
        // are queued, and dealChangeHotRecBill runs last, inside the same transaction.
        super.beginOperationTransaction(e);
        // 执行业务操作
        process_RecBillDeleteImpl(e);
        DynamicObject[] recBills = e.getDataEntities();
        // One task is built per deleted bill, except bills whose source type is in
        // NOT_WRITE_BACK_BILLS, so the list can end up shorter than its starting capacity.
        List<WriteBackTaskInfo> taskInfos = new ArrayList<>(e.getDataEntities().length);
        for (DynamicObject recBill : recBills) {
            String sourceBillType = recBill.getString("sourcebilltype");
            if (ReceivingBillModel.NOT_WRITE_BACK_BILLS.contains(sourceBillType)) {
                //这些来源单据类型不回写
                continue;
            }
            WriteBackTaskInfo taskInfo = new WriteBackTaskInfo();
            // The primary key is cast to Long, so this relies on receipt bills having Long ids.
            taskInfo.setBillId((Long) recBill.getPkValue());
            taskInfo.setDataEntity(recBill.getDataEntityType().getName());
            taskInfo.setSourceEntity(recBill.getString("sourcebilltype"));
            taskInfos.add(taskInfo);
        }

        // All tasks are submitted in one call with the DELETE operation and RecWriteBackConsumer
        // as the consumer. An empty list is still passed when every bill was skipped.
        WriteBackTaskHelper.batchAddRealtimeTaskList(taskInfos, WriteBackOperateEnum.DELETE, RecWriteBackConsumer.class);
        // Besides undoing hot bills, this call sets the hotRecBills field, which
        // afterExecuteOperationTransaction later uses to notify the AR service.
        this.dealChangeHotRecBill(recBills);
    }

    /**
     * Runs after the delete has been saved. It resets claim-related bills for deleted bills that
     * came from claim center bills with an empty hot account. It then notifies AR for hot bills
     * and clears draft fields for each bill in its own transaction.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        //更新上游数据的状态
        DynamicObject[] recBills = e.getDataEntities();
        // A null or empty entity array skips everything, including the final AR notification for
        // hotRecBills.
        if (recBills != null && recBills.length > 0) {
            List<DynamicObject> recBillsList = Arrays.asList(recBills);
            // The list is copied because Arrays.asList is fixed-size, and hot bills found below
            // are appended to it.
            recBillsList = new ArrayList<>(recBillsList);
            //来自认领 && 暂未使用的收款单会去更新认领单和结算中心认领单状态
            List<Long> collectRecBillId = Stream.of(recBills).filter(recBill -> (StringUtils.isEmpty(recBill.getString("hotaccount")) && "cas_claimcenterbill".equals(recBill.getString("sourcebilltype")))).
                map(recBill -> recBill.getLong("sourcebillid"))
                .collect(Collectors.toList());
            // 根据删除的收款单的源单查询被热记账的收款单
            if (collectRecBillId != null && collectRecBillId.size() > 0) {
                // collectRecBillId holds the source claim center bill ids of deleted bills whose
                // hot account is empty. This load finds the other receipt bills from the same
                // claim center bills that are marked HOTEDBILL.
                DynamicObject[] hotedRecbills = BusinessDataServiceHelper.load("cas_recbill", "id,draftbill,isunclaim,hotaccount,receivingtype,sourcebillid",
                    new QFilter[]{new QFilter("sourcebillid", "in", collectRecBillId), new QFilter("hotaccount", "=", HotAccountEnum.HOTEDBILL.getValue())});
                // The ids of those hoted bills are used as sourcebillid values to find every bill
                // pointing at them, meaning the hot bills. Those are deleted and their ids
                // appended for the loop further down.
                List<Long> HotedBills = Stream.of(hotedRecbills).map(hotedBill -> hotedBill.getLong("id")).collect(Collectors.toList());
                // 再根据被热所对应的所有热记账
                DynamicObject[] HotRecBill = BusinessDataServiceHelper.load("cas_recbill", "id,billstatus,draftbill,isunclaim,hotaccount,receivingtype,sourcebillid",
                    new QFilter[]{new QFilter("sourcebillid", "in", HotedBills)});
                // 被删除的所有热
                List<Long> deleteHotBills = Stream.of(HotRecBill).map(deleteHotBill -> deleteHotBill.getLong("id")).collect(Collectors.toList());
                // 更改被热账单为暂未使用
                for (DynamicObject dyobj : hotedRecbills) {
                    // A single space is written as the cleared mark, the same value used in
                    // dealChangeHotRecBill and process_RecBillDeleteImpl.
                    dyobj.set("hotaccount", " ");
                }
                // Hoted bills are saved with their mark cleared before the hot bills that
                // reference them are deleted.
                SaveServiceHelper.save(hotedRecbills);
                // 删除热账单
                OperationServiceHelper.executeOperate("deletenotvalidate", "cas_recbill", deleteHotBills.toArray(), OperateOption.create());
                // 回写认领单和结算中心认领单状态
                DynamicObject[] claimBills = BusinessDataServiceHelper.load("cas_claimcenterbill",
                    "id,billno,entryentity,claimstatus,handlestatus,confirmuser,isunclaim,e_handlestatus",
                    new QFilter[]{new QFilter("id", "in", collectRecBillId)});
                // For each claim center bill, the receipt bills still sourced from it are
                // reloaded, ignoring those in CHARGEBANK status. isAllunclaim stays true only if
                // every one of them is both isunclaim and HOTEDBILL; the first bill that fails
                // this sets it false and stops the scan. Example: remaining bills A (isunclaim,
                // HOTEDBILL) and B (not isunclaim) give false, and this claim bill is left as it
                // is. No remaining bills gives true.
                for (DynamicObject info : claimBills) {
                    DynamicObject[] recBills1 = BusinessDataServiceHelper.load("cas_recbill",
                        "id,billstatus,sourcebilltype,sourcebillid,hotaccount,isunclaim",
                        new QFilter[]{new QFilter("sourcebillid", "=", info.getPkValue()),
                            new QFilter("billstatus", "!=", BillStatusEnum.CHARGEBANK.getValue())});
                    boolean isAllunclaim = true;
                    if (recBills1 != null) {
                        for (DynamicObject recBill : recBills1) {
                            if (recBill.getBoolean("isunclaim") && HotAccountEnum.HOTEDBILL.getValue().equals(recBill.getString("hotaccount"))) {
                                isAllunclaim = true;
                            } else {
                                isAllunclaim = false;
                                break;
                            }
                        }
                    }
                    if (isAllunclaim) {
                        // WAIT is chosen only when no receipt bill remains and the claim center
                        // bill itself is marked isunclaim. In every other all-unclaim case the
                        // status becomes CLAIMED.
                        boolean isWait = EmptyUtil.isEmpty(recBills1) && info.getBoolean("isunclaim");
                        String oldclaimstatus = info.getString("claimstatus");
                        if (isWait) {
                            info.set("claimstatus", ClaimStatusEnum.WAIT.getValue());
                        } else {
                            info.set("claimstatus", ClaimStatusEnum.CLAIMED.getValue());
                        }
                        // The isunclaim flag is cleared only when the previous status was WAIT,
                        // PART or CLAIMED. Any other previous status keeps the flag.
                        if (ClaimStatusEnum.WAIT.getValue().equals(oldclaimstatus) || ClaimStatusEnum.PART.getValue().equals(oldclaimstatus) ||
                            ClaimStatusEnum.CLAIMED.getValue().equals(oldclaimstatus)) {
                            info.set("isunclaim", "0");
                        }

                        // The confirming user is cleared, and every entry row is set back to
                        // NOTCLAIM before the claim center bill is saved on its own.
                        info.set("confirmuser", null);
                        DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity");
                        entrys.forEach(entry -> {
                            entry.set("e_handlestatus", ClaimHandleStatusEnum.NOTCLAIM.getValue());
                        });
                        SaveServiceHelper.save(new DynamicObject[]{info});

                        // Claim bills are linked through claimno equal to the claim center bill's
                        // billno. They receive the same WAIT or CLAIMED choice and a NOTCLAIM
                        // handle status, and are saved only if any were found.
                        QFilter qFilter = new QFilter("claimno", "=", info.getString("billno"));
                        DynamicObject[] colls = BusinessDataServiceHelper.load("cas_claimbill", "id,claimstatus,handlestatus", new QFilter[]{qFilter});
                        if (EmptyUtil.isNoEmpty(colls)) {
                            for (DynamicObject coll : colls) {
                                if (isWait) {
                                    coll.set("claimstatus", ClaimStatusEnum.WAIT.getValue());
                                } else {
                                    coll.set("claimstatus", ClaimStatusEnum.CLAIMED.getValue());
                                }
                                coll.set("handlestatus", ClaimHandleStatusEnum.NOTCLAIM.getValue());
                            }
                            SaveServiceHelper.save(colls);
                        }
                    }
                }
                // 被删除的相关单据加到recBillsList
                for (DynamicObject dyObj : HotRecBill) {
                    // Hot bills deleted above join the list, so the loop below also notifies AR
                    // for their sources and restores their drafts.
                    recBillsList.add(dyObj);
                }
            }

            // Covers the bills deleted by this operation plus the appended hot bills.
            for (DynamicObject recBill : recBillsList) {
                // 热记账的单据，通知应收取消其源单的收款并回写
                if (HotAccountEnum.HOTBILL.getValue().equals(recBill.getString("hotaccount")) && null != recBill.getString("sourcebillid")) {
                    // For a HOTBILL bill, the source receipt bill is loaded by id. If it exists,
                    // AR's cancelRec service gets its primary key, and getWriteBackVad runs on it
                    // with RECEIVE and false.
                    DynamicObject[] souRecBill = BusinessDataServiceHelper.load(new Object[]{recBill.getString("sourcebillid")}, MetadataServiceHelper.getDataEntityType("cas_recbill"));
                    if (!CasHelper.isEmpty(souRecBill)) {

                        DispatchServiceHelper.invokeBizService("fi", "ar", "RecBillListener", "cancelRec", new Object[]{Collections.singletonList(souRecBill[0].getPkValue())});

                        RecBillOverAmountHelper.getWriteBackVad(souRecBill[0], WriteBackOperateEnum.RECEIVE, false);

                    }

                }

                // Each bill gets its own new transaction. A failure while restoring one bill's
                // drafts is rolled back and logged, and the loop continues with the next bill
                // without failing the delete already done.
                TXHandle tx = TX.requiresNew();
                try {
                    DynamicObject settleType = recBill.getDynamicObject("settletype");
                    boolean typeDraft = BaseDataHelper.isSettleTypeDraft(settleType);
                    //支持远期票据
                    boolean isSettleTypeProm = BaseDataHelper.isSettleTypeProm(settleType);
                    //支持支票结算，功能和票据一样
                    boolean isSettleTypeCheck = BaseDataHelper.isSettleTypeCheck(settleType);
                    logger.info("ReceivingDeleteOp.afterExecuteOperationTransaction typeDraft = {},isSettleTypeProm = {},isSettleTypeCheck = {}", typeDraft, isSettleTypeProm, isSettleTypeCheck);
                    // Only bills whose settlement type passes isSettleTypeDraft, isSettleTypeProm
                    // or isSettleTypeCheck have their receivable drafts touched.
                    if (typeDraft || isSettleTypeProm || isSettleTypeCheck) {
                        //还原票据或者远期
                        //收款单明细
                        DynamicObjectCollection draftDataColl = recBill.getDynamicObjectCollection("draftbill");
                        //单据id
                        List<Long> draftNoList = draftDataColl.stream().map(o -> {
                            // Each draftbill row must hold a fbasedataid object. A null one throws
                            // inside the try, which rolls back this bill's transaction.
                            DynamicObject fbasedataid = o.getDynamicObject("fbasedataid");
                            return fbasedataid.getLong("id");
                        }).collect(Collectors.toList());
                        //收款类型不为6的票据清空收款类型和规则名称
                        DynamicObject[] recDraftBills = BusinessDataServiceHelper.load("cdm_receivablebill", "rectype,rulename", new QFilter[]{new QFilter("id", "in", draftNoList)});
                        logger.info("ReceivingDeleteOp.afterExecuteOperationTransaction draftDataColl.size = {},draftNoList.size = {},recDraftBills.length = {}", draftDataColl.size(), draftNoList.size(), recDraftBills.length);
                        // Drafts whose rectype is not "6" get rectype and rulename blanked. Drafts
                        // with "6" are saved back unchanged.
                        for (DynamicObject recDraftBill : recDraftBills) {
                            String rectype = recDraftBill.getString("rectype");
                            if (!"6".equals(rectype)) {
                                recDraftBill.set("rectype", "");
                                recDraftBill.set("rulename", "");
                            }
                        }
                        SaveServiceHelper.save(recDraftBills);
                    }
                } catch (Exception exception) {
                    // Marking rollback before close undoes only this bill's inner transaction, not
                    // the operation's own.
                    tx.markRollback();
                    logger.error("ReceivingDeleteOp.afterExecuteOperationTransaction has Exception:", exception);
                } finally {
                    tx.close();
                }
            }
            // hotRecBills was loaded by dealChangeHotRecBill during beginOperationTransaction.
            // Their ids are sent to AR's cancelRec in one call, and only if any were found.
            if (EmptyUtil.isNoEmpty(hotRecBills)) {
                DispatchServiceHelper.invokeBizService("fi", "ar", "RecBillListener", "cancelRec", new Object[]{Stream.of(hotRecBills).map(hotRecBill -> hotRecBill.getLong("id")).collect(Collectors.toList())});
            }
        }
    }

    /**
     * 删除暂未使用的收款单时，取消其源单中的热账单并恢复被热账单
     *
     * @param recBills 删除的收款单
     */
    private void dealChangeHotRecBill(DynamicObject[] recBills) {
        //暂未使用的收款单的源单
        List<Long> collectRecBillId = Stream.of(recBills).filter(recBill -> (StringUtils.isEmpty(recBill.getString("hotaccount")))).
            map(recBill -> recBill.getLong("sourcebillid"))
            .collect(Collectors.toList());
        // The source ids of bills with an empty hot account are matched against id, not
        // sourcebillid, so this finds the deleted bills' own source bills that are HOTBILL.
        // Example: deleted bill X with empty mark and sourcebillid 100 loads bill 100 only if 100
        // is HOTBILL. The field is set even when the result is empty.
        hotRecBills = BusinessDataServiceHelper.load("cas_recbill", "id,hotaccount,receivingtype,sourcebillid",
            new QFilter[]{new QFilter("id", "in", collectRecBillId), new QFilter("hotaccount", "=", HotAccountEnum.HOTBILL.getValue())});
        // With no hot source bills, no vouchers, hoted bills or journals are touched.
        if (CasHelper.isEmpty(hotRecBills)) {
            return;
        }

        //删除热账单关联的红冲凭证
        deleteRedPunchVouchers(hotRecBills);

        // Each hot bill's sourcebillid points to the bill it was made from. Only those still
        // marked HOTEDBILL are loaded, together with their entry rows.
        List<Long> HotedBills = Stream.of(hotRecBills).map(hotedBill1 -> hotedBill1.getLong("sourcebillid")).collect(Collectors.toList());
        // 根据热账单查询被热账单
        DynamicObject[] hotedRecBills = BusinessDataServiceHelper.load("cas_recbill", "id,billstatus,hotaccount,receivingtype,sourcebillid,entry,entry.e_corebilltype,entry.e_corebillno",
            new QFilter[]{new QFilter("id", "in", HotedBills), new QFilter("hotaccount", "=", HotAccountEnum.HOTEDBILL.getValue())});
        // 被删除的所有热
        List<Long> deleteHotBills = Stream.of(hotRecBills).map(deleteHotBill -> deleteHotBill.getLong("id")).collect(Collectors.toList());

        // For each hoted bill, change bills sourced from it and marked HOTBILL go back to SAVE
        // status with the mark cleared. Then the RECEIVE write-back helper runs on the hoted bill,
        // before its own mark is cleared and its status set to "E".
        for (DynamicObject hotedBill : hotedRecBills) {
            //被热账单关联的变更单恢复为暂存
            DynamicObject[] changeBills = BusinessDataServiceHelper.load("cas_recbill_change", "id,billstatus,hotaccount,sourcebillid",
                new QFilter[]{new QFilter("sourcebillid", "=", hotedBill.getLong("id")),new QFilter("hotaccount", "=", HotAccountEnum.HOTBILL.getValue())});
            for (DynamicObject changeBill : changeBills) {
                changeBill.set("billstatus", BillStatusEnum.SAVE.getValue());
                changeBill.set("hotaccount", " ");
            }
            SaveServiceHelper.save(changeBills);
            RecBillOverAmountHelper.getWriteBackVad(hotedBill, WriteBackOperateEnum.RECEIVE, false);
            //更改被热账单为暂未使用
            hotedBill.set("hotaccount", " ");
            hotedBill.set("billstatus", "E");
        }
        // All hoted bills are saved in one batch after the loop.
        SaveServiceHelper.save(hotedRecBills);

        // Journal booking is validated and then cancelled for every hot bill before any of them is
        // deleted. An exception from the validation aborts the operation's transaction.
        for (DynamicObject hotRecBill : hotRecBills) {
            journalServiceAdapter.validateCancelBook(hotRecBill);
            journalServiceAdapter.cancelBook(hotRecBill);
        }
        // Hot bills are deleted through the deletenotvalidate operation, using the ids collected
        // from hotRecBills.
        OperationServiceHelper.executeOperate("deletenotvalidate", "cas_recbill", deleteHotBills.toArray(), OperateOption.create());
    }

    /**
     * <p>结束事务对象</p>
     *
     * @param e 参数对象
     * @see AbstractOperationServicePlugIn#endOperationTransaction(EndOperationTransactionArgs)
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Builds one DraftLockInfo per qualifying bill, with one sub-entry per draft, and submits
        // them all in a single release call.
        super.endOperationTransaction(e);
        //释放票据锁定金额
        List<DraftLockInfo> lockInfoList = new ArrayList<>(10);
        DynamicObject[] recBills = e.getDataEntities();
        for (DynamicObject recBill : recBills) {
            DynamicObject settleType = recBill.getDynamicObject("settletype");
            String sourcebilltype = recBill.getString("sourcebilltype");
            //来自票据交易单的收款单释放锁定不在此处处理
            boolean isFromcdm = "cdm_drafttradebill".equals(sourcebilltype);
            // Bills from claim center bills are not skipped here. Instead, their drafts that have
            // no log id are left out below.
            boolean isFromclaim = "cas_claimcenterbill".equals(sourcebilltype);
            boolean typeDraft = BaseDataHelper.isSettleTypeDraft(settleType);
            //支持支票结算，功能和票据一样
            boolean checkDraft = BaseDataHelper.isSettleTypeCheck(settleType);
            String txt_description = recBill.getString("txt_description");
            // Bills whose description equals the localized text loaded under key ReceivRecOp_1 are
            // skipped, just like non-draft bills and bills sourced from cdm_drafttradebill.
            boolean isAlloc = ResManager.loadKDString("票据池内背书", "ReceivRecOp_1", "fi-cas-opplugin", new Object[0]).equals(txt_description);
            if (!(typeDraft || checkDraft) || isFromcdm || isAlloc) {
                //只有票据才需解锁
                logger.info("is not draftType or is from cdm" + recBill.getString("billno"));
                continue;
            }

            DynamicObjectCollection draftbillColl = recBill.getDynamicObjectCollection("draftbill");
            DynamicObjectCollection draftInfoEntrys = recBill.getDynamicObjectCollection("cas_draftinfo");
            // A bill with no draft rows adds no lock info.
            if (draftbillColl.size() > 0) {
                List<Long> draftBillIds = draftbillColl.stream().map(v -> {
                    DynamicObject fbasedataid = v.getDynamicObject("fbasedataid");
                    return fbasedataid.getLong("id");
                }).collect(Collectors.toList());

                // Available amounts are read from cdm_draftbillf7. Their only use is as a fallback
                // for drafts that have no cas_draftinfo row.
                DynamicObject[] draftBills = BusinessDataServiceHelper.load("cdm_draftbillf7", "amount,availableamount", new QFilter[]{new QFilter("id", "in", draftBillIds)});

                //明细行（票据id，交易金额）
                HashMap<Long, BigDecimal> draftIdTranAmountAmountMap = draftInfoEntrys.stream().collect(Collectors.toMap(
                    v -> v.getDynamicObject("draftbillinfo").getLong("id"),
                    o -> o.getBigDecimal("transamount"), (o1, o2) -> o1, HashMap::new));

                // 票据id，可用金额
                HashMap<Long, BigDecimal> draftIdAvailableAmountMap = Arrays.stream(draftBills).collect(Collectors
                    .toMap(v -> v.getLong("id"), o -> o.getBigDecimal("availableamount"), (o1, o2) -> o1, HashMap::new));

                // The three maps keep the first value when a draft id repeats. Because toMap
                // stores through Map.merge, a null transamount or log id on a cas_draftinfo row
                // makes the collect throw.
                Map<Long, Long> draftIdLogIdMap = draftInfoEntrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"),
                    o -> o.getLong("draftbilllogid"), (o1, o2) -> o1, HashMap::new));
                // The header carries the DELETE operation, this entity's name, billno and id. Each
                // draft becomes an ENDORSE sub-entry under it.
                DraftLockInfo draftLockInfo = new DraftLockInfo();
                draftLockInfo.setOperateType(LogOperateTypeEnum.DELETE.getValue());
                draftLockInfo.setSourceBillType(recBill.getDataEntityType().getName());
                draftLockInfo.setBizBillNo(recBill.getString("billno"));
                draftLockInfo.setSourceBillId(recBill.getLong("id"));
                List<DraftAmountLockSubInfo> subInfoList = new ArrayList<>(8);
                for (Long lockDraftId : draftBillIds) {
                    DraftAmountLockSubInfo draftAmountLockInfo = new DraftAmountLockSubInfo();
                    draftAmountLockInfo.setBillId(lockDraftId);
                    // If the draft was not loaded, its available amount falls back to zero.
                    // Without a cas_draftinfo row, the deal amount falls back to that available
                    // amount. Example: draft 7 with no row and availableamount 500 gets dealAmount
                    // 500; a draft neither loaded nor listed gets 0.
                    BigDecimal availableAmount = draftIdAvailableAmountMap.get(lockDraftId) == null ? BigDecimal.ZERO : draftIdAvailableAmountMap.get(lockDraftId);
                    BigDecimal transAmount = draftIdTranAmountAmountMap.get(lockDraftId) == null ? availableAmount : draftIdTranAmountAmountMap.get(lockDraftId);
                    draftAmountLockInfo.setDealAmount(transAmount);
                    // A missing log id becomes 0L. For bills from claim center bills, a draft
                    // whose log id EmptyUtil.isEmpty treats as empty is left out of the release.
                    Long draftLogId = draftIdLogIdMap.get(lockDraftId) == null ? 0L : draftIdLogIdMap.get(lockDraftId);
                    if (EmptyUtil.isEmpty(draftLogId) && isFromclaim) {
                        //来自认领且没有操作流水的票据不释放
                        continue;
                    }
                    draftAmountLockInfo.setBillLogId(draftLogId);
                    draftAmountLockInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());
                    draftAmountLockInfo.setOperateType(LogOperateTypeEnum.DELETE.getValue());
                    subInfoList.add(draftAmountLockInfo);
                }
                // A header whose drafts were all skipped is not sent.
                if (EmptyUtil.isNoEmpty(subInfoList) && subInfoList.size() > 0) {
                    draftLockInfo.setLockSubInfoList(subInfoList);
                    lockInfoList.add(draftLockInfo);
                }
            }
        }
        // releaseOrLockDraft is called once for all bills. The request is logged as JSON before
        // the call and a marker is logged after it.
        if (!CollectionUtils.isEmpty(lockInfoList)) {
            logger.info("ReceivingDeleteOp updateBillsByLog is start," + JSON.toJSONString(lockInfoList));
            draftLockServiceHelper.releaseOrLockDraft(lockInfoList);
            logger.info("ReceivingDeleteOp updateBillsByLog is end");
        }

    }

    /**
     * <p>回滚处理对象</p>
     * <p>
     * 对应回滚事务
     *
     * @param e 参数对象
     * @see AbstractOperationServicePlugIn#rollbackOperation(RollbackOperationArgs)
     */
    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        super.rollbackOperation(e);
        // Rollback goes to the same helper instance that endOperationTransaction used for
        // releaseOrLockDraft.
        draftLockServiceHelper.rollback();
    }

    /**
     * 删除时处理来源认领单、票据交易单等来源单据
     *
     * @param e 参数对象
     * @throws KDException
     */
    private void process_RecBillDeleteImpl(BeginOperationTransactionArgs e) throws KDException {
        // For each deleted bill, the source bill is handled by type: claim center bills have their
        // claim cancelled, or their hot bill removed; draft trade bills have their draw cancelled.
        // Bills that kept flag true are then written back to claims in one batch.
        DynamicObject[] recBills = e.getDataEntities();
        // operateOption is the inherited operation option. Its variables may carry chargereason
        // and cdm_drafttradebill_ignore.
        Map<String, String> param = operateOption.getVariables();

        // Each bill must have an org. Ids are collected per bill, duplicates included, to read
        // parameter cs114 for all orgs in one call.
        List<Long> orgIds = Arrays.stream(recBills)
            .map(o -> o.getDynamicObject("org").getLong("id"))
            .collect(Collectors.toList());
        Map<String, Object> orgParams = SystemParameterHelper.getSystemParamsByOrgIds(orgIds, "cs114");

        Map<Long, Boolean> claimbills = getClaimcenterbills(e.getDataEntities());
        List<Object> ar_Listens = new ArrayList<>(16);
        List<DynamicObject> writeBackObjs = new ArrayList<>(16);
        List<DynamicObject> saveObjs = new ArrayList<>(16);
        for (DynamicObject info : recBills) {
            Long orgid = info.getDynamicObject("org").getLong("id");
            String sourceBillType = info.getString("sourcebilltype");
            String hotAccount = info.getString("hotaccount");

            // The parameter is looked up by the org id turned into a string, and a missing value
            // counts as 0. Example: org 10 with value "2" and a HOTBILL bill runs checkJournal,
            // then skips source handling and claim write-back for that bill.
            int cs = orgParams.get(orgid + "") == null ? 0 : Integer.parseInt(orgParams.get(orgid + "").toString());
            if ((cs == 2 && HotAccountEnum.HOTBILL.getValue().equals(hotAccount))) {
                // 参数cs114为2且为热账单时，校验日记账后结束处理
                RecBillHepler.checkJournal(info);
                continue;
            }

            // flag becomes false only when a hot bill was found and deleted. That bill is then
            // left out of writeBackByClaimBatch.
            Boolean flag = true;
            if ("cas_claimcenterbill".equals(sourceBillType)) {
                // Bills whose source is not a claim center bill have no map entry. claimBol is
                // then null and the else branch cancels the claim.
                Boolean claimBol = claimbills.get(info.getLong("sourcebillid"));
                // 来源认领单标记了isunclaim时，判断是否存在热账单，有热账单在则删除热账单
                if (claimBol != null && claimBol) {
                    QFilter hotedAccountFilter = new QFilter("hotaccount", "=", HotAccountEnum.HOTEDBILL.getValue());
                    QFilter hotAccountFilter = new QFilter("hotaccount", "=", HotAccountEnum.HOTBILL.getValue());
                    QFilter actrecamtQf = new QFilter("actrecamt", "<", BigDecimal.ZERO);
                    QFilter largeQf = new QFilter("actrecamt", ">", BigDecimal.ZERO);
                    QFilter sourcebillidQf = new QFilter("sourcebillid", "=", info.get("sourcebillid"));
                    DynamicObjectCollection hotRecBills = QueryServiceHelper.query("cas_recbill", "id",
                            new QFilter[]{hotAccountFilter, actrecamtQf, sourcebillidQf});
                    if (hotRecBills != null && hotRecBills.size() == 1) {
                        DynamicObject hotBill = BusinessDataServiceHelper.loadSingle(hotRecBills.get(0).getLong("id"),
                            "cas_recbill");
                        // Journal booking is cancelled only when isNeedBook says the hot bill is
                        // booked. The hot bill is then deleted and its claim cancelled without
                        // reasons.
                        if (RecBillHepler.isNeedBook(hotBill)) {
                            //取消日记账登账
                            journalServiceAdapter.validateCancelBook(hotBill);
                            journalServiceAdapter.cancelBook(hotBill);
                        }
                        OperateServiceHelper.execOperate("deletenotvalidate", "cas_recbill", new Object[] {hotBill.getPkValue()}, OperateOption.create());
                        // 删除热账单的同时，关联的认领也取消
                        RecClaimBillHelper.claimCancelAccount(new String[]{info.getString("sourcebillid")}, sourceBillType, new String[0]);
                        // 被热账单恢复为暂未使用
                        flag = false;
                        // Again, exactly one HOTEDBILL bill with positive actrecamt on the same
                        // source must match. It gets its mark cleared and is queued both for AR
                        // notification and for saving.
                        DynamicObjectCollection hotedRecBills = QueryServiceHelper.query("cas_recbill", "id",
                                new QFilter[]{hotedAccountFilter, largeQf, sourcebillidQf});
                        if (hotedRecBills != null && hotedRecBills.size() == 1) {
                            hotBill = BusinessDataServiceHelper.loadSingle(hotedRecBills.get(0).getLong("id"), "cas_recbill");
                            hotBill.set("hotaccount", " ");
                            ar_Listens.add(hotBill.getPkValue());
                            saveObjs.add(hotBill);
                        }
                    }
                } else {
                    // 收款撤销，取消认领
                    Object reason = param.get("chargereason");
                    // A non-empty chargereason variable is passed as the single cancel reason.
                    // Otherwise an empty reason array is used.
                    if (CasHelper.isNotEmpty(reason)) {
                        RecClaimBillHelper.claimCancelAccount(new String[]{info.getString("sourcebillid")}, sourceBillType, new String[]{String.valueOf(reason)});
                    } else {
                        RecClaimBillHelper.claimCancelAccount(new String[]{info.getString("sourcebillid")}, sourceBillType, new String[0]);
                    }
                }
            } else if ("cdm_drafttradebill".equals(sourceBillType)) {
                // The draw is cancelled unless the option variable cdm_drafttradebill_ignore
                // equals "1". The call gets a one-element set holding the source draft trade bill
                // id.
                Object ignoreValidator = param.get("cdm_drafttradebill_ignore");
                if (null == ignoreValidator || !"1".equals(ignoreValidator)) {
                    //票据收款，撤销出票
                    Long draftTradeBillId = info.getLong("sourcebillid");
                    Set<Long> draftTradeBillIdSet = new HashSet<>();
                    draftTradeBillIdSet.add(draftTradeBillId);
                    PayBillHepler.callCancleDraw(draftTradeBillIdSet, false);
                }
            }
            // Sends the AR notification and saves the hoted bills queued so far.
            save(ar_Listens, saveObjs);
            if (flag) {
                writeBackObjs.add(info);
            }
        }
        // The claim write-back runs once, after the loop, for all bills collected with flag true.
        RecClaimBillHelper.writeBackByClaimBatch(writeBackObjs.toArray(new DynamicObject[0]), false);
    }

    /**
     * 保存被热
     *
     * @param ar_Listens 需通知应收的被热账单id
     * @param saveObjs   需保存的被热账单
     */
    private void save(List<Object> ar_Listens, List<DynamicObject> saveObjs) {
        // AR's rec service is called only when ids were queued, and the save happens only when
        // objects were queued. Empty lists make no remote call.
        if (ar_Listens.size() > 0) {
            DispatchServiceHelper.invokeBizService("fi", "ar", "RecBillListener", "rec", new Object[]{ar_Listens});
        }
        if (saveObjs.size() > 0) {
            SaveServiceHelper.save(saveObjs.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 按来源单据id查询认领单的isunclaim标记
     *
     * @param recBills 收款单
     * @return 认领单id与isunclaim
     */
    private Map<Long, Boolean> getClaimcenterbills(DynamicObject[] recBills) {
        // Source ids are deduplicated into a set. Only ids that match claim center bills come
        // back, so other source types are simply absent from the map.
        Set<Long> srcBillIds = Arrays.stream(recBills).map(o -> o.getLong("sourcebillid")).collect(Collectors.toSet());
        DynamicObjectCollection bills = QueryServiceHelper.query("cas_claimcenterbill", "id,isunclaim", new QFilter[]{new QFilter("id", "in", srcBillIds)});
        // toMap is given no merge function, which works here because the query returns each claim
        // center id once.
        return bills.stream().collect(Collectors.toMap(o -> o.getLong("id"), o -> o.getBoolean("isunclaim")));
    }

    /**
     * Deletes the gl_voucher records tracked in ai_daptracker for the given receipt bills. They
     * run through the ordinary delete operation, not deletenotvalidate.
     */
    private void deleteRedPunchVouchers(DynamicObject[] redPunchBills) {
        Set<Long> redPunchBillIds = Arrays.stream(redPunchBills).map(redPunchBill -> redPunchBill.getLong("id")).collect(Collectors.toSet());
        if (EmptyUtil.isEmpty(redPunchBillIds)) {
            return;
        }
        // Tracker rows are matched by source bill id together with bill type number cas_recbill,
        // so rows for other bill types with the same ids are excluded.
        QFilter redPunchVoucherFilter = new QFilter("sourcebillid", "in", redPunchBillIds).and("billtype.number", "=", "cas_recbill");
        DynamicObjectCollection redPunchVouchers = QueryServiceHelper.query("ai_daptracker", "sourcebillid,voucherid", redPunchVoucherFilter.toArray());
        if (EmptyUtil.isNoEmpty(redPunchVouchers)) {
            Set<Long> redPunchVoucherIds =
                redPunchVouchers.stream().map(redPunchVoucher -> redPunchVoucher.getLong("voucherid")).collect(Collectors.toSet());
            // Voucher ids are gathered into a set, so a voucher linked to several bills is deleted
            // once.
            OperateServiceHelper.execOperate("delete", "gl_voucher", redPunchVoucherIds.toArray(), OperateOption.create());
        }

    }
}
