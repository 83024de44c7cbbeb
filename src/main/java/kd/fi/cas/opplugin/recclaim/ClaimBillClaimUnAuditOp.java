/*
 * Reverses the audit of claim bills and undoes their effect on the linked claim center bills,
 * which are matched through the claim bill's claimno. beginOperationTransaction runs inside the
 * transaction. It loads each center bill and removes the claim bill's receipt and payment entries.
 * It then recomputes the claimed amount, unclaimed amount, status and receiving or payment type,
 * sets the claim bill back to saved status, and saves both sides. It also records each touched
 * center bill in the two instance fields. afterExecuteOperationTransaction then reads those fields
 * to copy the new status to other claim bills of the same center bill and to matching announcement
 * records, so the two methods must run in that order on the same plugin instance.
 */
package kd.fi.cas.opplugin.recclaim;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.RecBillOverAmountHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.enums.ClaimTypeEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.recclaim.ClaimBillUnAuditValidator;

public class ClaimBillClaimUnAuditOp extends AbstractOperationServicePlugIn {

    /**
     * One map per touched center bill, holding billno, id, claimstatus and the claimbillbillno of
     * the claim bill that produced it. It is filled in beginOperationTransaction and read in
     * afterExecuteOperationTransaction.
     */
    private List<HashMap<Object, String>> updateClaimList = new ArrayList<>();
    /**
     * Center bill numbers touched in this operation. They are used after the transaction to load
     * every claim bill whose claimno points at them.
     */
    private Set<String> updateClaimNoSet = new HashSet<>();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Loading every header field and both entry collections of cas_claimbill ensures that
        // payamount, claimno, sourceclaimid and the entries used later are present on the data
        // entities.
        List<String> lst = e.getFieldKeys();

        lst.addAll(EntityPropertyHelper.getPropertys("cas_claimbill"));
        lst.addAll(EntityPropertyHelper.getEntryPropertys("cas_claimbill", "entryentity"));
        lst.addAll(EntityPropertyHelper.getEntryPropertys("cas_claimbill", "payentity"));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator is bound to cas_claimbill so its checks run on the bills being un-audited
        // before any transaction work.
        ClaimBillUnAuditValidator validator = new ClaimBillUnAuditValidator();
        validator.setEntityKey("cas_claimbill");
        e.addValidator(validator);
        super.onAddValidators(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] claimbills = e.getDataEntities();

        // Selects the default, enabled bill type of the fixed biztype code. The same filter is
        // reused for payment and receiving bill types, and element 0 of each result becomes the
        // type whenever a center bill ends up with several distinct types.
        QFilter qFilter = new QFilter("biztype", "=", "110").and(new QFilter("default", "=", "1")).and(new QFilter("enable", "=", "1"));
        DynamicObject[] paymentBillType = BusinessDataServiceHelper.load("cas_paymentbilltype",
                "id,biztype,ispartpayment",
                new QFilter[]{qFilter});
        DynamicObject[] receivingBillType = BusinessDataServiceHelper.load("cas_receivingbilltype",
                "id,biztype,ispartreceivable",
            new QFilter[]{qFilter});

        // These extension field configurations are read once here and passed to
        // clearFieldExtValues for every center bill.
        DynamicObjectCollection claimFieldExtCfgs = QueryServiceHelper.query("cas_claimfieldextcfg",
            "extendname, datatype, tarfieldname", null);

        Set<String> claimNos = new HashSet<>(e.getDataEntities().length);
        Map<String, DynamicObject> no_claimCenterBill = new HashMap<>(e.getDataEntities().length);

