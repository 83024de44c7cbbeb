/*
 * Checks, for each payment application bill, that the amounts in its application-detail rows
 * (cas_payapplyentry) and payment-detail rows (cas_payinfo) agree with the header total
 * payeeamount. Both row sets are summed per group: application rows by e_splitid, and payment rows
 * by entry_applyid with cancelled payment rows left out. The two groupings are then compared on
 * group count, on the grand totals against the header, and group by group. Where the payment
 * organisation's isdeficit parameter is off, it also rejects non-positive payment group totals.
 */
package kd.fi.cas.validator.payapply;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.enums.PayStatusEnum;
import kd.fi.cas.helper.SystemParameterHelper;

/**
 * 收款金额合计校验
 *
 */
public class PayApplyAmountValidator extends AbstractValidator {


    /**
     * Adds the header, application-row and payment-row fields that validate() reads, so they are
     * loaded before validation runs.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> selectors = super.preparePropertys();
        selectors.add("e_payeeamount");
        selectors.add("payeeamount");
        selectors.add("e_splitid");
        selectors.add("entry_applyid");
        selectors.add("entry_paystatus");
        selectors.add("entry_payeeamount");
        selectors.add("payorg");
        return selectors;
    }

    /**
     * Every failure is added to the bill, and the loop goes on to the next bill. A count mismatch
     * stops checking that bill early; other failures may stack, for example a header/application
     * mismatch together with a per-group mismatch.
     */
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            BigDecimal payeeamount = dynamicObject.getBigDecimal("payeeamount");
            DynamicObjectCollection payEntry = dynamicObject.getDynamicObjectCollection("cas_payapplyentry");
            DynamicObjectCollection payInfo = dynamicObject.getDynamicObjectCollection("cas_payinfo");
            // Sums e_payeeamount per e_splitid. For example, rows (A,60), (A,10), (B,30) give
            // {A=70, B=30}; BigDecimal.ZERO is the starting value for each group.
            Map<String, BigDecimal> payEntryMap = payEntry.stream().
                    collect(Collectors.groupingBy(o -> o.getString("e_splitid"),
                            Collectors.mapping(o -> o.getBigDecimal("e_payeeamount"),
                                    Collectors.reducing(BigDecimal.ZERO, BigDecimal::add))));
            // Payment rows whose entry_paystatus equals the cancelled status value are dropped, so
            // cancelled payments count toward no group.
            Map<String, BigDecimal> payInfoMap = payInfo.stream().filter(item -> {
                if (PayStatusEnum.CLANCEL.getValue().equals(item.getString("entry_paystatus"))) {
                    return false;
                }
                return true;
            }).
                    collect(Collectors.groupingBy(o -> o.getString("entry_applyid"),
                            Collectors.mapping(o -> o.getBigDecimal("entry_payeeamount"),
                                    Collectors.reducing(BigDecimal.ZERO, BigDecimal::add))));

            // Only the number of groups is compared here; keys are matched in the loop further
            // down. A payment group whose key has no application group is not caught there,
            // because that loop walks application groups only.
            if (payEntryMap.size() != payInfoMap.size()) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s付款明细收款金额合计必须等于收款总额",
                        "PayApplyEntryEdit_14", "fi-cas-formplugin", new Object[0]), ""));
                continue;
            }

            // Grand total of the application rows, for example 70+30=100, checked against the
            // header payeeamount with compareTo, so 100 and 100.00 count as equal.
            BigDecimal e_payeeamount = payEntryMap.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
            if (payeeamount.compareTo(e_payeeamount) != 0) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s申请明细收款金额合计应等于收款总额。",
                        "PayApplyEntryEdit_13", "fi-cas-formplugin", new Object[0]), ""));
            }

            BigDecimal entry_payeeamount = payInfoMap.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
            // Per-group checks run only when the non-cancelled payment total equals the header;
            // otherwise the else branch reports a single mismatch.
            if (payeeamount.compareTo(entry_payeeamount) == 0) {
                boolean isDeficit = false;
                DynamicObject payOrg = dynamicObject.getDynamicObject("payorg");
                if (payOrg != null) {
                    // With no payorg, isDeficit stays false, so the non-positive check below is
                    // applied.
                    isDeficit = SystemParameterHelper.getParameterBoolean(payOrg.getLong("id"), "isdeficit");
                }
                // Any payment group total of zero or less fails when deficit is not allowed, for
                // example {A=70, B=0}.
                if (!isDeficit && payInfoMap.values().stream().anyMatch(o -> BigDecimal.ZERO.compareTo(o) >= 0)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("申请明细收款金额不允许小于等于0。", "PayApplySplitPlugin_0", "fi-cas-formplugin", new Object[0]));
                }
                // Each application group must match the payment group with the same key; a key
                // missing from payInfoMap is compared against zero.
                for (Map.Entry<String, BigDecimal> entry : payEntryMap.entrySet()) {
                    e_payeeamount = entry.getValue();
                    entry_payeeamount = BigDecimal.ZERO;
                    if (payInfoMap.containsKey(entry.getKey())){
                        entry_payeeamount = payInfoMap.get(entry.getKey());
                    }
                    if (e_payeeamount.compareTo(entry_payeeamount) != 0) {
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s付款明细收款金额合计必须等于收款总额",
                                "PayApplyEntryEdit_14", "fi-cas-formplugin", new Object[0]), ""));
                        // Only the first mismatching group is reported, so a bill gets at most one
                        // message from this loop.
                        break;
                    }
                }
            } else {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s付款明细收款金额合计必须等于收款总额",
                        "PayApplyEntryEdit_14", "fi-cas-formplugin", new Object[0]), ""));
            }
        }
    }


}
