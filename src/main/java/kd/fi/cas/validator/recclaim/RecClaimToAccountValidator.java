/*
 * Validates claim notices before their claim result is confirmed, adding one error message per
 * failed rule instead of stopping at the first. Before the loop it batch-loads the full
 * cas_claimcenterbill notices, the downstream cas_recbill receipts in submitted, audited or "E"
 * status, and each org's cs113 system parameter, so the loop itself runs no queries. Entities with
 * a nonzero payamount get only a balance check over their payentity rows. All other entities are
 * checked against the reloaded notice for status, amounts, required fields, merge state and
 * blocking downstream receipts.
 */
package kd.fi.cas.validator.recclaim;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.enums.MergeStatusEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.SystemParameterHelper;

/**
 * 收款认领通知单-确认认领结果操作校验器
 */
public class RecClaimToAccountValidator extends AbstractValidator {
    @Override
    public void validate() {
        // Primary keys of the entities being validated; they are used both to reload the notices
        // and as the sourcebillid filter for receipts.
        List<Object> claimIdList = Arrays.stream(this.dataEntities)
                .map(o -> o.getDataEntity().getPkValue()).collect(Collectors.toList());
        //认领关联的通知单
        DynamicObject[] claimNoticeDts = BusinessDataServiceHelper.load(claimIdList.toArray(),
                MetadataServiceHelper.getDataEntityType("cas_claimcenterbill"));
        //<通知单ID，通知单数据>
        Map<Object, DynamicObject> claimNoticeMap = Arrays.stream(claimNoticeDts)
                .collect(Collectors.toMap(o -> o.getPkValue(), Function.identity()));

        //认领关联的收款单（已提交、已审核、变更中）
        QFilter qFilter = new QFilter("sourcebilltype", "=", "cas_claimcenterbill")
                .and(new QFilter("sourcebillid", "in", claimIdList).and(new QFilter("billstatus", "in",
                        new Object[]{BillStatusEnum.SUBMIT.getValue(), BillStatusEnum.AUDIT.getValue(), "E"})));

        // Only four fields are loaded: enough to group receipts by source and to read the status
        // and bill number used in the messages.
        DynamicObject[] recBillDts = BusinessDataServiceHelper.load("cas_recbill",
                "id,sourcebillid,billno,billstatus", new QFilter[]{qFilter});
        //<源单ID,下游收款单>
        Map<Object, List<DynamicObject>> recBillGroupMap = Arrays.stream(recBillDts).collect(Collectors.groupingBy(o -> o.get("sourcebillid")));

        // Org ids are gathered for a single batched parameter lookup, which assumes every entity
        // has an org set.
        List<Long> orgIdList = Arrays.stream(this.dataEntities)
                .map(o -> o.getDataEntity().getDynamicObject("org").getLong("id"))
                .collect(Collectors.toList());
        // Maps org id to that org's cs113 value, which later decides whether an audited downstream
        // receipt blocks confirmation.
        Map<String, Object> pushMap = SystemParameterHelper.getSystemParamsByOrgIds(orgIdList, "cs113");
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            BigDecimal payAmount = info.getBigDecimal("payamount");
            // compareTo is used instead of equals so that a zero with any scale, such as 0.00,
            // still takes the else branch.
            if (payAmount.compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal claimedamount = info.getBigDecimal("claimedamount");
                BigDecimal sumpay = BigDecimal.ZERO;// 总还款本金
                BigDecimal sumact = BigDecimal.ZERO;// 总结清金额
                BigDecimal claimNotAmount = BigDecimal.ZERO;
                DynamicObjectCollection payentityCol = info.getDynamicObjectCollection("payentity");
                // An empty payentity collection leaves both totals at zero.
                for (DynamicObject payentity : payentityCol) {
                    sumpay = sumpay.add(payentity.getBigDecimal("e_payableamt")); // 累加分录的还款本金
                    sumact = sumact.add(payentity.getBigDecimal("e_payactamt")); // 累加分录的结清金额
                }
                //可认领金额=付款金额-手续费+总还款本金-总结清金额
                claimNotAmount = payAmount.subtract(info.getBigDecimal("fee")).add(sumpay).subtract(sumact);
                // Example: payamount 1000, fee 10, payable total 200 and settled total 50 give
                // 1000 - 10 + 200 - 50 = 1140, so only a claimedamount of 1140 passes. A null
                // claimedamount skips the check.
                if (null != claimedamount && claimedamount.compareTo(claimNotAmount) != 0) { // 已认领金额与可认领金额不一致
                    String msg = ResManager.loadKDString("已认领金额不等于可认领金额，请根据实际情况，驳回有误的认领单。", "RecClaimToAccountValidator_1_1", "fi-cas-opplugin");
                    this.addMessage(dataEntity, msg, ErrorLevel.Error);
                }
            } else {
                // Switches to the notice reloaded by primary key, so every check below reads the
                // fully loaded bill rather than the entity passed in.
                info = claimNoticeMap.get(info.getPkValue());
                String claimstatus = info.getString("claimstatus");
                // Only claimed, appealing or changing notices get the amount check. Any other
                // status adds an error, but the remaining checks still run.
                if (ClaimStatusEnum.CLAIMED.getValue().equals(claimstatus)
                    || ClaimStatusEnum.APPEAL.getValue().equals(claimstatus)
                    || ClaimStatusEnum.CHANGE.getValue().equals(claimstatus)){
                    // The three sums use only entry rows whose e_billstatus is false, and each
                    // defaults to zero when no row matches.
                    BigDecimal oldrec = info.getDynamicObjectCollection("entryentity").stream()
                            .filter(dy -> !dy.getBoolean("e_billstatus"))
                            .map(dy -> dy.getBigDecimal("e_receivableamt"))
                            .reduce(BigDecimal::add)
                            .orElse(BigDecimal.ZERO);

                    BigDecimal actAmt = info.getDynamicObjectCollection("entryentity").stream()
                            .filter(dy -> !dy.getBoolean("e_billstatus"))
                            .map(dy -> dy.getBigDecimal("e_actamt"))
                            .reduce(BigDecimal::add)
                            .orElse(BigDecimal.ZERO);

                    BigDecimal oldfee = info.getDynamicObjectCollection("entryentity").stream()
                            .filter(dy -> !dy.getBoolean("e_billstatus"))
                            .map(dy -> dy.getBigDecimal("e_fee"))
                            .reduce(BigDecimal::add)
                            .orElse(BigDecimal.ZERO);

                    // The claimed amount is the receivable total of those same rows.
                    BigDecimal claimedamount=oldrec;

                    // Because oldrec appears on both sides, the check passes exactly when reamount
                    // + fee - oldfee - actAmt is zero. For example, reamount 900, fee 10, entry
                    // fees 10 and settled 900 pass.
                    BigDecimal reamount =info.getBigDecimal("reamount")
                            .add(info.getBigDecimal("fee"))
                            .subtract(oldfee)
                            .add(oldrec)
                            .subtract(actAmt);//可认领金额=收款金额+手续费-费用金额+认领金额-结清金额

                    if (reamount.compareTo(claimedamount) != 0) {
                        String msg=ResManager.loadKDString("已认领金额不等于可认领金额（收款金额+手续费金额+现金折扣合计），请根据实际情况，驳回有误的认领结果。", "RecClaimToAccountValidator_1", "fi-cas-opplugin");
                        this.addMessage(dataEntity,msg, ErrorLevel.Error);
                    }

                }else {
                    String msg = ResManager.loadKDString("只有收款认领通知单状态为“已认领”、“申诉中”或“变更中”时，方可进行确认认领结果操作。", "RecClaimToAccountValidator_0", "fi-cas-opplugin");
                    this.addMessage(dataEntity, msg, ErrorLevel.Error);
                }

                Object billno = info.get("billno");
                Object currency = info.get("currency");
                Object bizdate = info.get("bizdate");
                Object recpaytype = info.get("recpaytype");
                Object paymenttype = info.get("paymenttype");
                Object recpayer = info.get("recpayer");
                // One message covers any number of missing header fields.
                if (null == billno || null == currency || null == bizdate || null == recpaytype
                    || null == paymenttype || null == recpayer){
                    String msg = ResManager.loadKDString("认领通知单有必录字段未填写，请检查。",
                            "RecClaimToAccountValidator_3", "fi-cas-opplugin");
                    this.addMessage(dataEntity, msg, ErrorLevel.Error);

                }

                // This runs regardless of the status branch above.
                if (ClaimStatusEnum.SURE.getValue().equals(claimstatus)) { // 重复操作
                    String msg = ResManager.loadKDString("认领通知单已经确认，请勿重复操作。", "RecClaimToAccountValidator_4", "fi-cas-opplugin");
                    this.addMessage(dataEntity, msg, ErrorLevel.Error);
                }
                if (MergeStatusEnum.MARFED.getValue().equals(info.getString("mergestatus"))) {
                    String msg = ResManager.loadKDString("认领通知单已经被合并，请操作合并单。", "RecClaimToAccountValidator_5",
                            "fi-cas-opplugin");
                    this.addMessage(dataEntity, msg, ErrorLevel.Error);
                }

                // Null when no matching receipt was loaded for this notice.
                List<DynamicObject> recBillList = recBillGroupMap.get(info.getPkValue());
                // The parameter map is read with the org id in string form.
                String changeType = (String)pushMap.get(info.getDynamicObject("org").getString("id"));
                //对下游单据状态校验
                if (!CasHelper.isEmpty(recBillList)) {
                    for (DynamicObject recBill : recBillList) {
                        // Submitted and changing receipts always block confirmation, while an
                        // audited receipt blocks only when the org's cs113 value is "1".
                        if (BillStatusEnum.SUBMIT.getValue().equals(recBill.getString("billstatus"))) {
                            this.addMessage(dataEntity,
                                    String.format(ResManager.loadKDString("原下游收款单“%s”状态为已提交，请先撤销收款单，再确认认领结果。",
                                            "RecClaimToAccountValidator_8", "fi-cas-opplugin"), recBill.getString("billno"),
                                    ErrorLevel.Error));
                        } else if (BillStatusEnum.AUDIT.getValue().equals(recBill.getString("billstatus"))) {
                            if("1".equals(changeType)){
                                this.addMessage(dataEntity,
                                        String.format(ResManager.loadKDString("原下游收款单(%s)状态为已审核，请先反审核收款单，再确认认领结果。",
                                                "RecClaimToAccountValidator_6", "fi-cas-opplugin"), recBill.getString("billno"),
                                        ErrorLevel.Error));
                            }
                        } else if ("E".equals(recBill.getString("billstatus"))) {
                            this.addMessage(dataEntity,
                                    String.format(ResManager.loadKDString("原下游收款单“%s”状态为变更中，请取消变更或者走完变更流程，再确认认领结果。",
                                            "RecClaimToAccountValidator_7", "fi-cas-opplugin"), recBill.getString("billno"),
                                    ErrorLevel.Error));
                        }
                    }

                }
            }
        }
    }
}
