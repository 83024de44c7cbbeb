/*
 * Runs inside the delete transaction of claim bills and undoes their effect on related bills.
 * Bills in change status first have their source claim bills set back to confirmed in a separate
 * transaction. Each bill then yields ClaimCoreInfo entries, built against its source claim bill
 * when it has one, and RecClaimHelper.writeBackAmt writes them all back in one batch. For bills
 * with a source, the receipt bills pushed down from the matching claim notice bill are scanned for
 * settlement parameters, and all of these go to the remote ReceiptClaimSetlleService in a single
 * call at the end.
 */
package kd.fi.cas.opplugin.recclaim;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.enums.HotAccountEnum;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.RecClaimHelper;
import kd.fi.cas.info.ClaimCoreInfo;
import kd.fi.cas.util.EmptyUtil;

public class ClaimBillClaimDeleteOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(ClaimBillClaimDeleteOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        final List<String> fieldKeys = e.getFieldKeys();
        // Loads every header and entryentity property so the helper methods below can read any
        // claim field they need.
        fieldKeys.addAll(EntityPropertyHelper.getPropertys("cas_claimbill"));
        fieldKeys.addAll(EntityPropertyHelper.getEntryPropertys("cas_claimbill", "entryentity"));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] infos = e.getDataEntities();
        // 收集所有源头认领单id
        List<Long> sourceClaimIdList = Arrays.stream(infos).map(o -> o.getLong("sourceclaimid")).collect(Collectors.toList());
        final String DbClaimType = "cas_claimbill";
        //认领单和认领收款单的实体名称
        final String DbReceiptType = "cas_claimcenterbill";
        Map<Long, DynamicObject> sourceClaimBillMap = null;
        // The list holds one id per bill, duplicates included, so this check fails only when no
        // bills are passed; the source bills are loaded with just the entry fields used for
        // write-back.
        if (sourceClaimIdList.size() > 0) {
            DynamicObject[] sourceClaimBill = BusinessDataServiceHelper.load(DbClaimType, "id,entryentity.e_corebilltype,entryentity.claimdimension,entryentity.claimcomtrol,entryentity.e_corebillid,entryentity.e_corebillentryid,entryentity.e_receivableamt", new QFilter[]{new QFilter("id", "in", sourceClaimIdList)});
            sourceClaimBillMap = Arrays.stream(sourceClaimBill)
                    .collect(Collectors.toMap(o -> o.getLong("id"), Function.identity()));
        }

        // A set, so each claim number appears once in the query for claim notice bills
        // (cas_claimcenterbill).
        Set<String> claimNoSet = Arrays.stream(infos).map(o -> o.getString("claimno")).collect(Collectors.toSet());
        // 认领收款单
        QFilter qFilter = new QFilter("billno", "in", claimNoSet);
        DynamicObject[] claimNoticeBills = BusinessDataServiceHelper.load(DbReceiptType, "id,billno", new QFilter[]{qFilter});
        Map<String, DynamicObject> claimNoticeBillMap = null;
        // The map stays null when no notice bill matches; bill numbers must be unique here because
        // Collectors.toMap throws IllegalStateException on a repeated key.
        if (EmptyUtil.isNoEmpty(claimNoticeBills)) {
            claimNoticeBillMap = Arrays.stream(claimNoticeBills).collect(Collectors.toMap(o -> o.getString("billno"), Function.identity()));
        }

        List<ClaimCoreInfo> claimCoreInfoList = new ArrayList<>(10);
        List<Map<String, Object>> paramList = new ArrayList<>(10);
        // Claim numbers already settled, so several bills sharing one claim number add its
        // settlement parameters only once.
        Set<String> settledClaimNoSet = new HashSet<>();
        // 依据id查找出源单id，然后加载，更改状态，保存，再回写
        for (DynamicObject info : infos) {
            String claimStatus = info.getString("claimstatus");
            if (ClaimStatusEnum.CHANGE.getValue().equals(claimStatus)) {
                // 变更中的认领单：将其源单状态恢复为已确认
                Set<Long> detailSet = CasBotpHelper.getSrcBillByDestBill((Long) info.getPkValue(), DbClaimType, DbClaimType);
                DynamicObject[] thisSrcDetails = BusinessDataServiceHelper.load(detailSet.toArray(), MetadataServiceHelper.getDataEntityType(DbClaimType));
                Arrays.stream (thisSrcDetails).forEach(v -> v.set("claimstatus", ClaimStatusEnum.SURE.getValue()));
                // The restored status is saved in a new transaction of its own rather than in the
                // operation's transaction.
                try (TXHandle tx = TX.requiresNew()) {
                    SaveServiceHelper.save(thisSrcDetails);
                }
            }

            Long sourceclaimid = info.getLong("sourceclaimid");
            //不为无来源认领单以及原是已经写回认领收款单的业务认领单
            if (EmptyUtil.isNoEmpty(sourceclaimid) && null != sourceClaimBillMap) {
                DynamicObject sourceclaim = sourceClaimBillMap.get(sourceclaimid);
                RecClaimHelper.getClaimCoreInfo(sourceclaim, info, claimCoreInfoList);

                // 认领收款单回写执行结算算法
                String claimNo = info.getString("claimno");
                // Set.add returns false for a claim number seen before, which skips the repeat.
                if (settledClaimNoSet.add(claimNo)) {
                    paramList.addAll(receiptClaimSettleService(claimNo,claimNoticeBillMap));
                }
            } else {
                // 新增认领单回写差额和认领信息
                RecClaimHelper.getDelClaimCoreInfo(info, claimCoreInfoList);
            }
        }
        // 回写批量修改源认领单
        RecClaimHelper.writeBackAmt(claimCoreInfoList);
        // One remote call settles the entries of all bills; when no entry qualified, the service
        // is not called at all.
        if (paramList.size() > 0) {
            logger.info("begin ClaimBillClaimDeleteOp ReceiptClaimSetlleService : " + paramList);
            DispatchServiceHelper.invokeBizService("fi", "ar", "ReceiptClaimSetlleService", "settle", new Object[]{paramList});
        }
    }

     /**
      * Builds settlement parameters for one claim number: it looks up the claim notice bill, asks
      * the BOTP tracker for receipt bills (cas_recbill) pushed down from it, and turns each
      * qualifying entry into a map. An empty list comes back when the number is empty, the notice
      * map is null, no notice bill matches, or no receipt bill follows. For example, a receipt
      * with billstatus D and two entries, one against ar_finarbill with claimcomtrol set and one
      * not, adds exactly one map.
      */
     private List<Map<String, Object>> receiptClaimSettleService(String claimNo, Map<String, DynamicObject> claimNoticeBillMap){
         List<Map<String, Object>> paramList = new ArrayList<>(10);
         // 查找由认领收款单下推生成的收款单
         if (EmptyUtil.isNoEmpty(claimNo) && claimNoticeBillMap != null) {
             DynamicObject claimNoticeBill = claimNoticeBillMap.get(claimNo);
             //认领收款单存在才进行相关校验
             if (EmptyUtil.isNoEmpty(claimNoticeBill)) {
                 Long id =  claimNoticeBill.getLong("id");
                 // The tracker result maps each target entity name to the ids of its bills, so
                 // only the cas_recbill entry is read.
                 Map<String, HashSet<Long>> targetRecBills = BFTrackerServiceHelper
                         .findTargetBills("cas_claimcenterbill",new Long[] {id});
                 //下游收款单对象集合
                 HashSet<Long> targetEntityRecIds = targetRecBills.get("cas_recbill");
                 if (!CollectionUtils.isEmpty(targetEntityRecIds)) {
                     DynamicObject[] recBills = BusinessDataServiceHelper
                             .load(targetEntityRecIds.toArray(), MetadataServiceHelper.getDataEntityType("cas_recbill"));
                     for(DynamicObject recBill : recBills) {
                         // Receipts marked as hot bills in either hot-account state are skipped
                         // entirely.
                         if (HotAccountEnum.HOTBILL.getValue().equals(recBill.getString("hotaccount")) || HotAccountEnum.HOTEDBILL.getValue().equals(recBill.getString("hotaccount"))) {
                             continue;
                         }
                         String billStatus = recBill.getString("billstatus");
                         // Only receipts whose billstatus is D contribute entries.
                         if("D".equals(billStatus)) {
                             // 获取收款单分录
                             DynamicObjectCollection recEntryColl = recBill.getDynamicObjectCollection("entry");
                             for (DynamicObject recEntry : recEntryColl) {
                                 // 过滤只有应收单
                                 if ("ar_finarbill".equals(recEntry.get("e_corebilltype")) && recEntry.getBoolean("claimcomtrol")) {
                                     Map<String, Object> map = new HashMap<>();
                                     // 收款单id
                                     map.put("recbillid", recBill.getLong("id"));
                                     // 收款单分录id
                                     map.put("recbillentryid", recEntry.getLong("id"));
                                     // 应收单id
                                     map.put("corebillid", Long.valueOf(recEntry.getString("e_corebillid")));
                                     // 应收分录
                                     map.put("corebillentryid", recEntry.getLong("e_corebillentryid"));
                                     // 金额
                                     map.put("receivableamt", recEntry.getBigDecimal("e_receivableamt"));
                                     // 结算组织
                                     map.put("settleorg", recEntry.getDynamicObject("e_settleorg").getLong("id"));
                                     // 是否生成日记账
                                     map.put("needbuildjournal", Boolean.FALSE);
                                     paramList.add(map);
                                 }
                             }
                         }
                     }
                 }
             }
         }
         return paramList;
    }
}
