/*
 * Builds refund and re-note parameters from cash bills and passes them to the payables
 * application. It either validates through a named service or registers that service in a
 * distributed transaction. The builders turn each bill into refund info keyed by entry id,
 * optionally replacing entrusted bills by their sources through RefundHelper. The source type
 * comes from the first bill with an ap_ or ar_ source. arApValidate and writerBackAP keep only
 * parameters with such source types and do nothing when none remain.
 */
package kd.fi.cas.business.writeback.ar;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.cas.business.writeback.ar.bean.RefundAndRenoteOrCancelParam;
import kd.fi.cas.business.writeback.ar.bean.Result;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.helper.RefundHelper;
import kd.fi.cas.refund.RefundEntryInfo;
import kd.fi.cas.refund.RefundPayBillInfo;
import kd.fi.cas.refund.RefundRenoteOrCancelParam;

/**
 * 退款退票（及取消）反写应收应付：校验走应付的校验服务，回写走应付的分布式事务服务
 */
public class ArWriteBackHelper {

    /** 源单是否应收、应付的单据 */
    public static boolean isArApSourceType(String sourceBillType) {
        // "ap_finapbill" and "ar_finarbill" give true, "er_" types give false, null gives false.
        return sourceBillType != null && (sourceBillType.startsWith("ap_") || sourceBillType.startsWith("ar_"));
    }

