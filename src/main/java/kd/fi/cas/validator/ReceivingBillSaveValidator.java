/*
 * Validates receiving-bill saves. It queries the visible virtual bank account ids once, then
 * checks each bill in turn. The checks cover the amount ceiling, mutually exclusive bank and cash
 * accounts, nonzero entry amounts that sum to the header amount, and unchanged amounts on
 * virtually generated bills or when save_issupplecontract is present. They also cover the
 * reverse-operation check when save_orgsdivide is present, the description length, and virtual
 * accounts for a virtual settlement type. Last, validMatchInfo fills counterparty data for new
 * bills created from transaction-detail sources, driven by option variables or the matching rules.
 */
package kd.fi.cas.validator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.business.opservice.helper.RecPayRuleHelper;
import kd.fi.cas.business.opservice.helper.ValidAndSetMatchInfoHelper;
import kd.fi.cas.business.opservice.impl.ValidateReclateOperation;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 收款单详情保存操作的校验器
 */
public class ReceivingBillSaveValidator extends AbstractValidator {
    /**
     * These are the source bill types for which validMatchInfo tries to match and fill in the
     * counterparty.
     */
    private static final List<String> SRCBILL_TYPES = Arrays.asList("bei_transdetail_cas", "bei_transdetail", "bei_intelrec");

