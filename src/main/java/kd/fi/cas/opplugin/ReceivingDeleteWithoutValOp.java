/*
 * Releases the drafts held by receiving bills settled by draft or check when those bills are
 * deleted. For each qualifying bill it reads the linked drafts, loads their available amounts, and
 * takes the per-draft trade amount and log id from the cas_draftinfo entries. From these it builds
 * one main lock record per bill with one sub-record per draft. After all bills it sends every
 * record to the draft lock service in a single call, and the same service helper instance is
 * rolled back if the operation rolls back.
 */
package kd.fi.cas.opplugin;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.paysche.bean.DraftAmountLockSubInfo;
import kd.fi.cas.business.paysche.bean.DraftLockInfo;
import kd.fi.cas.business.paysche.serive.DraftLockServiceHelper;
import kd.fi.cas.enums.LogBizTypeEnum;
import kd.fi.cas.enums.LogOperateTypeEnum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 收款单 删除无校验操作插件，释放关联票据
 */
public class ReceivingDeleteWithoutValOp extends AbstractOperationServicePlugIn {
    /**
     * Logs skipped bills and the start and end of the release call.
     */
    private static Log logger= LogFactory.getLog(ReceivingDeleteWithoutValOp.class);
    /**
     * One helper per plugin instance, shared by endOperationTransaction, which releases drafts
     * through it, and rollbackOperation, which calls its rollback.
     */
    private DraftLockServiceHelper draftLockServiceHelper=new DraftLockServiceHelper();


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Loads the draft links, the cas_draftinfo entry fields, and the description and source
        // fields that endOperationTransaction checks.
        List<String> lst = e.getFieldKeys();
        lst.add("draftbill");
        lst.add("isunclaim");
        lst.add("hotaccount");
        lst.add("receivingtype");
        lst.add("sourcebillid");
        lst.add("sourcebilltype");
        lst.add("settletype");

        lst.add("sourcebilltype");
        lst.add("txt_description");
        lst.add("txt_description_tag");
        lst.add("billno");

        lst.add("cas_draftinfo");
        lst.add("cas_draftinfo.transamount");
        lst.add("cas_draftinfo.draftbilllogid");
        lst.add("cas_draftinfo.draftbillinfo");

