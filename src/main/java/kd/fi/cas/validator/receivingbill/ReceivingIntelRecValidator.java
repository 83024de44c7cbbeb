/*
 * Validates receipt bills built from bank smart-receipt records, one bill at a time. It first
 * checks the source record and amount, then that the org has a base currency. Then, for a new bill
 * from bei_intelrec that was not linked by hand, it applies the counterparty match rule through
 * ValidAndSetMatchInfoHelper. Each step returns a message string, where empty means pass; the
 * first non-empty message becomes the bill's error and the remaining steps are skipped.
 */
package kd.fi.cas.validator.receivingbill;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.opservice.helper.RecPayRuleHelper;
import kd.fi.cas.business.opservice.helper.ValidAndSetMatchInfoHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 智能收款校验器
 *
 */
public class ReceivingIntelRecValidator extends AbstractValidator {

    /**
     * Used only for the trace line written before the match helper call.
     */
    private final static Log logger = LogFactory.getLog(ReceivingIntelRecValidator.class);

    @Override
    public void validate() {

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();

            // 校验源单金额
            String errInfo = RecBillSaveImpl_validate(info);
            // The first failure ends this bill's checks.
            if (!StringUtils.isEmpty(errInfo)) {
                this.addErrorMessage(dataEntity, errInfo);
                continue;
            }

            // 组织未初始化
            errInfo = this.isNotIniOrg(info);
            if (!StringUtils.isEmpty(errInfo)) {
                this.addErrorMessage(dataEntity, errInfo);
                continue;
            }

            // 新建的智能收款单据，未经手工关联时按匹配规则设置往来信息
            String sourceBillType = info.getString("sourcebilltype");
            // getFromDatabase is true for a bill already stored, so the match rule runs only when
            // a new bill is first validated.
            boolean isFromDb = info.getDataEntityState().getFromDatabase(); //数据库已存在，保存、更新
            if (!isFromDb && "bei_intelrec".equals(sourceBillType)) {
                // Either option variable marks a bill linked by hand, and such a bill skips rule
                // matching.
                if (!this.getOption().containsVariable("returnDataByOpHand") && !this.getOption().containsVariable("returnDataByOpHandMerge")) {
                    // Only the first entry row is taken, so a new bill needs at least one entry.
                    DynamicObject payEntry = info.getDynamicObjectCollection("entry").get(0);
                    Map<String, Object> returnPay = RecPayRuleHelper.getInfoByMatchRule(info, "rec");
                    // A null or empty rule result leaves errInfo empty from the checks above.
                    if (!CasHelper.isEmpty(returnPay) && returnPay.size() > 0) {
                        // 将匹配规则返回的信息赋值给单据
                        errInfo = setRecValueByRule(returnPay, info, payEntry, "bei_intelrec");
                    }
                }
            }

            // At this point errInfo is empty unless the match-rule step returned a message, so
            // only that step's error is added here.
            if (!StringUtils.isEmpty(errInfo)) {
                this.addErrorMessage(dataEntity, errInfo);
            }
        }
    }


    /**
     * 校验是否是非初始化组织,收款处理
     */
    private String isNotIniOrg(DynamicObject recBill) {
        String sourceBillType = recBill.getString("sourcebilltype");
        String formID = recBill.getDataEntityType().getName();
        // The base-currency check runs only for bills with a source type or for cas_paybill
        // entities; all others pass.
        if (!CasHelper.isEmpty(sourceBillType) || "cas_paybill".equals(formID)) {
            Long baseCurrencyId = DynamicObjectHelper.getPk(recBill, "basecurrency");
            // An empty base currency on the bill is not an error by itself. The org's base
            // currency is looked up, and the bill is rejected as uninitialised only when the org
            // has none.
            if (CasHelper.isEmpty(baseCurrencyId)) {
                // 重新获取一次组织的本位币
                Long orgId = DynamicObjectHelper.getPk(recBill, "org");
                DynamicObject baseCurrency = OrgHelper.getBaseCurrency(orgId);
                if (baseCurrency == null) {
                    return ResManager.loadKDString("组织未进行初始设置，不能保存单据。",
                            "RecBillSaveImpl_1", "fi-cas-business");
                }
            }
        }
        return "";
    }

    /**
     * 付款人为空时，按往来户匹配规则校验并设置收款单的往来信息
     *
     * @param returnRec      匹配规则返回的信息
     * @param recBill        智能收款生成的收款单
     * @param entry          分录
     * @param sourceBillType 源单类型
     */
    private String setRecValueByRule(Map<String, Object> returnRec, DynamicObject recBill, DynamicObject entry, String sourceBillType) {
        // String.valueOf turns a missing e_payertype into the text "null" rather than a null
        // reference.
        String payertype = String.valueOf(returnRec.get("e_payertype"));
        Object e_payer = returnRec.get("e_payer");

        if ("bei_transdetail_cas".equals(sourceBillType) || "bei_transdetail".equals(sourceBillType) || "bei_intelrec".equals(sourceBillType)) {
            // The match helper is called only when the rule gave no payer, and its message, empty
            // or not, becomes the result.
            if (EmptyUtil.isEmpty(e_payer)) {
                // 调用往来户匹配规则校验并设置匹配信息
                logger.info("ReceivingIntelRecValidator.setRecValueByRule.validAndSetMatchInfo");
                return ValidAndSetMatchInfoHelper.validAndSetMatchInfo(recBill, payertype, "rec", false);
            }
        }

        return "";
    }

    /**
     * 校验由银行交易明细或认领通知单生成的收款单的源单及金额
     */
    private String RecBillSaveImpl_validate(DynamicObject info) {
        String sourceBillType = info.getString("sourcebilltype");
        long sourceBillId = info.getLong("sourcebillid");
        String sourceBillNumbers = info.getString("sourcebillnumber");
        // The source bill numbers are split on commas to count them, because the amount check
        // below runs only when there is at most one.
        String[] split = sourceBillNumbers.split(",");
        // 智能收款引入的收款单实收金额与交易明细的收款金额不一致
        if (!CasHelper.isEmpty(sourceBillType) && !CasHelper.isEmpty(sourceBillId) && "bei_intelrec".equals(sourceBillType)) {
            DynamicObject intelrecObj = null;
            try {
                // Any RuntimeException while loading means the source record is treated as gone
                // and is reported with this message.
                intelrecObj = BusinessDataServiceHelper.loadSingle(sourceBillId, sourceBillType);
            } catch (RuntimeException e) {
                return ResManager.loadKDString("当前单据为银行交易明细生成的收款单，但对应的交易明细数据已不存在。",
                        "RecBillSaveImpl_3", "fi-cas-business");
            }
            if (intelrecObj != null) {
                BigDecimal creditamount = intelrecObj.getBigDecimal("creditamount");
                BigDecimal actrecamt = info.getBigDecimal("actrecamt");
                DynamicObject currency = info.getDynamicObject("currency");
                // A fixed default sign is used when the bill has no currency.
                String sign = "\uffe5";
                if (currency != null) {
                    sign = currency.getString("sign");
                }
                // 源单单号只有一个时才校验金额
                if (split.length <= 1 && creditamount.compareTo(actrecamt) != 0) {
                    // compareTo ignores scale, so 100.0 and 100.00 match. A mismatch, such as a
                    // credit of 100.00 against a received 90.00, returns the message with the sign
                    // and the detail's amount.
                    return String.format(
                            ResManager.loadKDString(
                                    "当前单据为银行交易明细生成的收款单，实收金额必须等于交易明细的收款金额（%1$s %2$s）。",
                                    "RecBillSaveImpl_4", "fi-cas-business"), sign, creditamount);
                }
            }
        } else {
            if (!CasHelper.isEmpty(sourceBillType) && !CasHelper.isEmpty(sourceBillId) && "cas_claimcenterbill".equals(sourceBillType)) {
                DynamicObject intelrecObj = null;
                try {
                    // Bills from cas_claimcenterbill get the same load check, and a failure
                    // reports a missing claim notice.
                    intelrecObj = BusinessDataServiceHelper.loadSingle(sourceBillId, sourceBillType);
                } catch (RuntimeException e) {
                    return ResManager.loadKDString("当前单据为认领通知单生成的收款单，但对应的认领通知数据已不存在。",
                            "RecBillSaveImpl_5", "fi-cas-business");
                }
                if (intelrecObj != null) {
                    BigDecimal creditamount = intelrecObj.getBigDecimal("reamount");
                    BigDecimal actrecamt = info.getBigDecimal("actrecamt");
                    DynamicObject currency = info.getDynamicObject("currency");
                    String sign = "\uffe5";
                    if (currency != null) {
                        sign = currency.getString("sign");
                    }
                    if (split.length > 1 || creditamount.compareTo(actrecamt) != 0) {
                    }
                }
            }
        }
        // An empty string means the bill passed.
        return "";
    }
}
