/*
 * Static operations on payment bills: settlement-type checks, write-backs to the letter-of-credit
 * and draft services, removal of source links, the journal eligibility check, entry amount locking
 * and the settlement-record lookup. The methods share no state; each one works only on the bills
 * or ids passed in. The two letter-of-credit service calls pass the operate option's variables, or
 * an empty map when the option is null. Arrival write-back tasks go through WriteBackTaskHelper
 * instead. The one-argument isLCSettlement builds on the two-argument check and decides which
 * bills writeBackArrival sends.
 */
package kd.fi.cas.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.writeback.AbstractWriteBackConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasBotpHelper;

/**
 * 付款单业务处理
 */
public class PayBillHepler {

    /**
     * 红冲付款单：生成金额取反的红字付款单（热账单），原单标记为被热账单
     */
    public static DynamicObject dealReverse(DynamicObject payBill) {
        // Delegates entirely to RecBillHepler.reverse, stamping the current time; the returned
        // object is whatever that call builds.
        return RecBillHepler.reverse(payBill, new Date());
    }

    /**
     * 结算方式类别是否为指定类别
     */
    public static boolean isLCSettlement(DynamicObject settleType, SettleMentTypeEnum type) {
        // A null settlement type yields false instead of an exception, but type itself must be
        // non-null.
        return settleType != null && type.getValue().equals(settleType.getString("settlementtype"));
    }

    /**
     * 是否信用证结算：结算方式类别为信用证且填写了结算号（信用证号）
     */
    public static boolean isLCSettlement(DynamicObject payBill) {
        String settletNumber = payBill.getString("settletnumber");
        // A credit settlement type whose settlement number is null, empty or only whitespace does
        // not count as LC settlement.
        return isLCSettlement(payBill.getDynamicObject("settletype"), SettleMentTypeEnum.CREDIT)
                && settletNumber != null && !settletNumber.trim().isEmpty();
    }

    /**
     * 回写到单（到港清关）信息
     */
    public static void payApplyBillWriteBackArrival(List<DynamicObject> payBills, WriteBackOperateEnum operate,
                                                    Class<? extends AbstractWriteBackConsumer> consumer) {
        for (DynamicObject payBill : payBills) {
            // Each bill is queued as its own task, so a list of n bills adds n realtime tasks.
            payApplyBillWriteBackArrival(payBill, operate, consumer);
        }
    }

    public static void payApplyBillWriteBackArrival(DynamicObject payBill, WriteBackOperateEnum operate,
                                                    Class<? extends AbstractWriteBackConsumer> consumer) {
        Map<String, Object> param = new HashMap<>(2);
        param.put("info", payBill);
        // The bill goes to the lc_arrival task under the info key, and consumer is passed through
        // unchanged.
        WriteBackTaskHelper.addRealtimeTask(payBill, "lc_arrival", operate, consumer, param);
    }

    public static void batchPayApplyBillWriteBackArrival(DynamicObject[] payBills, WriteBackOperateEnum operate,
                                                         Class<? extends AbstractWriteBackConsumer> consumer) {
        // Arrays.asList wraps the array, so this simply reuses the list overload.
        payApplyBillWriteBackArrival(Arrays.asList(payBills), operate, consumer);
    }

    /**
     * 信用证开立的付款单回写信用证
     *
     * @param operate      付款单操作：save、pay、delete
     * @param bizCondition 是否满足回写条件
     */
    public static void writeBackLetterCredit(String operate, boolean bizCondition, OperateOption option, DynamicObject[] payBills) {
        // When the caller's business condition fails, nothing is dispatched, not even an empty
        // call.
        if (!bizCondition) {
            return;
        }
        // Only bills with the letter-of-credit opening type and a non-blank settlement number
        // qualify. This is a different type from the CREDIT check that the arrival write-back
        // uses.
        List<Long> ids = Arrays.stream(payBills)
                .filter(b -> isLCSettlement(b.getDynamicObject("settletype"), SettleMentTypeEnum.CREDITOPEN)
                        && b.getString("settletnumber") != null && !b.getString("settletnumber").trim().isEmpty())
                .map(b -> b.getLong("id")).collect(Collectors.toList());
        // No remote call is made when no bill qualifies, so an empty id list is never sent.
        if (!ids.isEmpty()) {
            DispatchServiceHelper.invokeBizService("tmc", "lc", "CasLetterCreditService", "writeBackLetterCredit",
                    operate, ids, option == null ? new HashMap<String, String>(0) : option.getVariables());
        }
    }

    /**
     * 信用证结算的付款单保存时回填到单（到港清关）
     */
    public static void writeBackArrival(OperateOption option, DynamicObject[] payBills) {
        // Uses the one-argument isLCSettlement: the CREDIT type plus a non-blank settlement
        // number.
        List<Long> ids = Arrays.stream(payBills).filter(PayBillHepler::isLCSettlement)
                .map(b -> b.getLong("id")).collect(Collectors.toList());
        if (!ids.isEmpty()) {
            DispatchServiceHelper.invokeBizService("tmc", "lc", "CasLetterCreditService", "writeBackArrival",
                    ids, option == null ? new HashMap<String, String>(0) : option.getVariables());
        }
    }

