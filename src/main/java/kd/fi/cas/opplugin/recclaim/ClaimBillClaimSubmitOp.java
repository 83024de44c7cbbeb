/*
 * Runs the submit operation for claim bills (cas_claimbill). It loads every header and entry field
 * and registers three validators. Inside the transaction it recomputes each bill's claim amount,
 * collects core-bill write-back data and fills payment or receiving types, then does one batch
 * write-back. After the transaction, bills whose receivable entries point at certain core bill
 * types get an over-amount write-back check, and the return and rollback handlers release the
 * locks that the shared submit validator recorded.
 */
package kd.fi.cas.opplugin.recclaim;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.helper.RecBillOverAmountHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.BusinessTypeEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.RecClaimHelper;
import kd.fi.cas.info.ClaimCoreInfo;
import kd.fi.cas.mutex.impl.DataLocker;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.ClaimBillSaveSubmitValidator;
import kd.fi.cas.validator.claimbill.ClaimBillAutoRenoteValidator;
import kd.fi.cas.validator.recclaim.ClaimBillSubmitValidator;

public class ClaimBillClaimSubmitOp extends AbstractOperationServicePlugIn {
    /**
     * Releases the locks recorded by the submit validator, from both onReturnOperation and
     * rollbackOperation.
     */
    DataLocker dataLocker  = new DataLocker();
    /**
     * Kept as a field rather than created inside onAddValidators, so the return and rollback
     * handlers can read the lock keys it recorded for the bills that passed.
     */
    ClaimBillSubmitValidator validator = new ClaimBillSubmitValidator();
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        super.onPreparePropertys(args);
        // Adding every header, entryentity and payentity property makes these fields available on
        // the data entities that later steps read and set, including the pay and receiving type
        // fields.
        List<String > lst = args.getFieldKeys();
        lst.addAll(EntityPropertyHelper.getPropertys("cas_claimbill"));
        //分录单据体
        lst.addAll(EntityPropertyHelper.getEntryPropertys("cas_claimbill","entryentity"));
        lst.addAll(EntityPropertyHelper.getEntryPropertys("cas_claimbill","payentity"));
    }
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The entity key is set on the shared instance before it is registered; the other two
        // validators are created new on each call.
        validator.setEntityKey("cas_claimbill");
        e.addValidator(new ClaimBillSaveSubmitValidator());
        e.addValidator(this.validator);
        e.addValidator(new ClaimBillAutoRenoteValidator());
        super.onAddValidators(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] infos = e.getDataEntities();
        //加载当前认领单及其源认领单
        List<Long> sourceClaimIdList = Arrays.stream(infos).map(o->o.getLong("sourceclaimid")).collect(Collectors.toList());
        List<Long> claimIdList = Arrays.stream(infos).map(o->o.getLong("id")).collect(Collectors.toList());
        claimIdList.addAll(sourceClaimIdList);
        Map<Long, DynamicObject> sourceClaimBillMap = null;
        if (claimIdList.size() > 0) {
            DynamicObject[] sourceClaimBill = BusinessDataServiceHelper.load("cas_claimbill",
                    "id,entryentity.e_corebilltype,entryentity.claimdimension,entryentity.claimcomtrol,entryentity.e_corebillid,entryentity.e_corebillentryid,entryentity.e_receivableamt",
                    new QFilter[]{new QFilter("id","in", claimIdList)});
            sourceClaimBillMap = Arrays.stream(sourceClaimBill).collect(Collectors.toMap(o->o.getLong("id"), Function.identity()));
        }
        // Collects core-bill amounts for all bills; RecClaimHelper.writeBackAmt gets the whole
        // list once, after the loop.
        List<ClaimCoreInfo> claimCoreInfoList = new ArrayList<>(10);
        for (DynamicObject info : infos) {
            // Resubmission clears any earlier rejection reason and resets the notice-merge flag
            // before the amounts are recalculated.
            info.set("rejectreason",null);//清除驳回原因
            info.set("isnoticemerge",false);//是否通知合并
            BigDecimal claimamount = BigDecimal.ZERO;
            BigDecimal payAmount = info.getBigDecimal("payamount");
            //认领付款分录
            if(payAmount.compareTo(BigDecimal.ZERO) != 0){
                DynamicObjectCollection payentityColl = info.getDynamicObjectCollection("payentity");
                if(EmptyUtil.isNoEmpty(payentityColl)){
                    for(DynamicObject dynamicObject : payentityColl){
                        claimamount = claimamount.add(dynamicObject.getBigDecimal("e_payableamt"));
                    }
                }
            }else{
                DynamicObjectCollection entryentity = info.getDynamicObjectCollection("entryentity");
                if(EmptyUtil.isNoEmpty(entryentity)){
                    for(DynamicObject dynamicObject : entryentity){
                        claimamount = claimamount.add(dynamicObject.getBigDecimal("e_receivableamt"));
                    }
                }
            }
            info.set("claimamount",null);
            info.set("claimamount",claimamount);
            if (null == sourceClaimBillMap) {
                //释放核心单据
                RecClaimHelper.getClaimCoreInfo(info, null, claimCoreInfoList);
            } else {
                //判断是否存在源认领单
                Long sourceclaimid = info.getLong("sourceclaimid");
                // Lookup order: a stored bill with this bill's own id is used first. Only when
                // there is none does the source claim supply the comparison amounts, and a bill
                // with neither passes null, as in the release case.
                if (EmptyUtil.isNoEmpty(sourceclaimid)) {
                    //库中已有同ID认领单时，按其更新核心单据分录金额
                    DynamicObject dbClaimBill = sourceClaimBillMap.get(info.getLong("id"));
                    if(CasHelper.isNotEmpty(dbClaimBill)){
                        RecClaimHelper.getClaimCoreInfo(info, dbClaimBill, claimCoreInfoList);
                    } else {
                        //按源认领单更新核心单据分录金额
                        DynamicObject sourceclaim = sourceClaimBillMap.get(sourceclaimid);
                        RecClaimHelper.getClaimCoreInfo(info, sourceclaim, claimCoreInfoList);
                    }
                } else {
                    //库中已有同ID认领单时，按其更新核心单据分录金额
                    DynamicObject dbClaimBill = sourceClaimBillMap.get(info.getLong("id"));
                    if(CasHelper.isNotEmpty(dbClaimBill)){
                        RecClaimHelper.getClaimCoreInfo(info, dbClaimBill, claimCoreInfoList);
                    } else {
                        //释放核心单据
                        RecClaimHelper.getClaimCoreInfo(info, null, claimCoreInfoList);
                    }
                }
                // businesstype is matched against both the name and the value of
                // BusinessTypeEnum.PAY. Any other value, including null, takes the receiving-type
                // fill.
                String businessType = info.getString("businesstype");
                if(Arrays.asList(BusinessTypeEnum.PAY.getName(),BusinessTypeEnum.PAY.getValue()).contains(businessType)){
                    fillPayType(info);
                }else{
                    fillRecType(info);
                }
            }

        }
        //调用公共回写
        RecClaimHelper.writeBackAmt(claimCoreInfoList);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] infos = e.getDataEntities();
        for(DynamicObject info : infos){
            // The over-amount write-back check with the SUBMIT operation runs only for bills that
            // isNeedValidate accepts.
            if(isNeedValidate(info)){
                RecBillOverAmountHelper.getWriteBackVad(info,WriteBackOperateEnum.SUBMIT,false);
            }
        }

    }

    /**
     * Returns true at the first entryentity row whose e_corebilltype is fr_glreim_paybill,
     * fr_glreim_recbill or ar_finarbill. Pay entries are not inspected, so a bill with no
     * receivable rows returns false.
     */
    private  boolean isNeedValidate(DynamicObject info){
        DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity");
        for(DynamicObject entry:entrys){
            if("fr_glreim_paybill".equals(entry.getString("e_corebilltype")) || "fr_glreim_recbill".equals(entry.getString("e_corebilltype")) ){
                return true;
            }else if("ar_finarbill".equals(entry.getString("e_corebilltype"))){
                return true;
            }
        }
        return false;
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        // On a normal return, releases the keys the submit validator recorded for passing bills,
        // under the cas_claimannounce lock group.
        dataLocker.batchRelease(validator.getSuccessLatKeys(), "cas_claimannounce", "ClaimBillClaimSubmitOp");
        super.onReturnOperation(e);
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        // Performs the same release when the transaction rolls back, so those locks are not left
        // held after a failure; unlike onReturnOperation, it does not call the superclass.
        dataLocker.batchRelease(validator.getSuccessLatKeys(), "cas_claimannounce", "ClaimBillClaimSubmitOp");
    }

    /**
     * Reconciles the header paytype with the e_paymenttype of the payentity rows. Several distinct
     * row types set multipaymenttype to true and, if the header is empty, give the header the
     * first loaded default type. Exactly one distinct type with no empty rows sets the flag to
     * false and fills an empty header with that type. If no row has a type, a non-empty header is
     * copied into every row.
     */
    private void fillPayType(DynamicObject bill){
        if (bill == null) {
            return;
        }

        // Looks up enabled default payment bill types with biztype 110. The query runs on every
        // call, but its result is read only in the several-distinct-types branch.
        QFilter qFilter = new QFilter("biztype", "=", "110")
                .and(new QFilter("default", "=", "1"))
                .and(new QFilter("enable", "=", "1"));
        DynamicObject[] paymentBillType = BusinessDataServiceHelper.load("cas_paymentbilltype",
                "id,biztype,ispartpayment",
                new QFilter[]{qFilter});
        DynamicObject payType = bill.getDynamicObject("paytype");
        // The number of distinct types collected here, together with isHaveNull, selects the
        // branch below.
        Set<DynamicObject> entryPayTypes = new HashSet<>(4);
        DynamicObjectCollection payEntries = bill.getDynamicObjectCollection("payentity");
        boolean isHaveNull = false;//加载数据存在空的情况下
        if (payEntries != null && payEntries.size() > 0) {
            for (DynamicObject entry : payEntries) {
                DynamicObject ePaymentType = entry.getDynamicObject("e_paymenttype");
                if (ePaymentType != null) {
                    entryPayTypes.add(ePaymentType);
                } else {
                    isHaveNull = true;
                }
            }
        }
        if (entryPayTypes != null && entryPayTypes.size() > 0) {
            if (entryPayTypes.size() > 1) {
                bill.set("multipaymenttype", Boolean.TRUE);
                if (payType == null && paymentBillType.length > 0) {
                    //如果主表付款类型为空，则取默认付款类型
                    bill.set("paytype", paymentBillType[0]);
                }
            } else {
                // Example: rows typed A, A and empty give one distinct type with isHaveNull true,
                // so the method returns without setting the flag, the header or the empty row.
                if (isHaveNull) {
                    return ;
                }
                DynamicObject ePaymentType = entryPayTypes.iterator().next();
                if (payType == null) {
                    bill.set("multipaymenttype", Boolean.FALSE);
                    bill.set("paytype", ePaymentType);
                } else {
                    bill.set("multipaymenttype", Boolean.FALSE);
                }
            }
        } else {
            //如果分录付款类型全部为空，则用主表付款类型回填分录
            if (payType != null && payEntries != null && payEntries.size() > 0) {
                // Reached only when no row has a payment type. A header type B with two empty rows
                // sets both rows to B.
                bill.set("multipaymenttype", Boolean.FALSE);
                for (DynamicObject entry : payEntries) {
                    entry.set("e_paymenttype", payType);
                }
            }
        }
    }

    /**
     * Mirrors fillPayType for the receiving side, using cas_receivingbilltype, the header
     * recpaytype, the e_receivingtype of the entryentity rows and the multireceivingtype flag,
     * with the same four outcomes.
     */
    private void fillRecType(DynamicObject bill){
        if (bill == null) {
            return;
        }

        QFilter qFilter = new QFilter("biztype", "=", "110")
                .and(new QFilter("default", "=", "1"))
                .and(new QFilter("enable", "=", "1"));
        DynamicObject[] receivingBillType = BusinessDataServiceHelper.load("cas_receivingbilltype",
                "id,biztype,ispartreceivable",
                new QFilter[]{qFilter});
        DynamicObject recType = bill.getDynamicObject("recpaytype");
        Set<DynamicObject> entryRecTypes = new HashSet<>(4);
        DynamicObjectCollection recEntries = bill.getDynamicObjectCollection("entryentity");
        boolean isHaveNull = false;//加载数据存在空的情况下
        if (recEntries != null && recEntries.size() > 0) {
            for (DynamicObject entry : recEntries) {
                DynamicObject eReceivingType = entry.getDynamicObject("e_receivingtype");
                if (eReceivingType != null) {
                    entryRecTypes.add(eReceivingType);
                } else {
                    isHaveNull = true;
                }
            }
        }
        if (entryRecTypes != null && entryRecTypes.size() > 0) {
            // With several distinct receiving types the flag is set to true. A header that is
            // already set is kept; otherwise it takes the first loaded default receiving type, if
            // one exists.
            if (entryRecTypes.size() > 1) {
                bill.set("multireceivingtype", Boolean.TRUE);
                if (recType == null && receivingBillType.length > 0) {
                    //如果主表收款类型为空，则取默认收款类型
                    bill.set("recpaytype", receivingBillType[0]);
                }
            } else {
                // One distinct receiving type alongside untyped rows leaves the bill unchanged,
                // including the flag.
                if (isHaveNull) {
                    return ;
                }
                DynamicObject eReceivingType = entryRecTypes.iterator().next();
                if (recType == null) {
                    bill.set("multireceivingtype", Boolean.FALSE);
                    bill.set("recpaytype", eReceivingType);
                } else {
                    bill.set("multireceivingtype", Boolean.FALSE);
                }
            }
        } else {
            //如果分录收款类型全部为空，则用主表收款类型回填分录
            if (recType != null && recEntries != null && recEntries.size() > 0) {
                // Reached only when no receivable row has a type and the header does. The header
                // type is then copied into every entryentity row.
                bill.set("multireceivingtype", Boolean.FALSE);
                for (DynamicObject entry : recEntries) {
                    entry.set("e_receivingtype", recType);
                }
            }
        }
    }

}
