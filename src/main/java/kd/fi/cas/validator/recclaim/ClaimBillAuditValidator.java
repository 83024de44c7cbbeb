/*
 * Checks a batch of claim bills before audit and adds an error message to each bill that fails a
 * check. It first locks each distinct claim notice number through DataLocker. Keys it locks are
 * kept in successLatKeys, which getSuccessLatKeys exposes, and failed keys go into a local set. It
 * then bulk-loads the unclaimed amounts from cas_claimannounce, the organization parameters and
 * the cas_claimcenterbill notice records, and groups the batch by notice number. Each bill then
 * goes through these checks in order: lock failure, empty detail entries, missing notice, notice
 * status against claim type, payer consistency for zero amounts, and an over-claim check that adds
 * up the amounts of all bills in the batch that share one notice.
 */
package kd.fi.cas.validator.recclaim;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.BusinessTypeEnum;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.enums.ClaimTypeEnum;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.mutex.impl.DataLocker;
import kd.fi.cas.util.EmptyUtil;

public class ClaimBillAuditValidator extends AbstractValidator {

    /** 最终成功加锁的key */
    private Set<String> successLatKeys = new HashSet<>(2);

    /**
     * 最终已成功申请锁key
     * @return 返回申请成功的key
     */
    public Set<String> getSuccessLatKeys() {
        // Returns the field itself rather than a copy, so callers see exactly the keys that
        // batchLock put in during validate; before validate runs the set is empty.
        return successLatKeys;
    }


