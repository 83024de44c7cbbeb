/*
 * Validates payment bills before submission: one pass over the bills runs the per-bill checks,
 * then one batched account check runs over all controlled organizations. Each bill with the "bei"
 * payment channel must have the payee bank's province and city filled as its region requires, and
 * the bill's channel must be one its settlement type allows. Paying account banks are gathered per
 * organization when that organization's parameter marks it as controlled, and all organizations
 * are checked in a single call. Bills are looked up by bill number, so of two bills sharing a
 * number the later one is used.
 */
package kd.fi.cas.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.enums.PayBusinessTypeEnum;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CountryHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;

public class PaymentBillSubmitValidator extends AbstractValidator {


    @Override
    public void validate() {
        //受控参数
        List<Long> orgIdList = Arrays.stream(this.dataEntities).parallel().map(entity -> entity.getDataEntity().getDynamicObject("org").getLong("id")).distinct().collect(Collectors.toList());
        // Keys are org ids as strings; a value of 0 marks the organization as controlled.
        Map<String, Integer> params = SystemParameterHelper.getBatchTm018(orgIdList);

        //受控判断，并收集数据
        Map<Long, Set<Long>> checkMap = new HashMap<>(16);
        Map<String, ExtendedDataEntity> extendedDataEntityHashMap = new HashMap<>(16);
        Map<Long, List<String>> orgBillNos = new HashMap<>(16);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            Long orgId = info.getDynamicObject("org").getLong("id");
            DynamicObject accountBank = info.getDynamicObject("payeracctbank");
            // 进行校验 0表示受控
            if (0 == params.get(String.valueOf(orgId)) && EmptyUtil.isNoEmpty(accountBank) ) {
                // The first bill of an org creates its set, and later bills add to it; the set
                // drops repeated account ids.
                if (checkMap.get(orgId) == null) {
                    Set<Long> accountBankIdList = new HashSet<>();
                    accountBankIdList.add(accountBank.getLong("id"));
                    checkMap.put(orgId, accountBankIdList);
                }else {
                    Set<Long> accountBankIdList = checkMap.get(orgId);
                    accountBankIdList.add(accountBank.getLong("id"));
                    checkMap.put(orgId, accountBankIdList);
                }
            }

            //银企支付渠道-校验收款银行省市
            String currentPaymentChannel = info.getString("paymentchannel");
            if("bei".equalsIgnoreCase(currentPaymentChannel) ){
                String businessType = info.getString("businesstype");
                DynamicObject settleType = info.getDynamicObject("settletype");
                boolean isDcep = BaseDataHelper.isSettleTypeDcep(settleType);
                //只要不是数字货币结算方式或者为电子钱包支付，都需要检查省市

                boolean isCheckDcep = !isDcep || PayBusinessTypeEnum.WALLETESSAY.getValue().equals(businessType);
                if (isCheckDcep) {
                    DynamicObject country = info.getDynamicObject("reccountry");
                    boolean isChinaMainland = CountryHelper.isChina(country);
                    String provinceTxt = info.getString("recprovince");
                    String cityTxt = info.getString("reccity");
                    boolean isCrossPay = info.getBoolean("iscrosspay");
                    // Outside mainland China only the city is required, and a cross-border bill
                    // passes with neither province nor city; a mainland domestic bill needs both.
                    if (!isChinaMainland || isCrossPay) {
                        if (EmptyUtil.isEmpty(cityTxt) && !isCrossPay) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("操作失败，收款银行的城市（银企）信息不完善，请到【行名行号】及时维护。", "PaymentBillSubmint_Err01",
                                    "fi-cas-opplugin", new Object[0]));
                        }
                    } else if (EmptyUtil.isEmpty(provinceTxt) || EmptyUtil.isEmpty(cityTxt)) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("操作失败，收款银行的省份（银企）、城市（银企）信息不完善，请到【行名行号】及时维护。", "PaymentBillSubmint_Err00",
                                "fi-cas-opplugin", new Object[0]));
                    }
                }
            }


            // 资金组织（付款人名称&收款人名称）与该账户户名不符，或账户已销户。
            List<String> billNos = new ArrayList<>();
            if (orgBillNos.containsKey(orgId)) {
                billNos.addAll(orgBillNos.get(orgId));
                billNos.add(dataEntity.getBillNo());
            } else {
                billNos.add(dataEntity.getBillNo());
            }
            orgBillNos.put(orgId, billNos);
            extendedDataEntityHashMap.put(dataEntity.getBillNo(), dataEntity);

            DynamicObject settlementType = info.getDynamicObject("settletype");
            if (Objects.nonNull(settlementType)) {
                String paymentChannel = settlementType.getString("paymentchannel");
                // 支付渠道 单据是否也存在支付渠道
                if (StringUtils.isNotEmpty(paymentChannel) && StringUtils.isNotEmpty(currentPaymentChannel)) {
                    // 转换多选基础资料结果
                    List<String> paymentChannels = Arrays.stream(paymentChannel.split(","))
                            .parallel()
                            .filter(StringUtils::isNotEmpty)
                            .collect(Collectors.toList());
                    // 判断是否为不包含
                    if (!paymentChannels.contains(currentPaymentChannel)) {
                        //用于存储支付渠道到集合中
                        List<String> channelNames = new ArrayList<>(paymentChannels.size());
                        for (String channel : paymentChannels) {
                            // 循环翻译枚举得值
                            channelNames.add(PaymentChannelEnum.getName(channel));
                        }
                        // 翻译名称用逗号拼接成字符串
                        String join = String.join(",", channelNames);
                        // The message names the settlement type and lists the allowed channels by
                        // their enum names, joined with commas.
                        String error = String.format(ResManager.loadKDString("结算方式【%1$s】的限定支付渠道为【%2$s】，请修改后提交。"
                                        , "PaymentDynamicValidator_5"
                                        , "fi-cas-opplugin"
                                        , new Object[0])
                                , settlementType.getString("name"), join);
                        addErrorMessage(dataEntity, error);
                    }
                }
            }
        }

        //受控判断
        Map<Long, Boolean> checkResult = AccountBankHelper.batchCanUseAccountMap(checkMap);
        for (Map.Entry<Long, Boolean> check : checkResult.entrySet()) {
            Long orgId = check.getKey();
            Boolean result = check.getValue();
            if (result) {continue;}
            List<String> billNos = orgBillNos.get(orgId);
            // For a failing org each of its bills is checked again with only its own account, so
            // only bills whose account fails get the error.
            for (String billNo : billNos) {
                ExtendedDataEntity extendedDataEntity = extendedDataEntityHashMap.get(billNo);
                // Bills with no stored entity or no paying account bank are skipped.
                if (EmptyUtil.isEmpty(extendedDataEntity)) {continue;}
                DynamicObject billAccountBank = extendedDataEntity.getDataEntity().getDynamicObject("payeracctbank");
                if (EmptyUtil.isEmpty(billAccountBank)) {continue;}
                Map<Long, Set<Long>> billCheckMap = Collections.singletonMap(orgId, Collections.singleton(billAccountBank.getLong("id")));
                if (Boolean.TRUE.equals(AccountBankHelper.batchCanUseAccountMap(billCheckMap).get(orgId))) {continue;}
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("资金组织（付款人名称&收款人名称）与该账户户名不符，或账户已销户。"
                        , "CasErrorCode_3", "fi-cas-business", new Object[0]));
            }
        }

    }


}