    @Override
    public void validate() {
        // 取虚拟账户
        DynamicObjectCollection virtAcctIds = QueryServiceHelper.query("bd_accountbanks", "id", new QFilter[]{VisibleVirtualAcctHelper.virtualAcctQf()});
        // The virtual account ids are collected as Long values and shared by every bill's
        // settlement-type check.
        Set<Object> virtAcctIdSet = virtAcctIds.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toSet());
        // The flag is read once before the loop. Removing the variable inside the loop therefore
        // does not switch the check off for later bills in the same batch.
        boolean isSuppleContract = this.getOption().containsVariable("save_issupplecontract");
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject receivingbill = dataEntity.getDataEntity();
            //校验收款总金额，整数位不能超过13位
            BigDecimal sumAmt = receivingbill.getBigDecimal("actrecamt");
            // The limit is 10^13. An amount of 9999999999999.99 passes, while 10000000000000 or
            // more fails.
            if (BigDecimal.valueOf(Math.pow(10,13)).compareTo(sumAmt)<=0){
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("收款金额超过最大值。", "ReceivingBillSaveValidator_15", "fi-cas-opplugin", new Object[0])));
            }
            //添加银行账号和现金账号互斥选择校验
            if (receivingbill.getDynamicObject("accountcash") != null && receivingbill.getDynamicObject("accountbank") != null) {
                addMessage(dataEntity, String.format(ResManager.loadKDString("银行账号和现金账号不能同时存在。", "PaymentSaveValidator_5", "fi-cas-opplugin", new Object[0])));
            }
            DynamicObjectCollection entrys = receivingbill.getDynamicObjectCollection("entry");
            BigDecimal amt = BigDecimal.ZERO;
            //校验分录中实收金额不能为0
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = entrys.get(i);
                BigDecimal actAmt = entry.getBigDecimal("e_actamt");
                // compareTo ignores scale, so a row amount of 0.00 is reported too. The row number
                // shown is the index plus 1.
                if (actAmt.compareTo(BigDecimal.ZERO) == 0) {
                    addMessage(dataEntity, String.format(ResManager.loadKDString("第%s行分录中的实收金额不能为0。", "ReceivingBillSaveValidator_5", "fi-cas-opplugin", new Object[0]), i + 1));
                }
                // Every row is summed, including zero rows, for the header comparison below.
                amt = amt.add(actAmt);
            }
            // 若分录明细实收金额之和 <> 单据头：实收金额> 报错
            if (receivingbill.getBigDecimal("actrecamt").compareTo(amt) != 0) {
                addMessage(dataEntity, String.format(ResManager.loadKDString("分录中实收金额总和与单据头收款金额不一致。", "ReceivingBillSaveValidator_6", "fi-cas-opplugin", new Object[0])));
            }

            // 校验虚拟生单收款单，不能修改收款单金额
            DynamicObject[] recVirtBill = BusinessDataServiceHelper.load("cas_recbill", "id,sourcebilltype,isvirtual,actrecamt", new QFilter[]{new QFilter("id", "=", receivingbill.getPkValue())});
            if (!EmptyUtil.isEmpty(recVirtBill)) {
                boolean isvirtual = recVirtBill[0].getBoolean("isvirtual");
                String sourcebilltype = recVirtBill[0].getString("sourcebilltype");
                // The check applies only when the stored bill is virtual and its stored source
                // type is cas_recbill. The comparison uses the stored amount against the amount
                // being saved.
                if (isvirtual && !EmptyUtil.isEmpty(sourcebilltype) && "cas_recbill".equals(sourcebilltype)) {
                    BigDecimal actRecAmtDB = recVirtBill[0].getBigDecimal("actrecamt");
                    BigDecimal actrecamtTemp = receivingbill.getBigDecimal("actrecamt");
                    if (actrecamtTemp != null) {
                        if (actrecamtTemp.compareTo(actRecAmtDB) != 0) {
                            addMessage(dataEntity, String.format(ResManager.loadKDString("修改后的收款金额数值与原来金额数值“%s”不一致，不能保存。", "ReceivingBillSaveValidator_3", "fi-cas-opplugin", new Object[0]), actRecAmtDB));
                        }
                    }
                }
            }
            // 存在save_issupplecontract变量时，修改金额后不允许保存
            if (isSuppleContract) {
                // The variable is removed from the shared option so that later reads of it no
                // longer see it.
                getOption().removeVariable("save_issupplecontract");
                BigDecimal actrecamtTemp = receivingbill.getBigDecimal("actrecamt");
                DynamicObject recbillDO = BusinessDataServiceHelper.loadSingle(receivingbill.getPkValue(), "cas_recbill", "actrecamt");
                BigDecimal actRecAmt = recbillDO.getBigDecimal("actrecamt");
                String actRecAmtSting = "";
                if (!CasHelper.isEmpty(actRecAmt) && !CasHelper.isEmpty(actrecamtTemp)) {
                    // The stored amount is shown rounded to 2 places, half up, so 12.345 displays
                    // as 12.35.
                    actRecAmtSting = actRecAmt.setScale(2, RoundingMode.HALF_UP).toString();
                    if (actrecamtTemp.compareTo(actRecAmt) != 0) {
                        addMessage(dataEntity, String.format(ResManager.loadKDString("修改后的收款金额数值与原来金额数值“%s”不一致，不能保存。", "ReceivingBillSaveValidator_3", "fi-cas-opplugin", new Object[0]), actRecAmtSting));
                    }
                } else {
                    // If either amount is empty, the bill is rejected and the message shows an
                    // empty original amount.
                    addMessage(dataEntity, String.format(ResManager.loadKDString("修改后的收款金额数值与原来金额数值“%s”不一致，不能保存。", "ReceivingBillSaveValidator_3", "fi-cas-opplugin", new Object[0]), actRecAmtSting));
                }
            }
            // 存在save_orgsdivide变量时，校验目标单据的反向操作
            if (this.getOption().containsVariable("save_orgsdivide")) {
                List<String> targetStrings = Arrays.asList("cas_recbill", "ap_finapbill");
                // The reverse-operation check runs against the cas_recbill and ap_finapbill target
                // types.
                new ValidateReclateOperation(receivingbill).targetBillReverseOpValidate(targetStrings);
            }
            String comment = receivingbill.getString("txt_description");
            TextProp property = (TextProp) receivingbill.getDataEntityType().getProperties().get("txt_description");
            // The length limit comes from the txt_description field's metadata.
            int maxLenth = property.getMaxLenth();
            // Length is counted in Java chars. The message shows the bill number and the limit.
            if (CasHelper.isNotEmpty(comment) && comment.length() > maxLenth) {
                addMessage(dataEntity, String.format(ResManager.loadKDString("%1$s：字段“摘要”输入长度不能超出限定范围0~%2$s。", "ReceivingBillSaveValidator_9", "fi-cas-opplugin", new Object[0]), receivingbill.getString("billno"), maxLenth));
            }
            // 虚拟结算方式只能选择虚拟银行账户
            DynamicObject settletype = receivingbill.getDynamicObject("settletype");
            DynamicObject accountbank = receivingbill.getDynamicObject("accountbank");
            if (null != accountbank && BaseDataHelper.isSettleTypeVirtual(settletype)) {
                // An empty id set means no visible virtual account exists, so any bank account is
                // rejected under a virtual settlement type.
                if (EmptyUtil.isEmpty(virtAcctIdSet) || !virtAcctIdSet.contains(accountbank.getPkValue())) {
                    addMessage(dataEntity, ResManager.loadKDString("虚拟结算方式只能选择虚拟银行账户", "ReceivingBillSaveValidator_12", "fi-cas-opplugin", new Object[0]));
                }
            }
            // This runs for every bill. It adds an error only when matching returns error text.
            validMatchInfo(dataEntity);
        }

    }

    /**
     * 新增且来源为交易明细类单据的收款单，未匹配到往来户时校验并补充往来户信息
     */
    private void validMatchInfo(ExtendedDataEntity dataEntity) {
        DynamicObject info = dataEntity.getDataEntity();

        String sourceBillType = info.getString("sourcebilltype");
        // Only new bills not loaded from the database are processed.
        boolean isFromDb = info.getDataEntityState().getFromDatabase();
        String errInfo = "";
        if (!isFromDb && SRCBILL_TYPES.contains(sourceBillType)) {
            String returnDataStr = "";
            Map<String, Object> returnData = null;
            // Precedence goes to returnDataByOpHand, then returnDataByOpHandMerge, then the
            // rule-based match. The first two arrive as JSON strings in the option variables.
            if (this.getOption().containsVariable("returnDataByOpHand")) {
                returnDataStr = String.valueOf(this.getOption().getVariables().get("returnDataByOpHand"));
                returnData = SerializationUtils.fromJsonString(returnDataStr, Map.class);

            } else if (this.getOption().containsVariable("returnDataByOpHandMerge")) {
                returnDataStr = String.valueOf(this.getOption().getVariables().get("returnDataByOpHandMerge"));
                returnData = SerializationUtils.fromJsonString(returnDataStr, Map.class);
            } else {
                returnData = RecPayRuleHelper.getInfoByMatchRule(info, "rec");
            }
            // An empty result skips matching, leaving errInfo empty and adding no message.
            if (!CasHelper.isEmpty(returnData) && returnData.size() > 0) {
                // A missing payer type becomes the string "null" through String.valueOf.
                String e_payerType = String.valueOf(returnData.get("e_payertype"));
                Object e_payer = returnData.get("e_payer");
                //往来户为空时校验是否匹配到往来户，并赋值往来户信息
                if (EmptyUtil.isEmpty(e_payer)) {
                    errInfo = ValidAndSetMatchInfoHelper.validAndSetMatchInfo(info, e_payerType, "rec", false);
                }
            }
        }
        if (!StringUtils.isEmpty(errInfo)) {
            addErrorMessage(dataEntity, errInfo);
        }
    }
}