        lst.add("draftbillinfo");
        lst.add("draftbilllogid");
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

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        List<DraftLockInfo> lockInfoList=new ArrayList(10);
        DynamicObject[] recBills = e.getDataEntities();
        for(DynamicObject recBill:recBills){
            DynamicObject settleType = recBill.getDynamicObject("settletype");
            String sourcebilltype = recBill.getString("sourcebilltype");
            boolean isFromcdm = "cdm_drafttradebill".equals(sourcebilltype);
            boolean isFromclaim = "cas_claimcenterbill".equals(sourcebilltype);
            boolean typeDraft = BaseDataHelper.isSettleTypeDraft(settleType);
            //支票类结算方式
            boolean checkDraft = BaseDataHelper.isSettleTypeCheck(settleType);
            String txt_description=recBill.getString("txt_description");
            // A bill whose description equals the localized text for endorsement inside the draft
            // pool is treated as a pool endorsement and releases nothing.
            boolean isAlloc= ResManager.loadKDString("票据池内背书", "ReceivRecOp_1", "fi-cas-opplugin", new Object[0]).equals(txt_description);
            //票据类或支票类结算方式，且非来源cdm、非票据池内背书
            if ((typeDraft || checkDraft) && !isFromcdm && !isAlloc) {
                DynamicObjectCollection draftbillColl = recBill.getDynamicObjectCollection("draftbill");
                DynamicObjectCollection draftInfoEntrys = recBill.getDynamicObjectCollection("cas_draftinfo");
                if( draftbillColl.size()>0 ){
                    //一条主日志下多条子日志
                    List<Long> draftBillIds =  draftbillColl.stream().map( v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
                    DynamicObject[] draftBills = BusinessDataServiceHelper.load("cdm_draftbillf7", "amount,availableamount",
                            new QFilter[]{new QFilter("id", "in", draftBillIds)});
                    // These maps are keyed by draft id; if two cas_draftinfo rows point to the
                    // same draft, the first row's transamount and log id are kept.
                    HashMap<Long, BigDecimal> draftIdTranAmountAmountMap = (HashMap)draftInfoEntrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"),
                            o -> o.getBigDecimal("transamount"),(o1, o2) -> o1, HashMap::new));
                    HashMap<Long, BigDecimal> draftIdAvailableAmountMap = Arrays.stream(draftBills).collect(Collectors.toMap(v -> v.getLong("id"),
                            o -> o.getBigDecimal("availableamount"), (o1, o2) -> o1,HashMap::new));
                    Map<Long, Long> draftIdLogIdMap = (Map)draftInfoEntrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"),
                            o -> o.getLong("draftbilllogid"), (o1, o2) -> o1, HashMap::new));
                    // One main record per bill marks a delete by this entity, with the bill number
                    // and id; the sub-records built below hang under it.
                    DraftLockInfo draftLockInfo = new DraftLockInfo();
                    draftLockInfo.setOperateType(LogOperateTypeEnum.DELETE.getValue());
                    draftLockInfo.setSourceBillType(recBill.getDataEntityType().getName());
                    draftLockInfo.setBizBillNo(recBill.getString("billno"));
                    draftLockInfo.setSourceBillId(recBill.getLong("id"));
                    List<DraftAmountLockSubInfo> subInfoList = new ArrayList<>(8);
                    for(Long lockDraftId: draftBillIds){
                        DraftAmountLockSubInfo draftAmountLockInfo = new DraftAmountLockSubInfo();
                        draftAmountLockInfo.setBillId(lockDraftId);
                        // The deal amount falls back in steps: transamount from the draft info,
                        // else the draft's available amount, else zero. Example: a draft with
                        // transamount 500 deals 500, one with no info row and available 300 deals
                        // 300, one found in neither deals 0.
                        BigDecimal availableAmount = draftIdAvailableAmountMap.get(lockDraftId)==null? BigDecimal.ZERO: draftIdAvailableAmountMap.get(lockDraftId);
                        BigDecimal transAmount = draftIdTranAmountAmountMap.get(lockDraftId)==null? availableAmount: draftIdTranAmountAmountMap.get(lockDraftId);
                        draftAmountLockInfo.setDealAmount(transAmount);
                        // A draft with no logged id gets 0; for claim-center bills any id that
                        // EmptyUtil reports empty is skipped instead of sent.
                        Long draftLogId = draftIdLogIdMap.get(lockDraftId)==null?0L: draftIdLogIdMap.get(lockDraftId);
                        //来源认领中心单且无日志id时跳过
                        if( EmptyUtil.isEmpty(draftLogId)&& isFromclaim){
                            continue;
                        }
                        draftAmountLockInfo.setBillLogId(draftLogId);
                        draftAmountLockInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());
                        draftAmountLockInfo.setOperateType(LogOperateTypeEnum.DELETE.getValue());
                        subInfoList.add(draftAmountLockInfo);
                    }
                    // A bill whose drafts were all skipped adds no main record.
                    if(EmptyUtil.isNoEmpty(subInfoList)&& subInfoList.size()>0){
                        draftLockInfo.setLockSubInfoList(subInfoList);
                        lockInfoList.add(draftLockInfo);
                    }
                }
            } else {
                logger.info("is not draftType or is from cdm"+recBill.getString("billno"));
            }
        }
        // The release call is made once for all bills, and not at all when no bill produced a
        // record.
        if(!CollectionUtils.isEmpty(lockInfoList)){
            logger.info("ReceivingDeleteOp updateBillsByLog is start,"+ JSON.toJSONString(lockInfoList));
            draftLockServiceHelper.releaseOrLockDraft(lockInfoList);
            logger.info("ReceivingDeleteOp updateBillsByLog is end");
        }
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        super.rollbackOperation(e);
        // Rolls back through the same helper instance used in endOperationTransaction.
        draftLockServiceHelper.rollback();
    }
}
