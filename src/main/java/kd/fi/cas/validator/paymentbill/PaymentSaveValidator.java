/*
 * Checks a batch of payment bills on save and reports each broken rule as an error message on that
 * bill. Before the loop it runs two batch queries: the stored actual paid amount of each bill by
 * id, and which payer bank accounts of virtual-settlement bills pass the visible virtual account
 * filter. Each bill is then checked for a payee on counter payments, an unchanged paid amount
 * under the supplement-contract option, counterparty info through validMatchInfo, bank and cash
 * accounts not both set, no fee on cash settlement, the payment identify type against the
 * bank-enterprise channel, and virtual settlement using a virtual account.
 */
package kd.fi.cas.validator.paymentbill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.business.opservice.helper.RecPayRuleHelper;
import kd.fi.cas.business.opservice.helper.ValidAndSetMatchInfoHelper;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.EmptyUtil;

public class PaymentSaveValidator extends AbstractValidator {

    private static Log logger = LogFactory.getLog(PaymentSaveValidator.class);

    /**
     * Source bill types whose new payment bills get the counterparty match check in
     * validMatchInfo.
     */
    private static final List<String> SRCBILL_TYPES = Arrays
            .asList("bei_transdetail_cas", "bei_transdetail", "bei_intelpay");

    @Override
    public void validate() {
        logger.info("PaymentSaveValidator validate start");
        Long[] pkIds = Arrays.stream(dataEntities).parallel().map(d -> d.getDataEntity().getLong("id"))
                .toArray(Long[]::new);
        // Reads the amounts as stored, so a bill not yet saved has no row and later finds no entry
        // in actPayAmtMap.
        DynamicObjectCollection actPayAmts = QueryServiceHelper.query("cas_paybill", "id,actpayamt",
                new QFilter[] {new QFilter("id", "in", pkIds)});
        // The ids come from a primary-key query, so toMap sees each id once.
        Map<Long, BigDecimal> actPayAmtMap = actPayAmts.parallelStream()
                .collect(Collectors.toMap(d -> d.getLong("id"), d -> d.getBigDecimal("actpayamt")));

        Set<Long> virtualIds = new HashSet<>(dataEntities.length);
        // Only bills whose settlement type is virtual and that have a payer bank account
        // contribute ids; if none do, the query is skipped and virtualIds stays empty.
        Long[] virBankIds = Arrays.stream(dataEntities).parallel().filter(
                d -> (BaseDataHelper.isSettleTypeVirtual(d.getDataEntity().getDynamicObject("settletype")))
                        && d.getDataEntity().getDynamicObject("payeracctbank") != null)
                .map(d -> d.getDataEntity().getDynamicObject("payeracctbank").getLong("id")).toArray(Long[]::new);
        if (EmptyUtil.isNoEmpty(virBankIds)) {
            QFilter[] qFilters =
                    new QFilter[] {new QFilter("id", "in", virBankIds), VisibleVirtualAcctHelper.virtualAcctQf()};
            // try-with-resources closes the DataSet after iterating; each id returned passed both
            // the id list and the virtual account filter.
            try (DataSet ds =
                    QueryServiceHelper.queryDataSet("queryVirtual", "bd_accountbanks", "id", qFilters, null)) {
                while (ds.hasNext()) {
                    Row r = ds.next();
                    virtualIds.add(r.getLong("id"));
                }
            }
        }

        // The flag is read once before the loop, so removing the variable inside the loop does not
        // switch the check off for later bills in the batch.
        boolean isSuppleContract = this.getOption().containsVariable("save_issupplecontract");
        // 检验支付渠道为柜台付款时，收款人和收款单位不能同时为空
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            String paymentChannel = info.getString("paymentchannel");
            // 校验支持渠道为柜台时，收款人必填
            logger.info("PaymentSaveValidator payee:{}, paymentChannel:{}", info.getString("payee"), paymentChannel);
            // The error is raised only when the channel is counter and both payee and payeename
            // are empty; either one filled is enough.
            if (PaymentChannelEnum.COUNTER.getValue().equals(paymentChannel)
                    && StringUtils.isEmpty(info.getString("payee")) && StringUtils.isEmpty(info.getString("payeename"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("收款人必填。", "PaymentErrorCode_41",
                        "fi-cas-business", new Object[0]));
            }

            // 带有补充合同标识保存时，实付金额不允许修改
            if (isSuppleContract) {
                this.getOption().removeVariable("save_issupplecontract");
                // 更新后的实付金额
                BigDecimal tmpAmt = info.getBigDecimal("actpayamt");
                // 原来的金额
                BigDecimal actPayAmt = actPayAmtMap.get(info.getLong("id"));
                String amtStr = "";
                // If either amount is missing, the message shows an empty quoted value, since
                // amtStr is set only in the else branch.
                if (CasHelper.isEmpty(actPayAmt) || CasHelper.isEmpty(tmpAmt)) {
                    // 反馈更新后的实付金额数值与原来金额数值“%s”不一致，不能保存。
                    this.addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("修改后的实付金额数值与原来金额数值“%s”不一致，不能保存。",
                                    "PaymentSaveValidator_1", "fi-cas-opplugin", new Object[0]), amtStr));
                } else {
                    // The stored amount is shown rounded half up to two places, e.g. 1234.565
                    // becomes 1234.57. The comparison itself uses the unrounded value, and
                    // compareTo ignores scale, so 100.0 and 100.00 count as equal.
                    amtStr = actPayAmt.setScale(2, RoundingMode.HALF_UP).toString();
                    if (tmpAmt.compareTo(actPayAmt) != 0) {
                        // 反馈更新后的实付金额数值与原来金额数值“%s”不一致，不能保存。
                        this.addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("修改后的实付金额数值与原来金额数值“%s”不一致，不能保存。",
                                        "PaymentSaveValidator_1", "fi-cas-opplugin", new Object[0]), amtStr));
                    }
                }
            }
            // 校验对方信息
            this.validMatchInfo(dataEntity);

            DynamicObject cash = info.getDynamicObject("payeracctcash");
            DynamicObject accBank = info.getDynamicObject("payeracctbank");
            if (EmptyUtil.isNoEmpty(cash) && EmptyUtil.isNoEmpty(accBank)) {
                // 银行账号和现金账号不能同时存在。
                this.addErrorMessage(dataEntity, ResManager.loadKDString("银行账号和现金账号不能同时存在。",
                        "PaymentSaveValidator_5", "fi-cas-opplugin", new Object[0]));
            }

            // 【现金类支付,不涉及手续费】
            DynamicObject settleType = info.getDynamicObject("settletype");
            if (settleType != null
                    && SettleMentTypeEnum.MONEY.getValue().equals(settleType.getString("settlementtype"))) {
                boolean singlestream = info.getBoolean("singlestream");
                BigDecimal fee = info.getBigDecimal("fee");
                // Either an enabled separate fee flow flag or any non-zero fee, negative included,
                // triggers the error; a fee of 0.00 passes because compareTo ignores scale.
                if (singlestream || fee.compareTo(BigDecimal.ZERO) != 0) {
                    // 现金支付业务，不涉及手续费，请关闭手续分独立流水标识并保证手续费金额为0
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("现金支付业务，不涉及手续费，请关闭手续分独立流水标识并保证手续费金额为0",
                            "PaymentSaveValidator_6", "fi-cas-opplugin", new Object[0]));
                }
            }

            DynamicObject paymentIdentify = info.getDynamicObject("paymentidentify");
            if (EmptyUtil.isNoEmpty(paymentIdentify) && "1".equals(paymentIdentify.getString("type"))
                    && PaymentChannelEnum.BEI.getValue().equals(paymentChannel)) {
                // 本单付款标识类别为被动，支付渠道不应为银企互联，请修改后再操作。
                this.addErrorMessage(dataEntity, ResManager.loadKDString("本单付款标识类别为被动，支付渠道不应为银企互联，请修改后再操作。",
                        "PaymentSaveValidator_9", "fi-cas-opplugin", new Object[0]));
            }

            boolean settleTypeVirtual = BaseDataHelper.isSettleTypeVirtual(info.getDynamicObject("settletype"));
            // Fails when the bank account's id was not returned by the virtual account query,
            // which also covers the case where that query found nothing; bills without a payer
            // bank account are not checked here.
            if (settleTypeVirtual && null != accBank
                    && (EmptyUtil.isEmpty(virtualIds) || !virtualIds.contains(accBank.getLong("id")))) {
                // 虚拟结算方式只能选择虚拟银行账户
                this.addErrorMessage(dataEntity, ResManager
                        .loadKDString("虚拟结算方式只能选择虚拟银行账户", "PaymentSaveValidator_3", "fi-cas-opplugin", new Object[0]));
            }

        }
        logger.info("PaymentSaveValidator validate end");
    }

    /**
     * Match data comes from the first option variable present, in the order returnDataByOpHolding,
     * returnDataByOpHand, returnDataByOpHandMerge; otherwise it comes from the pay match rule.
     * When that data is non-empty but has no e_recer, ValidAndSetMatchInfoHelper is called, and
     * its returned text becomes an error if not empty.
     */
    private void validMatchInfo(ExtendedDataEntity dataEntity) {
        DynamicObject info = dataEntity.getDataEntity();
        String sourceBillType = info.getString("sourcebilltype");

        // Bills already stored are skipped, so this check applies only to bills being created.
        boolean isFromDb = info.getDataEntityState().getFromDatabase();
        String errInfo = "";
        // 银行交易明细来源的付款单才进行校验
        if (!isFromDb && SRCBILL_TYPES.contains(sourceBillType)) {
            String returnDataStr = "";
            Map<String, Object> returnData = null;
            // 优先使用操作参数中传入的匹配结果，否则按匹配规则获取
            if (this.getOption().containsVariable("returnDataByOpHolding")) {
                returnDataStr = String.valueOf(this.getOption().getVariables().get("returnDataByOpHolding"));
                // The option value is JSON text parsed into a map; the two variables below are
                // parsed the same way.
                returnData = SerializationUtils.fromJsonString(returnDataStr, Map.class);
            } else if (this.getOption().containsVariable("returnDataByOpHand")) {
                returnDataStr = String.valueOf(this.getOption().getVariables().get("returnDataByOpHand"));
                returnData = SerializationUtils.fromJsonString(returnDataStr, Map.class);
            } else if (this.getOption().containsVariable("returnDataByOpHandMerge")) {
                returnDataStr = String.valueOf(this.getOption().getVariables().get("returnDataByOpHandMerge"));
                returnData = SerializationUtils.fromJsonString(returnDataStr, Map.class);
            } else {
                returnData = RecPayRuleHelper.getInfoByMatchRule(info, "pay");
            }

            // 根据规则匹配对方信息
            if (!CasHelper.isEmpty(returnData) && returnData.size() > 0) {
                logger.info("validMatchInfo returnData: {}", returnData);
                String payeeType = String.valueOf(returnData.get("e_payeetype"));
                Object e_recer = returnData.get("e_recer");
                // 未匹配到收款人时，校验并设置对方信息
                if (EmptyUtil.isEmpty(e_recer)) {
                    // The helper's returned string is the only outcome used here; an empty string
                    // means no error is added.
                    errInfo =
                            ValidAndSetMatchInfoHelper.validAndSetMatchInfo(info, payeeType, "pay", false);
                }
            }
        }
        if (!StringUtils.isEmpty(errInfo)) {
            this.addErrorMessage(dataEntity, errInfo);
        }
    }

}