        // Claim numbers are collected into a set first so that all center bills are fetched in one
        // query, even when several claim bills share one claimno.
        for (DynamicObject claimbill : e.getDataEntities()) {
            String claimno = claimbill.getString("claimno");
            claimNos.add(claimno);
        }
        //索赔中心单编码集合
        if (claimNos.size() > 0) {
            QFilter billnoQf = new QFilter("billno", "in", claimNos);
            Set<Long> ids = new HashSet<>(claimNos.size());
            // Only ids are queried here, and the full objects are loaded by id afterwards. The
            // full objects carry the entry collections that are edited below.
            try (DataSet ds = QueryServiceHelper.queryDataSet("queryId", "cas_claimcenterbill", "id", new QFilter[]{billnoQf}, null)) {
                while (ds.hasNext()) {
                    ids.add(ds.next().getLong("id"));
                }
            }
            if (ids.size() > 0) {
                DynamicObject[] bills = BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType("cas_claimcenterbill"));
                for (DynamicObject one : bills) {
                    // Keyed by center bill number. Because the map values are saved later, edits
                    // made through this map are what get persisted.
                    no_claimCenterBill.put(one.getString("billno"), one);
                }
            }
        }

        for (DynamicObject claimbill : e.getDataEntities()) {
            BigDecimal payAmount = claimbill.getBigDecimal("payamount");
            String claimno = claimbill.getString("claimno");
            String claimbillno = claimbill.getString("billno");

            DynamicObject claimcenterbill = no_claimCenterBill.get(claimno);

            // A claim bill whose claimno matches no center bill is skipped entirely. Its status is
            // not reset and it is not tracked, although it is still part of the save at the end.
            if (EmptyUtil.isEmpty(claimcenterbill)) {
                continue;
            }
            String oldclaimstatus = claimcenterbill.getString("claimstatus");
            String claimType = claimbill.getString("claimType");
            DynamicObjectCollection entryentity = claimcenterbill.getDynamicObjectCollection("entryentity");
            DynamicObjectCollection payentity = claimcenterbill.getDynamicObjectCollection("payentity");
            // For a change-type claim, the source claim bill is put back into audited status and
            // saved at once. Its center entries get e_billstatus false, so the sums below, which
            // only count entries whose flag is false, include them again.
            if (StringUtils.equals(claimType, ClaimTypeEnum.CHANGE.getValue())) {
                Long sourceclaimid = claimbill.getLong("sourceclaimid");
                if (EmptyUtil.isNoEmpty(sourceclaimid)) {
                    DynamicObject[] sourceclaims = BusinessDataServiceHelper.load("cas_claimbill", "billno,billstatus", new QFilter[]{new QFilter("id", "=", sourceclaimid)});
                    if (EmptyUtil.isNoEmpty(sourceclaims)) {
                        DynamicObject sourceclaim = sourceclaims[0];
                        sourceclaim.set("billstatus", BillStatusEnum.AUDIT.getValue());
                        SaveServiceHelper.save(new DynamicObject[]{sourceclaim});
                        entryentity.forEach(dy -> {
                            if (StringUtils.equals(dy.getString("e_claimbill"), sourceclaim.getString("billno"))) {
                                dy.set("e_billstatus", false);
                            }
                        });

                    }
                }
            }
            // The iterator's own remove is used because removing from the collection during a
            // for-each would throw a concurrent modification error. This drops every receipt entry
            // that came from the claim bill being un-audited.
            Iterator<DynamicObject> iterator = entryentity.iterator();
            while (iterator.hasNext()) {
                DynamicObject entry = iterator.next();
                if (StringUtils.equals(claimbillno, entry.getString("e_claimbill"))) {
                    iterator.remove();
                }
            }

            // Drops every payment entry created by this claim bill, which it identifies through
            // e_payclaimbill instead of e_claimbill.
            Iterator<DynamicObject> payIterator = payentity.iterator();
            while (payIterator.hasNext()) {
                DynamicObject entry = payIterator.next();
                if (StringUtils.equals(claimbillno, entry.getString("e_payclaimbill"))) {
                    payIterator.remove();
                }
            }
            // 如果为付款单生成的，需要更新已认领金额
            if (payAmount.compareTo(BigDecimal.ZERO) != 0) {

                // The singlestream flag decides below whether the center bill fee is added back
                // into the unclaimed amount.
                Boolean singleStream = claimcenterbill.getBoolean("singlestream");
                //中心单未认金额=反审核之前未认和未认的付款单已认金额的和
                BigDecimal unclaimamount = BigDecimal.ZERO;
                //分录中的应认和实认总和
                BigDecimal payableamt = payentity.stream().filter(dy -> !dy.getBoolean("e_paybillstatus")).map(
                    dy -> dy.getBigDecimal("e_payableamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                // Both sums use only payment entries whose e_paybillstatus is false.
                BigDecimal payactamt = payentity.stream().filter(dy -> !dy.getBoolean("e_paybillstatus")).map(
                    dy -> dy.getBigDecimal("e_payactamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                // The payableamt terms cancel out, so the result is payAmount minus fee minus
                // payactamt. For example, payAmount 1000, fee 10 and payactamt 300 give 690.
                unclaimamount = payAmount.subtract(claimcenterbill.getBigDecimal("fee")).add(payableamt)
                    .subtract(payactamt).subtract(payableamt);

                // For a single-stream bill the fee is added back, so the example above becomes
                // 700.
                if (singleStream) {
                    unclaimamount = unclaimamount.add(claimcenterbill.getBigDecimal("fee"));
                }
                claimcenterbill.set("unclaimamount", unclaimamount);
                //已认
                claimcenterbill.set("claimedamount", payableamt);

                String claimstatus = oldclaimstatus;

                //判断单据状态
                if (payableamt.compareTo(BigDecimal.ZERO) == 0) {
                    claimstatus = ClaimStatusEnum.WAIT.getValue();
                    claimcenterbill.set("paytype", null);
                    claimcenterbill.set("payeetype", null);
                    claimcenterbill.set("recpayee", null);
                    claimcenterbill.set("recbasepayee", null);
                    claimcenterbill.set("recbasetype", null);
                    claimcenterbill.set("recviewpayer", null);
                } else if ((payableamt.compareTo(BigDecimal.ZERO) > 0 && unclaimamount.compareTo(BigDecimal.ZERO) <= 0) || (payableamt.compareTo(BigDecimal.ZERO) < 0 && unclaimamount.compareTo(BigDecimal.ZERO) >= 0)) {
                    claimstatus = ClaimStatusEnum.CLAIMED.getValue();
                } else {
                    claimstatus = ClaimStatusEnum.PART.getValue();
                }
                claimcenterbill.set("claimstatus", claimstatus);
                // The same status is written to the claim bill so that both documents agree.
                claimbill.set("claimstatus", claimstatus);

                // Counts the distinct payment types among the payment entries that remain. This
                // count decides whether the center bill has one type, several types or none.
                long disTypeNum = payentity.stream().map(
                    o -> o.getDynamicObject("e_paymenttype")).distinct().count();

                if (disTypeNum == 1) {
                    claimcenterbill.set("multipaymenttype", Boolean.FALSE);
                    // Index 0 is safe here because a count of one implies at least one entry.
                    DynamicObject ePaymentType = payentity.get(0).getDynamicObject("e_paymenttype");
                    claimcenterbill.set("paytype", ePaymentType);
                } else if (disTypeNum > 1) {
                    claimcenterbill.set("multipaymenttype", Boolean.TRUE);
                    // With several types, the default payment bill type is used when one exists.
                    // Otherwise paytype keeps whatever value it already had.
                    if (paymentBillType == null || paymentBillType.length == 0) {
                        // 多付款类型且系统内无默认付款单类型，则不需要关联付款单类型
                    } else {
                        claimcenterbill.set("paytype", paymentBillType[0]);
                    }
                } else if (disTypeNum == 0) {
                    claimcenterbill.set("multipaymenttype", Boolean.FALSE);
                    claimcenterbill.set("paytype", null);
                }

            } else {
                //中心单未认金额=反审核之前未认的汇总的应收金额+收款手续费-已认
                BigDecimal oldrec = entryentity.stream().filter(dy -> !dy.getBoolean("e_billstatus")).map(
                    dy -> dy.getBigDecimal("e_receivableamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                //反审核前未认单的折扣合计
                BigDecimal olddis = entryentity.stream().filter(dy -> !dy.getBoolean("e_billstatus")).map(
                    dy -> dy.getBigDecimal("e_discountamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                //反审核前未认单的手续费合计
                BigDecimal oldfee = entryentity.stream().filter(dy -> !dy.getBoolean("e_billstatus")).map(
                    dy -> dy.getBigDecimal("e_fee")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);


                //实收实退，
                BigDecimal reamount = claimcenterbill.getBigDecimal("reamount");
                // When isaddfee is off, the fee is rebuilt from the remaining entries' fees. When
                // it is on, the stored fee is kept.
                if (!claimcenterbill.getBoolean("isaddfee")) {
                    claimcenterbill.set("fee", oldfee);
                }
                reamount = reamount.add(claimcenterbill.getBigDecimal("fee"));
                //折扣
                reamount = reamount.add(olddis);
                //判断单据状态
                BigDecimal claimedamount = oldrec;
                claimcenterbill.set("claimedamount", claimedamount);
                // Unclaimed equals reamount plus fee plus discount, minus claimed. For example,
                // reamount 1000, fee 5, discount 10 and claimed 400 give an unclaimed amount of
                // 615 against a total of 1015.
                claimcenterbill.set("unclaimamount", reamount.subtract(claimedamount));
                String claimstatus = oldclaimstatus;
                // The status is recomputed from the amounts only when the old status is waiting,
                // claimed or partial. For any other old status, change and appeal claims move to
                // the SURE status and other claim types keep the old status.
                if (StringUtils.equals(ClaimStatusEnum.WAIT.getValue(), oldclaimstatus) || StringUtils.equals(ClaimStatusEnum.CLAIMED.getValue(), oldclaimstatus) || StringUtils.equals(ClaimStatusEnum.PART.getValue(), oldclaimstatus)) {
                    if (claimedamount.compareTo(BigDecimal.ZERO) == 0) {
                        claimstatus = ClaimStatusEnum.WAIT.getValue();
                        claimcenterbill.set("recpaytype", null);
                        claimcenterbill.set("paymenttype", null);
                        claimcenterbill.set("recpayer", null);
                        claimcenterbill.set("recbasepayer", null);
                        claimcenterbill.set("paymentbasetype", null);
                    } else if ((reamount.compareTo(BigDecimal.ZERO) > 0 && claimedamount.compareTo(reamount) >= 0) || (reamount.compareTo(BigDecimal.ZERO) < 0 && claimedamount.compareTo(reamount) <= 0)) {
                        claimstatus = ClaimStatusEnum.CLAIMED.getValue();
                    } else {
                        claimstatus = ClaimStatusEnum.PART.getValue();
                    }
                } else {
                    if (StringUtils.equals(claimType, ClaimTypeEnum.CHANGE.getValue()) || StringUtils.equals(claimType, ClaimTypeEnum.APPEAL.getValue())) {
                        claimstatus = ClaimStatusEnum.SURE.getValue();
                    }
                }

                claimcenterbill.set("claimstatus", claimstatus);
                claimbill.set("claimstatus", claimstatus);
                // Counts the distinct receiving types among the receipt entries that remain,
                // mirroring the payment branch.
                long disTypeNum = entryentity.stream().map(
                    o -> o.getDynamicObject("e_receivingtype")).distinct().count();

                if (disTypeNum == 1) {
                    claimcenterbill.set("multireceivingtype", Boolean.FALSE);
                    // Index 0 is safe here because a count of one implies at least one entry.
                    DynamicObject eReceivingType = entryentity.get(0).getDynamicObject("e_receivingtype");
                    claimcenterbill.set("recpaytype", eReceivingType);
                } else if (disTypeNum > 1) {
                    claimcenterbill.set("multireceivingtype", Boolean.TRUE);
                    // When no default receiving bill type exists, recpaytype keeps whatever value
                    // it already had.
                    if (receivingBillType == null || receivingBillType.length == 0) {
                        // 多收款类型且系统内无默认收款单类型，则不需要关联收款单类型
                    } else {
                        claimcenterbill.set("recpaytype", receivingBillType[0]);
                    }

                } else if (disTypeNum == 0) {
                    claimcenterbill.set("multireceivingtype", Boolean.FALSE);
                    claimcenterbill.set("recpaytype", null);
                }

            }

            HashMap<Object, String> ClaimStatusMap = new HashMap<>();
            // Any earlier entry for the same center bill is removed, so only the last claim bill
            // processed for it is recorded.
            updateClaimList.removeIf(o -> CasHelper.isNotEmpty(o.get("billno")) && o.get("billno").equals(claimcenterbill.getString("billno")));
            ClaimStatusMap.put("billno", claimcenterbill.getString("billno"));
            ClaimStatusMap.put("claimbillbillno", claimbillno);
            ClaimStatusMap.put("id", claimcenterbill.getString("id"));
            ClaimStatusMap.put("claimstatus", claimcenterbill.getString("claimstatus"));

            updateClaimList.add(ClaimStatusMap);
            updateClaimNoSet.add(claimcenterbill.getString("billno"));
            // Clears the configured extension fields on the center bill.
            clearFieldExtValues(claimcenterbill, claimFieldExtCfgs);
            // 更新索赔单状态
            claimbill.set("billstatus", BillStatusEnum.SAVE.getValue());
        }

        // The claim bills are saved first, then every center bill loaded into the map. Both saves
        // happen within the operation transaction.
        SaveServiceHelper.save(claimbills);
        if (no_claimCenterBill.size() > 0) {
            SaveServiceHelper.save(no_claimCenterBill.values().toArray(new DynamicObject[]{}));
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        // Only bills whose entries reference one of the listed core bill types go through the
        // write-back check, which runs with the unsubmit operation.
        for (DynamicObject info : e.getDataEntities()) {
            if (isNeedValidate(info)) {
                RecBillOverAmountHelper.getWriteBackVad(info, WriteBackOperateEnum.UNSUBMIT, false);
            }
        }

        Set<Long> mergeIdSet = new HashSet<>(updateClaimList.size());
        Map<String, String> idMapClaimStatus = new HashMap<>(updateClaimList.size());
        // Without touched center bills, nothing is loaded and no claim bills are saved.
        if (updateClaimNoSet.size() > 0) {
            QFilter qFilter = new QFilter("claimno", "in", updateClaimNoSet);
            DynamicObject[] colls = BusinessDataServiceHelper.load("cas_claimbill", "id,billno,claimno,claimstatus", new QFilter[]{qFilter});
            // Claim bills are grouped by claimno, so each center bill number maps to all the claim
            // bills that point at it.
            Map<String, List<DynamicObject>> no_claimBill = Arrays.stream(colls).collect(Collectors.groupingBy(o -> o.getString("claimno")));
            for (HashMap<Object, String> updateClaimMap : updateClaimList) {
                // The center bill id is kept as a string in the map. It is parsed to Long for the
                // announcement filter, while the string form keys the status lookup.
                mergeIdSet.add(Long.parseLong(updateClaimMap.get("id")));
                idMapClaimStatus.put(updateClaimMap.get("id"), updateClaimMap.get("claimstatus"));
                String key = updateClaimMap.get("billno");
                String claimStatus = updateClaimMap.get("claimstatus");
                List<DynamicObject> tempList = no_claimBill.get(key);
                for (DynamicObject one : tempList) {
                    // The claim bill that triggered the change already carries the new status.
                    // Only its sibling claim bills whose status differs are updated.
                    if (!one.getString("billno").equals(updateClaimMap.get("claimbillbillno")) && !claimStatus.equals(one.getString("claimstatus"))) {
                        one.set("claimstatus", claimStatus);
                    }
                }
            }

            SaveServiceHelper.save(colls);
        }
        QFilter qFilter = new QFilter("margeid", "in", mergeIdSet);
        DynamicObject[] claimAnnouncesArr = BusinessDataServiceHelper.load("cas_claimannounce", "id,claimstatus,margeid", qFilter.toArray());
        if (claimAnnouncesArr != null && claimAnnouncesArr.length > 0) {
            for (DynamicObject claimAnnounces : claimAnnouncesArr) {
                String mergeId = claimAnnounces.getString("margeid");
                // Each announcement record takes the new status of the center bill whose id equals
                // its margeid, compared as strings.
                claimAnnounces.set("claimstatus", idMapClaimStatus.get(mergeId));
            }
            SaveServiceHelper.save(claimAnnouncesArr);
        }
    }

    /**
     * Returns true as soon as any entry's e_corebilltype is one of the three listed types, and
     * false for bills with no entries or no such entry.
     */
    public static boolean isNeedValidate(DynamicObject info) {
        DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entrys) {
            if ("fr_glreim_paybill".equals(entry.getString("e_corebilltype")) || "fr_glreim_recbill".equals(entry.getString("e_corebilltype"))) {
                return true;
            } else if ("ar_finarbill".equals(entry.getString("e_corebilltype"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 清空自定义字段取值
     * @param cas_claimnoticebill
     * @param claimFieldExtCfgs
     */
    private void clearFieldExtValues(DynamicObject cas_claimnoticebill, DynamicObjectCollection claimFieldExtCfgs) {
        claimFieldExtCfgs.stream().forEach(fieldExtCfg -> {
            String tarFieldName = fieldExtCfg.getString("tarfieldname");
            if (cas_claimnoticebill.containsProperty(tarFieldName)) {
                cas_claimnoticebill.set(tarFieldName, null);
            }
        });
    }
}