    /**
     * 撤销票据交易单的出票
     *
     * @param draftTradeBillIds 票据交易单id
     * @param dealByPsd         是否由排程处理
     */
    public static void callCancleDraw(Set<Long> draftTradeBillIds, boolean dealByPsd) {
        // The set is copied into a list before dispatch, and the remote method receives that list
        // together with the dealByPsd flag.
        DispatchServiceHelper.invokeBizService("tmc", "cdm", "DraftTradeBillService", "cancelDraw",
                new ArrayList<>(draftTradeBillIds), dealByPsd);
    }

    /**
     * 付款单退单、作废时删除与源单的关联关系
     */
    public static void payBillOpDelRela(OperateOption option, DynamicObject[] payBills) {
        for (DynamicObject payBill : payBills) {
            String sourceBillType = payBill.getString("sourcebilltype");
            long sourceBillId = payBill.getLong("sourcebillid");
            // Bills with a blank source type or a source id of 0 have no link to remove. Every
            // other bill makes its own delete call.
            if (sourceBillType != null && !sourceBillType.trim().isEmpty() && sourceBillId != 0L) {
                CasBotpHelper.deleteRation(sourceBillType, new Long[]{sourceBillId}, payBill.getLong("id"));
            }
        }
    }

    /**
     * 票据是否都在来源付款申请单上
     */
    public static boolean checkDraftAllInPayApplyBill(DynamicObject payBill, List<Long> draftIds) {
        // Loads only the id and the draft rows of the source application bill; if the source bill
        // cannot be loaded, the check fails.
        DynamicObject payApplyBill = BusinessDataServiceHelper.loadSingle(payBill.getLong("sourcebillid"), "cas_payapplybill",
                "id,cas_draftinfo.draftbillinfo");
        if (payApplyBill == null) {
            return false;
        }
        Set<Long> applyDraftIds = new HashSet<>(8);
        for (DynamicObject row : payApplyBill.getDynamicObjectCollection("cas_draftinfo")) {
            DynamicObject draft = row.getDynamicObject("draftbillinfo");
            if (draft != null) {
                applyDraftIds.add(draft.getLong("id"));
            }
        }
        // Because this is a containsAll check, an empty draftIds list passes whenever the source
        // bill exists, and duplicate ids make no difference.
        return applyDraftIds.containsAll(draftIds);
    }

    /**
     * 付款单是否需要登记日记账：有付款金额、付款账户，且不是票据结算
     */
    public static boolean isNeedBookJournal(DynamicObject payBill) {
        boolean hasAccount = payBill.getDynamicObject("payeracctbank") != null || payBill.getDynamicObject("payeracctcash") != null;
        // Example: bank account set, actpayamt 100 and a non-draft settlement type give true. An
        // actpayamt of 0 gives false whatever the account.
        return hasAccount && BigDecimal.ZERO.compareTo(payBill.getBigDecimal("actpayamt")) != 0
                && !BaseDataHelper.isSettleTypeDraft(payBill.getDynamicObject("settletype"));
    }

    /**
     * 应付单下推的付款单：锁定明细应付金额
     */
    public static void lockEntryAmtForApBill(List<DynamicObject> payBills) {
        lockEntryAmt("ap_finapbill", payBills);
    }

    /**
     * 锁定来源单据下推的付款单明细金额：已锁定金额为应付金额，未锁定金额为0
     */
    public static void lockEntryAmt(String sourceBillType, List<DynamicObject> payBills) {
        for (DynamicObject payBill : payBills) {
            // Bills from any other source type are left untouched, so a mixed list can be passed
            // in.
            if (!sourceBillType.equals(payBill.getString("sourcebilltype"))) {
                continue;
            }
            for (DynamicObject entry : payBill.getDynamicObjectCollection("entry")) {
                // The whole payable amount becomes locked: a payable amount of 500 gives locked
                // 500 and unlocked 0.
                entry.set("e_lockamt", entry.getBigDecimal("e_payableamt"));
                entry.set("e_unlockamt", BigDecimal.ZERO);
            }
        }
    }

    /**
     * 存在结算记录的单据id（作为主方或辅方）
     *
     * @param billIds    单据id
     * @param entityName 单据实体
     * @param mainField  结算记录主方单据id字段
     * @param asstField  结算记录辅方单据id字段
     */
    public static Set<Long> getViewSettle(List<Long> billIds, String entityName, String mainField, String asstField) {
        // Receipt bills are checked against receivable settlement records; every other entity is
        // checked against payable records.
        String settleEntity = "cas_recbill".equals(entityName) ? "ar_settlerecord" : "ap_settlerecord";
        Set<Long> settled = new HashSet<>(billIds.size());
        DynamicObjectCollection mains = QueryServiceHelper.query(settleEntity, mainField, new QFilter(mainField, "in", billIds).toArray());
        mains.forEach(r -> settled.add(r.getLong(mainField)));
        DynamicObjectCollection assts = QueryServiceHelper.query(settleEntity, asstField, new QFilter(asstField, "in", billIds).toArray());
        assts.forEach(r -> settled.add(r.getLong(asstField)));
        // retainAll limits the result to the requested ids. Example: ids [1,2,3], main-side
        // matches {1} and assistant-side matches {3} give {1,3}.
        settled.retainAll(billIds);
        return settled;
    }
}
