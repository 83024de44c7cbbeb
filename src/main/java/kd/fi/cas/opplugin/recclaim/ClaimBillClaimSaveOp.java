/*
 * Runs on saving claim bills: it registers three validators and, inside the operation transaction,
 * prepares each bill before amounts are written back. Every bill gets its reject reason cleared,
 * its merge flag set false and its claim amount recomputed from the pay or receipt entries. Each
 * bill then yields ClaimCoreInfo built against a reference bill, preferring its own stored copy,
 * then its source claim bill if it has one, else null, and gets its header payment or receiving
 * type reconciled with its entries. RecClaimHelper.writeBackAmt writes all collected core info
 * back in one call after the loop.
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
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.BusinessTypeEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.RecClaimHelper;
import kd.fi.cas.info.ClaimCoreInfo;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.ClaimBillSaveSubmitValidator;
import kd.fi.cas.validator.claimbill.ClaimBillAutoRenoteValidator;
import kd.fi.cas.validator.recclaim.ClaimBillSaveValidator;

public class ClaimBillClaimSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        //操作校验器
         ClaimBillSaveValidator validator = new ClaimBillSaveValidator();
        validator.setEntityKey("cas_claimbill");
        e.addValidator(new ClaimBillSaveSubmitValidator());
        e.addValidator(validator);
        e.addValidator(new ClaimBillAutoRenoteValidator());
        super.onAddValidators(e);
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        super.onPreparePropertys(args);
        List<String> lst = args.getFieldKeys();
        // 头、分录
        lst.addAll(EntityPropertyHelper.getPropertys("cas_claimbill"));
        lst.addAll(EntityPropertyHelper.getEntryPropertys("cas_claimbill", "entryentity"));
        // The payentity rows are loaded too because the claim amount and the payment type filling
        // read them.
        lst.addAll(EntityPropertyHelper.getEntryPropertys("cas_claimbill", "payentity"));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] infos = e.getDataEntities();
        // 收集所有源头认领单id
        List<Long> sourceClaimIdList = Arrays.stream(infos).map(o ->o.getLong("sourceclaimid")).collect(Collectors.toList());
        // 收集所有单据id，因为需要参照原是认领单的业务类型对应的金额
        List<Long> claimIdList = Arrays.stream(infos).map(o ->o.getLong("id")).collect(Collectors.toList());
        // Own ids and source ids go into one query, so the map finds a bill's stored copy by its
        // id and its source bill by the source id; an id with no stored row simply has no entry.
        claimIdList.addAll(sourceClaimIdList);
        final String DbClaimType = "cas_claimbill";
        Map<Long, DynamicObject> sourceClaimBillMap = null;
        // The list holds two ids per bill, so this check fails only when no bills were passed.
        if (claimIdList.size() > 0) {
            DynamicObject[] sourceClaimBill = BusinessDataServiceHelper.load(DbClaimType, "id,entryentity.e_corebilltype,entryentity.e_corebillid,entryentity.claimdimension,entryentity.claimcomtrol,entryentity.e_corebillentryid,entryentity.e_receivableamt", new QFilter[]{new QFilter("id", "in", claimIdList)});
            sourceClaimBillMap = Arrays.stream(sourceClaimBill)
                    .collect(Collectors.toMap(o -> o.getLong("id"), Function.identity()));
        }
        List<ClaimCoreInfo> claimCoreInfoList = new ArrayList<>(10);

        for (DynamicObject info: infos) {
            // 将拒绝原因置空
            info.set("rejectreason",null);
            //填充公共字段isnoticemerge存储的结果默认为未合并false
            info.set("isnoticemerge",false);
            BigDecimal claimamount = BigDecimal.ZERO;
            //统计填充认领金额字段，付款金额不为零时取付款分录，否则取收款分录
            BigDecimal payAmount = info.getBigDecimal("payamount");
            // A non-zero header pay amount selects the payment entries, otherwise the receipt
            // entries; for example pay amount 100 with payable amounts 60 and 40 gives a claim
            // amount of 100, while pay amount 0 with receivable amounts 30 and 20 gives 50.
            if (payAmount.compareTo(BigDecimal.ZERO) != 0){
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
            info.set("claimamount",null); //先置空
            info.set("claimamount",claimamount);
            // 通过当前单据id取出原是单据
            if (null == sourceClaimBillMap) {
                RecClaimHelper.getClaimCoreInfo(info, null, claimCoreInfoList);
            } else {
                Long sourceclaimid = info.getLong("sourceclaimid");
                if (EmptyUtil.isNoEmpty(sourceclaimid)) {
                    //可能是选单认领单，不能贸然取其源头单id
                    DynamicObject dbClaimBill = sourceClaimBillMap.get(info.getLong("id"));
                    // The stored copy of the bill wins over the source bill; the source bill
                    // becomes the reference only when this bill has no stored row yet.
                    if(CasHelper.isNotEmpty(dbClaimBill)){
                        //取原本保存的认领单对象，它会保存业务类型对应的金额数据
                        RecClaimHelper.getClaimCoreInfo(info, dbClaimBill, claimCoreInfoList);
                    }else{
                        //取源头单参照对象，它会保存业务类型对应的金额数据
                        DynamicObject sourceclaim = sourceClaimBillMap.get(sourceclaimid);
                        RecClaimHelper.getClaimCoreInfo(info, sourceclaim, claimCoreInfoList);
                    }
                } else {
                    //无源头单，取自身
                    DynamicObject dbClaimBill = sourceClaimBillMap.get(info.getLong("id"));
                    if(CasHelper.isNotEmpty(dbClaimBill)){
                        //取原本保存的认领单对象，它会保存业务类型对应的金额数据
                        RecClaimHelper.getClaimCoreInfo(info, dbClaimBill, claimCoreInfoList);
                    }else{
                        //没取到，传null
                        RecClaimHelper.getClaimCoreInfo(info, null, claimCoreInfoList);
                    }
                }
                // 填充收付款类型
                String businessType = info.getString("businesstype");
                // 是否是付款认领申请
                if(Arrays.asList(new String[] {BusinessTypeEnum.PAY.getName(), BusinessTypeEnum.PAY.getValue()}).contains(businessType)) {
                    fillPayType(info);
                } else {
                    fillRecType(info);
                }
            }
        }
        // 回写金额
        RecClaimHelper.writeBackAmt(claimCoreInfoList);
    }

    /**
     * Reconciles the header payment type and the multipaymenttype flag with the payentity rows.
     * Several distinct entry types set the flag and, if the header is empty, the first default
     * type; a single type with no blank rows clears the flag and fills an empty header from it; a
     * single type next to blank rows changes nothing; no typed rows copies a header type into
     * every row. For example rows A, A and blank leave the bill as it is, while rows A and B mark
     * it multi-type.
     */
    private void fillPayType (DynamicObject bill) {
        if (bill == null) {
            return;
        }
        // 获取默认付款类型
        QFilter qFilter = new QFilter("biztype", "=", "110");
        qFilter.and(new QFilter("default", "=", "1"));
        qFilter.and(new QFilter("enable", "=", "1"));
        DynamicObject[] paymentBillType = BusinessDataServiceHelper.load("cas_paymentbilltype",
                "id,biztype,ispartpayment", new QFilter[] { qFilter });
        DynamicObject payType = bill.getDynamicObject("paytype");

        // 去重,用含有判断代替
        Set<DynamicObject> entryPayTypes = new HashSet<>(4);
        DynamicObjectCollection payEntries = bill.getDynamicObjectCollection("payentity");
        // 分录内码是否为空
        boolean isHaveNull = false;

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
                    bill.set("paytype", paymentBillType[0]);
                }
            } else {
                // 是否有空值
                if (isHaveNull) {
                    // Mixed typed and blank rows leave both the header and the flag untouched.
                    return;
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
            // 是否有头内码
            if (payType != null) {
                // With no typed row, an existing header type is pushed down to every row and the
                // flag cleared; an empty header leaves everything unchanged.
                if (payEntries != null && payEntries.size() > 0) {
                    bill.set("multipaymenttype", Boolean.FALSE);
                    // 给分录填上
                    for (DynamicObject entry : payEntries) {
                        entry.set("e_paymenttype", payType);
                    }
                }
            }
        }
    }
    /**
     * Mirrors fillPayType for receipts: it reconciles recpaytype and multireceivingtype with the
     * entryentity rows' e_receivingtype, using the enabled default receiving type from
     * cas_receivingbilltype when rows hold several types and the header is empty. For example rows
     * A and A with an empty header set recpaytype to A and clear the flag.
     */
    private void fillRecType(DynamicObject bill) {
        if (bill == null) {
            return;
        }
        // 获取默认收款类型
        QFilter qFilter = new QFilter("biztype", "=", "110");
        qFilter.and(new QFilter("default", "=", "1"));
        qFilter.and(new QFilter("enable", "=", "1"));
        DynamicObject[] receivingBillType = BusinessDataServiceHelper.load("cas_receivingbilltype",
                "id,biztype,ispartreceivable", new QFilter[] { qFilter });
        DynamicObject recType = bill.getDynamicObject("recpaytype");

        // 去重,用含有判断代替
        Set<DynamicObject> entryRecTypes = new HashSet<>(4);
        DynamicObjectCollection recEntries = bill.getDynamicObjectCollection("entryentity");
        // 分录内码是否为空
        boolean isHaveNull = false;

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
            if (entryRecTypes.size() > 1) {
                bill.set("multireceivingtype", Boolean.TRUE);
                if (recType == null && receivingBillType.length > 0) {
                    // The first default found is used when several are returned.
                    bill.set("recpaytype", receivingBillType[0]);
                }
            } else {
                // 是否有空值
                if (isHaveNull) {
                    return;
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
            // 是否有头内码
            if (recType != null) {
                if (recEntries != null && recEntries.size() > 0) {
                    bill.set("multireceivingtype", Boolean.FALSE);
                    // 给分录填上
                    for (DynamicObject entry : recEntries) {
                        entry.set("e_receivingtype", recType);
                    }
                }
            }
        }
    }

}