    @Override
    public void validate() {
        // A new locker is created on each validate call, so no lock object is shared between
        // batches.
        DataLocker dataLocker = new DataLocker();
        // Collecting into a Set collapses duplicates, so two bills on the same notice produce only
        // one lock key for that notice number.
        Set<String> claimNoSet = Arrays.stream(dataEntities).map(o -> {
            DynamicObject claimData = o.getDataEntity();
            return claimData.getString("claimno");
        }).collect(Collectors.toSet());

        // 申请锁, 获取加锁失败的key
        Set<String> failedLatKeys = new HashSet<>(claimNoSet.size());
        // Both result sets are handed to the locker to be filled; the loop below rejects every
        // bill whose notice number ends up in failedLatKeys.
        dataLocker.batchLock(claimNoSet, successLatKeys, failedLatKeys, "cas_claimannounce", "ClaimBillClaimAuditOp");

        //获取未认领金额
        Map<String, BigDecimal> unClaimAmountMap = new HashMap<>(claimNoSet.size());
        QFilter qf = new QFilter("billno", "in", claimNoSet);
        // The announce record's billno is the claim bill's claimno, so the map is keyed by notice
        // number for the over-claim check near the end of the loop.
        DataSet ds = QueryServiceHelper.queryDataSet("queryClaimAnnounce", "cas_claimannounce", "billno,unclaimamount"
                , qf.toArray(), "");
        while (ds.hasNext()) {
            Row row = ds.next();
            unClaimAmountMap.put(row.getString("billno"), row.getBigDecimal("unclaimamount"));
        }
        // The DataSet is closed once all rows are read into the map, before any per-bill work
        // starts.
        ds.close();

        //获取业务组织参数
        List<Long> orgIds = Arrays.stream(dataEntities).map(o -> o.getDataEntity()
                .getDynamicObject("org").getLong("id")).distinct().collect(Collectors.toList());
        // The result is keyed by the org id as a String, which is why the lookup in the loop uses
        // String.valueOf(orgId).
        Map<String, Map<String, Object>> orgParams = SystemParameterHelper.getSystemParamsByOrgIds(orgIds);

        QFilter billnoQf = new QFilter("billno", "in", claimNoSet);
        // Notice numbers with no matching record are simply absent from the index built next, and
        // the loop reports them as cancelled; Collectors.toMap throws IllegalStateException if two
        // loaded records share a billno.
        DynamicObject[] bills = BusinessDataServiceHelper.load("cas_claimcenterbill",
                "id,billno,claimstatus,recpaytype,paymenttype,recpayer", new QFilter[]{billnoQf});
        //按单据编号索引认领通知单
        Map<String, DynamicObject> billNo_claimCenterBill = Arrays.stream(bills)
                .collect(Collectors.toMap(bill -> bill.getString("billno"), Function.identity()));

        //按通知单号分组本批认领单
        Map<String, List<ExtendedDataEntity>> claimDataMap = Arrays.stream(dataEntities).filter(Objects::nonNull)
                .collect(Collectors.groupingBy(o -> o.getDataEntity().getString("claimno")));

        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject claimData = data.getDataEntity();
            String claimno = claimData.getString("claimno");
            // A bill whose notice could not be locked gets one error and skips every later check.
            if(failedLatKeys.contains(claimno)){
                String msg = String.format(ResManager.loadKDString("认领通知单【%s】获取锁失败，请稍后在试。",
                        "ClaimBillAuditValidator_1", "fi-cas-opplugin"), claimno);
                this.addMessage(data, msg, ErrorLevel.Error);
                continue;
            }
            DynamicObjectCollection entryCol = claimData.getDynamicObjectCollection("entryentity");
            // An empty detail list adds an error but does not skip the rest of the loop, so one
            // bill can collect several messages.
            if (entryCol == null || entryCol.size() < 1) {
                String msg = ResManager.loadKDString("请填写认领单，收款认领明细数据。",
                        "ClaimBillSubmitValidator_1", "fi-cas-opplugin");
                this.addMessage(data, msg, ErrorLevel.Error);
            }

            //判断通知单是否还存在
            DynamicObject cas_claimnoticebill = billNo_claimCenterBill.get(claimno);
            // A notice that was not found gets an error and skips the remaining checks, which all
            // need the notice's fields.
            if (EmptyUtil.isEmpty(cas_claimnoticebill)) {
                String msg = ResManager.loadKDString("认领单已取消通知认领。",
                        "ClaimBillSubmitValidator_5", "fi-cas-opplugin");
                this.addMessage(data, msg, ErrorLevel.Error);
                continue;
            } else {
                //获取通知单的认领状态，和认领单的认领类型。
                String claimtype = claimData.getString("claimtype");
                // The three checks below pair each claim type with the notice statuses it allows:
                // CLAIM allows WAIT, PART or CLAIMED; CHANGE allows SURE or CHANGE; APPEAL and
                // ADJUST allow SURE or APPEAL. For example, a CLAIM bill on a SURE notice fails
                // only the first check.
                String claimstatus = cas_claimnoticebill.getString("claimstatus");
                //认领状态：待认领、部分认领、已认领；
                if (StringUtils.equals(claimtype, ClaimTypeEnum.CLAIM.getValue())
                        && !ClaimStatusEnum.WAIT.getValue().equals(claimstatus)
                        && !ClaimStatusEnum.PART.getValue().equals(claimstatus)
                        && !ClaimStatusEnum.CLAIMED.getValue().equals(claimstatus)) {
                    String msg = ResManager.loadKDString("通知单不为待认领、部分认领、已认领，无法审核认领单，请进行申诉处理。",
                            "ClaimBillSubmitValidator_7", "fi-cas-opplugin");
                    this.addMessage(data, msg, ErrorLevel.Error);
                }

                //变更状态：已确认、变更中； 变更单
                if (StringUtils.equals(claimtype, ClaimTypeEnum.CHANGE.getValue())
                        && !ClaimStatusEnum.SURE.getValue().equals(claimstatus)
                        && !ClaimStatusEnum.CHANGE.getValue().equals(claimstatus)) {
                    String msg = ResManager.loadKDString("认领通知单不为已确认、变更中的状态，无法审核变更单。",
                            "ClaimBillSubmitValidator_8", "fi-cas-opplugin");
                    this.addMessage(data, msg, ErrorLevel.Error);
                }

                //状态：已确认、申诉中；申诉单
                if ((StringUtils.equals(claimtype, ClaimTypeEnum.APPEAL.getValue()) ||
                        StringUtils.equals(claimtype, ClaimTypeEnum.ADJUST.getValue()))
                        && !ClaimStatusEnum.SURE.getValue().equals(claimstatus)
                        && !ClaimStatusEnum.APPEAL.getValue().equals(claimstatus)) {
                    String msg = ResManager.loadKDString("通知单不为已确认、申诉中，无法审核申诉单。",
                            "ClaimBillSubmitValidator_9", "fi-cas-opplugin");
                    this.addMessage(data, msg, ErrorLevel.Error);
                }
                //认领单认领金额为0时

                BigDecimal payAmount = claimData.getBigDecimal("payamount");
                // This runs only when the notice is PART or CLAIMED and the bill's payamount is
                // exactly zero, and it compares paymenttype and recpayer as plain strings. A
                // difference in either field raises the error.
                if ((ClaimStatusEnum.PART.getValue().equals(claimstatus)
                        || ClaimStatusEnum.CLAIMED.getValue().equals(claimstatus)) && payAmount.compareTo(BigDecimal.ZERO) == 0) {
                    //通知单的支付方式、收款/付款人
                    String paymenttype = cas_claimnoticebill.getString("paymenttype");
                    String recpayer = cas_claimnoticebill.getString("recpayer");
                    //认领单的支付方式、收款/付款人
                    String paymenttypeStr = claimData.getString("paymenttype");
                    String recpayerDy = claimData.getString("recpayer");
                    if (!StringUtils.equals(paymenttypeStr, paymenttype) || !StringUtils.equals(recpayerDy, recpayer)) {
                        String msg = ResManager.loadKDString("认领通知单与认领单付款人数据存在不一致。",
                                "ClaimBillSubmitValidator_3", "fi-cas-opplugin");
                        this.addMessage(data, msg, ErrorLevel.Error);
                    }
                }

                //业务组织
                Long orgId = claimData.getDynamicObject("org").getLong("id");
                // The org parameter cs120 decides whether the over-claim check runs; when it is
                // false and the bill is a CLAIM, the amounts are added up and compared.
                Boolean isExcess = (Boolean) orgParams.get(String.valueOf(orgId)).get("cs120");
                if (!isExcess && StringUtils.equals(claimtype, ClaimTypeEnum.CLAIM.getValue())) {
                    String businessType = claimData.getString("businesstype");
                    BigDecimal sumActamt = BigDecimal.ZERO;
                    // The field that is summed depends on businesstype: PAY uses e_payactamt from
                    // payentity, while REC and RECTICKET use e_actamt from entryentity. Any other
                    // type leaves the sum at zero.
                    if (BusinessTypeEnum.PAY.getValue().equals(businessType)) {
                        DynamicObjectCollection entryEntity = claimData.getDynamicObjectCollection("payentity");
                        for (DynamicObject dynamicObject : entryEntity) {
                            BigDecimal e_payActAmt = dynamicObject.getBigDecimal("e_payactamt");
                            sumActamt = sumActamt.add(e_payActAmt);
                        }
                    } else if (BusinessTypeEnum.REC.getValue().equals(businessType)
                            || BusinessTypeEnum.RECTICKET.getValue().equals(businessType)) {
                        DynamicObjectCollection entryentity = claimData.getDynamicObjectCollection("entryentity");
                        for (DynamicObject dynamicObject : entryentity) {
                            BigDecimal e_actamt = dynamicObject.getBigDecimal("e_actamt");
                            sumActamt = sumActamt.add(e_actamt);
                        }
                    }
                    // The group holds every bill in this batch with the same notice number, the
                    // current bill included, so the sum covers everything being audited against
                    // that notice together.
                    List<ExtendedDataEntity> claimDataList = claimDataMap.get(claimData.getString("claimno"));
                    if (null != claimDataList && claimDataList.size() > 0) {
                        for (ExtendedDataEntity extendedDataEntity : claimDataList) {
                            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                            // The current bill's own amount was already added above, so matching
                            // its billno here prevents counting it twice.
                            if (claimData.getString("billno").equals(dataEntity.getString("billno"))) {
                                continue;
                            }
                            String busType = dataEntity.getString("businesstype");
                            if (BusinessTypeEnum.PAY.getValue().equals(busType)) {
                                DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("payentity");
                                for (DynamicObject dynamicObject : entryEntity) {
                                    BigDecimal e_payActAmt = dynamicObject.getBigDecimal("e_payactamt");
                                    sumActamt = sumActamt.add(e_payActAmt);
                                }
                            } else if (BusinessTypeEnum.REC.getValue().equals(busType)
                                    || BusinessTypeEnum.RECTICKET.getValue().equals(busType)) {
                                DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity");
                                for (DynamicObject dynamicObject : entryentity) {
                                    BigDecimal e_actamt = dynamicObject.getBigDecimal("e_actamt");
                                    sumActamt = sumActamt.add(e_actamt);
                                }
                            }
                        }
                    }
                    BigDecimal unClaimAmount = BigDecimal.ZERO;
                    // A notice with no announce row is treated as having zero unclaimed amount, so
                    // any nonzero sum then fails.
                    if (unClaimAmountMap.get(claimno) != null) {
                        unClaimAmount = unClaimAmountMap.get(claimno);
                    }
                    // Signs are dropped before comparing. For example, this bill's 100 plus
                    // another bill's 50 gives 150, and an unclaimed amount of -120 gives a diff of
                    // 150 - 120 = 30 > 0, which raises the error.
                    BigDecimal diff = sumActamt.abs().subtract(unClaimAmount.abs());
                    if (diff.compareTo(BigDecimal.ZERO) > 0) {
                        String msg = ResManager.loadKDString("该认领通知单存在其他的已审核认领处理单，本次认领金额大于实际的未认领金额，请确认。",
                                "ClaimBillAuditValidator_0", "fi-cas-opplugin");
                        this.addMessage(data, msg, ErrorLevel.Error);
                    }
                }
            }
        }
    }
}
