/*
 * Validates, on save, receipt bills that carry linked drafts in draftbill. Two checks run in order
 * for each bill with drafts. First, unless an exemption applies, no other live positive receipt
 * with a draft settlement type may already reference the same drafts. Second, the receipt amount
 * must equal the drafts' value, taken as the dealt amount from draft logs for drafts that have one
 * plus the available amount of the rest. A bill that fails the first check skips the second, and
 * juadgeIsNotDraftType supplies the settlement-type test.
 */
package kd.fi.cas.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.util.EmptyUtil;

/**
 * @Description 选择票据后的保存校验
 */
public class RecDraftSaveValidator extends AbstractValidator {

    /**
     * Settlement type codes treated as draft settlement. The list is used both for the bill's own
     * type in juadgeIsNotDraftType and to filter other receipts in the duplicate query.
     */
    private static final List<String> draftTypeSet = Arrays.asList("5","6","1","2");// 不能重复使用票据的结算类型

    @Override
    public void validate() {
        for (final ExtendedDataEntity dataEntity : this.dataEntities) {
            final DynamicObject info = dataEntity.getDataEntity();
            final BigDecimal recAmount = info.getBigDecimal("actrecamt");
            final DynamicObjectCollection draftInfoEntrys = info.getDynamicObjectCollection("cas_draftinfo");
            final DynamicObjectCollection draftBillColl = (DynamicObjectCollection) info.get("draftbill");//从收款单中查看是否关联票据。
            if (EmptyUtil.isEmpty(draftBillColl)) {
                continue;//本单未关联票据，不校验
            }
            final List<Long> draftBillIdList = draftBillColl.stream().map(i -> i.getLong("fbasedataid.id")).collect(Collectors.toList());
            final boolean isNotDraftType = juadgeIsNotDraftType(info);
            // Compares against zero, so a negative amount marks a red-reversal receipt; recAmount
            // must not be null here.
            final boolean isHotCount = BigDecimal.ZERO.compareTo(recAmount) > 0;//收款金额为负 红冲对账
            final String sourcebilltype = info.getString("sourcebilltype");
            final boolean isFromCasRec = "cas_recbill".equals(sourcebilltype);
            final boolean isFromTradeBill = "cdm_drafttradebill".equals(sourcebilltype);// 汇票交易来源的单据跳过校验

            boolean isFromHotAccountPush = false;
            if(isFromCasRec && !isHotCount){ //来源收款单金额为负时，为红冲对账推送来的收款
                long sourceId = info.getLong("sourcebillid");
                // A non-negative receipt pushed from a receipt whose own amount is negative counts
                // as pushed by red-reversal reconciliation.
                isFromHotAccountPush = QueryServiceHelper.exists("cas_recbill", new QFilter[]{new QFilter("id", "=", sourceId), new QFilter("actrecamt", "<", BigDecimal.ZERO)});
            }

            // isNotHotAccount is false only when the amount is negative and the source is a
            // receipt; that red-reversal case skips the duplicate check.
            final boolean isNotHotAccount = !isHotCount || !isFromCasRec;//不是红冲对账的情况，需要判断票据实时在不在收款单手上
            final String name = info.getDynamicObjectType().getName();
            // The entity's own type name is checked, so the duplicate query runs only for receipt
            // bills themselves.
            final boolean isRecBill = "cas_recbill".equals(name);

            if(isNotDraftType||!isNotHotAccount||isFromHotAccountPush||!isRecBill || isFromTradeBill){
                //不是汇票类型/负数追销信息从收款单推送/是负数作废对账/不是收款单/汇票交易跳过校验
            }else{
                // 校验当前票据是否已经在全部收款单中生效(在收款单中使用)
                QFilter filter = new QFilter("draftbill.fbasedataid.id", "in", draftBillIdList);
                // The current bill is excluded by id, so saving it again does not count its own
                // drafts as already used.
                QFilter filterId = new QFilter("id", "!=", info.getLong("id"));
                Set<String> statusSet = new HashSet<>(6);
                statusSet.add(BillStatusEnum.DEAD.getValue());// 作废
                statusSet.add(BillStatusEnum.CHARGEBANK.getValue());// 已退单

                filter.and("billstatus", "not in", statusSet);// 去掉作废与已退单的收款单
                Set<String> notNeedJuadgeSet = new HashSet<>(6);
                notNeedJuadgeSet.add("cdm_drafttradebill");
                notNeedJuadgeSet.add("cas_claimcenterbill");
                filter.and("sourcebilltype", "not in", notNeedJuadgeSet);
                filter.and("actrecamt", ">", BigDecimal.ZERO);// 排除红字
                filter.and("settletype.settlementtype","in",draftTypeSet);
                // Returns one row per matching draft entry of another receipt; the message names
                // only the first draft found.
                final DynamicObjectCollection cas_recbills = QueryServiceHelper.query("cas_recbill", "draftbill.fbasedataid.id as draftid,draftbill.fbasedataid.billno as draftname", new QFilter[]{filter, filterId});
                if (EmptyUtil.isNoEmpty(cas_recbills)) {
                    final List<String> draftnameSet = cas_recbills.stream().map(e -> e.getString("draftname")).collect(Collectors.toList());
                    addErrorMessage(dataEntity, ResManager.loadKDString("票据 %s 已经被其他非作废非已退单的收款单关联。", "RecBillSelectDraftEdit_0_1",
                            "fi-cas-opplugin", new Object[]{draftnameSet.get(0)}));
                    continue;// 这种情况继续判断下一个单据
                }
            }

            // 被通知单推送的收款单不校验
            // 未勾选汇票跳过校验
            // 校验收款单关联的票据与收款单金额是否相等
            final List<Long> logIdList = new ArrayList<>(10);
            BigDecimal totalDealAmount=BigDecimal.ZERO;
            final List<Long> saveLogIdList = new ArrayList<>(10);
            // Only draft info entries that carry a log id are considered.
            draftInfoEntrys.stream().filter(v -> !EmptyUtil.isEmpty(v.getLong("draftbilllogid"))).forEach(v -> logIdList.add(v.getLong("draftbilllogid")));
            //判断票据是否被处理过
            if (!EmptyUtil.isEmpty(logIdList)) {
                final QFilter qFilter = new QFilter("id", "in", logIdList);
                //汇票已处理金额
                DynamicObject[] draftBillLogs = BusinessDataServiceHelper.load("cdm_draftbill_log", "id,draftid,dealamount", qFilter.toArray());
                // For each linked draft, the dealt amounts of all its logs are added, and the
                // draft is noted as already valued.
                for (long daftBillId : draftBillIdList) {
                    for (final DynamicObject draftBillLog : draftBillLogs) {
                        if (daftBillId == draftBillLog.getLong("draftid")) {
                            totalDealAmount = totalDealAmount.add(draftBillLog.getBigDecimal("dealamount"));
                            saveLogIdList.add(daftBillId);
                        }
                    }
                }
            }
            // Drafts valued by their logs are removed, so their available amount is not added a
            // second time.
            draftBillIdList.removeAll(saveLogIdList);
            //汇票未处理金额=可用额度+汇票处理汇总-->查询处理中的汇票的可用额度+已处理汇票汇总=保存的汇票金额
            DynamicObject[] draftDataArr = BusinessDataServiceHelper.load(draftBillIdList.toArray(), MetadataServiceHelper.getDataEntityType("cdm_payandrecdraft_f7"));
            // Example: drafts A and B, where A has a log with dealamount 300 and B has
            // availableamount 700, give billAmount 1000 once the log total is added. An empty list
            // gives zero.
            BigDecimal billAmount = Arrays.stream(draftDataArr).map(i -> i.getBigDecimal("availableamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            String fromRecClaim = this.getOption().getVariableValue("fromRecClaim", "false");// true 收款认领单推送来的单据，不需校验，false 正常的单据需要校验
            boolean isFromclaim = "cas_claimcenterbill".equals(sourcebilltype);// 来源于通知单的跳过校验
            billAmount=billAmount.add(totalDealAmount);//汇票可用额度+票据处理金额
            // compareTo ignores scale, so 1000.00 matches 1000. The rule is waived when
            // fromRecClaim is "true", when the source is a claim center bill, or when the source
            // is a draft trade bill whose settlement type is not a draft type.
            if (recAmount.compareTo(billAmount) != 0 && !"true".equals(fromRecClaim) && !isFromclaim && (!isFromTradeBill || !isNotDraftType)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("票据可用金额合计需与收款单金额相同", "RecBillSelectDraftEdit_0",
                        "fi-cas-opplugin", new Object[0]));
            }
        }
    }

    /**
     * 判断收款单的结算方式是否不属于票据结算类型
     * */
    private boolean juadgeIsNotDraftType(DynamicObject info){
        // Returns true only when a settlement type is set and its code is outside draftTypeSet. A
        // bill without one counts as draft type and stays subject to the duplicate check.
        boolean isNotDraft = false;
        DynamicObject settleType = info.getDynamicObject("settletype");
        if(EmptyUtil.isNoEmpty(settleType)){
            String settlementtype = settleType.getString("settlementtype");
            isNotDraft = !draftTypeSet.contains(settlementtype);
        }
        return isNotDraft;
    }
}