    /** 应付校验能否退款退票（或取消），不通过时抛出异常 */
    public static void arApValidate(Long revId, WriteBackOperateEnum operate, List<RefundRenoteOrCancelParam> params, String serviceName) {
        // Receivables parameters survive this filter too and are still sent to the "ap"
        // application below.
        List<RefundRenoteOrCancelParam> apParams = apParams(params);
        if (apParams.isEmpty()) {
            return;
        }
        // Parameters go out as one JSON string. The reply is round-tripped through JSON into
        // Result, so any map-shaped reply with code and errorInfo can be read.
        Object res = DispatchServiceHelper.invokeBizService("fi", "ap", serviceName, "validate", JSONObject.toJSONString(apParams));
        Result result = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(res), Result.class);
        // A reply that deserializes to null is treated as success.
        if (result != null && !"0".equals(result.getCode())) {
            throw new KDBizException(result.getErrorInfo());
        }
    }

    /** 在分布式事务中反写应付 */
    public static void writerBackAP(Long revId, WriteBackOperateEnum operate, List<RefundRenoteOrCancelParam> params, String serviceName) {
        List<RefundRenoteOrCancelParam> apParams = apParams(params);
        if (apParams.isEmpty()) {
            return;
        }
        // The session key joins operation value and receipt id, for example "refund_123" for
        // REFUND with revId 123. begin must come before register.
        ECGlobalSession.begin(operate.getValue() + "_" + revId, DBRoute.of("cas"), true);
        // Registers the payables service with the same JSON parameter list under the ap_finapbill
        // entity inside the session just begun.
        ECGlobalSession.register("fi", "ap", serviceName, JSONObject.toJSONString(apParams), "ap_finapbill", "");
    }

    /** 含委托付款时的退款退票参数：委托目标单换成源单，分录按本次退款的关联行 */
    @SuppressWarnings("unchecked")
    public static RefundRenoteOrCancelParam buildApRefundParam(DynamicObject[] bills, Map<Long, DynamicObject> entrustSourceBills,
                                                               Map<String, Object> param, WriteBackOperateEnum operate) {
        // releBillList holds the related rows of this refund. releWithInfo is true only for
        // Boolean.TRUE, so a missing key means false.
        List<DynamicObject> reles = (List<DynamicObject>) param.get("releBillList");
        boolean releWithInfo = Boolean.TRUE.equals(param.get("releWithInfo"));
        // Entrusted bills are swapped for their source bills from entrustSourceBills before entry
        // info is built.
        List<DynamicObject> writeBills = RefundHelper.replaceEntrustBills(bills, entrustSourceBills);
        // The bill type is taken from the first original bill, not the replaced one, and is null
        // for an empty array. revId must be a Long or the cast fails.
        RefundRenoteOrCancelParam result = new RefundRenoteOrCancelParam((Long) param.get("revId"),
                bills.length == 0 ? null : bills[0].getDataEntityType().getName(), sourceType(writeBills), operate.getValue());
        for (DynamicObject bill : writeBills) {
            // The pair's value is the entry-id-to-amount map that payBillInfo uses to pick
            // refunded entries.
            result.getRefundPayInfos().add(payBillInfo(bill, RefundHelper.getRefundEntryAndAmt(bill, reles, releWithInfo).getValue()));
        }
        return result;
    }

    /** 含委托付款时的取消退款退票参数：按单据上本收款单的退款记录 */
    public static RefundRenoteOrCancelParam buildApCancelRefundParam(Long revId, List<DynamicObject> bills,
                                                                     Map<Long, DynamicObject> entrustSourceBills, WriteBackOperateEnum operate) {
        List<DynamicObject> writeBills = RefundHelper.replaceEntrustBills(bills.toArray(new DynamicObject[0]), entrustSourceBills);
        RefundRenoteOrCancelParam result = new RefundRenoteOrCancelParam(revId,
                bills.isEmpty() ? null : bills.get(0).getDataEntityType().getName(), sourceType(writeBills), operate.getValue());
        for (DynamicObject bill : writeBills) {
            // Amounts come from each bill's refund records for this receipt, not from the current
            // release rows.
            result.getRefundPayInfos().add(payBillInfo(bill, refundAmtOfRev(bill, revId)));
        }
        return result;
    }

    /** 付款单退款退票反写应付的校验参数：分录的退款金额 */
    public static RefundAndRenoteOrCancelParam buildRefundRenoteParam(DynamicObject payBill, long revId, WriteBackOperateEnum operate) {
        RefundAndRenoteOrCancelParam param = new RefundAndRenoteOrCancelParam(payBill.getLong("id"), revId,
                payBill.getString("sourcebilltype"), operate.getValue());
        for (DynamicObject entry : payBill.getDynamicObjectCollection("entry")) {
            // Every entry is put in, including ones whose e_refundamt is null. A repeated entry id
            // keeps the last amount.
            param.getEntryRefundAmt().put(entry.getLong("id"), entry.getBigDecimal("e_refundamt"));
        }
        return param;
    }

    /** 单据的退款信息：分录id -> 退款金额 */
    public static RefundPayBillInfo payBillInfo(DynamicObject bill, Map<Long, BigDecimal> entryRefundAmt) {
        // One info per bill, carrying bill id, bill number and source bill id.
        RefundPayBillInfo info = new RefundPayBillInfo(bill.getLong("id"), bill.getString("billno"), bill.getLong("sourcebillid"));
        for (DynamicObject entry : bill.getDynamicObjectCollection("entry")) {
            BigDecimal amt = entryRefundAmt.get(entry.getLong("id"));
            // Entries without an amount in the map are left out, so only refunded entries reach
            // the payables service.
            if (amt == null) {
                continue;
            }
            // Each entry keeps its source entry id plus payment biz type and core bill fields, so
            // the payables side can find the matching lines.
            RefundEntryInfo entryInfo = new RefundEntryInfo(entry.getLong("id"), entry.getLong("e_sourcebillentryid"), amt);
            entryInfo.setPaymentBizType(entry.getString("e_paymentbiztype"));
            entryInfo.setCoreBillType(entry.getString("e_corebilltype"));
            entryInfo.setCoreBillId(entry.getLong("e_corebillid"));
            entryInfo.setCoreBillEntryId(entry.getLong("e_corebillentryid"));
            info.getEntryInfos().add(entryInfo);
        }
        return info;
    }

    /** 单据上某收款单的退款记录：分录id -> 退款金额 */
    public static Map<Long, BigDecimal> refundAmtOfRev(DynamicObject bill, Long revId) {
        Map<Long, BigDecimal> amt = new HashMap<>(8);
        for (DynamicObject rev : bill.getDynamicObjectCollection("refundrevlist")) {
            if (revId.equals(rev.getLong("revid"))) {
                // Several records for the same entry are summed. Records of 30 and 20 on entry 5
                // give 5 -> 50.
                amt.merge(rev.getLong("pentryid"), rev.getBigDecimal("refundamt"), BigDecimal::add);
            }
        }
        return amt;
    }

    private static String sourceType(List<DynamicObject> bills) {
        // The first bill with an ap_ or ar_ source decides the type. If none has one, the type is
        // null and apParams later drops the parameter.
        return bills.stream().map(b -> b.getString("sourcebilltype")).filter(ArWriteBackHelper::isArApSourceType).findFirst().orElse(null);
    }

    private static List<RefundRenoteOrCancelParam> apParams(List<RefundRenoteOrCancelParam> params) {
        return params.stream().filter(p -> isArApSourceType(p.getSourceBillType())).collect(Collectors.toList());
    }
}
