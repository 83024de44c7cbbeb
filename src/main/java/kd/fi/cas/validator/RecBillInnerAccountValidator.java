/*
 * Checks receipt bills whose receiving type is settlement-center collection against their internal
 * account. validate first gathers the bank account ids of all entities, which it passes to
 * PayBillCrossHelper.getIfmAccIds to get the collection account ids. It also gathers the
 * settlement-center ids behind each internal account and loads the ifm_settcentersetting rows for
 * those centers into a map keyed by center id. The per-bill loop uses these shared lookups. A bill
 * whose bank account is among the collection accounts is skipped; otherwise it must name an
 * internal account whose settlement center has an enabled setting. When the payer type is a
 * company, the payer must also equal the internal account's company.
 */
package kd.fi.cas.validator;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.ext.tmc.utils.commitToBe.helper.EmptyUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.PayAndRecBizTypeEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.PayBillCrossHelper;

/**
 * @Description: 收款类型为结算中心收款时，内部账户校验器
 *
 */
public class RecBillInnerAccountValidator extends AbstractValidator {

    @Override
    public void validate() {
        // 获取全部银行账户 id 集合
        final Set<Long> accBankIdSet = Arrays.stream(this.dataEntities)
                .filter(o -> CasHelper.isNotEmpty(o.getDataEntity().getDynamicObject("accountbank")))
                .map(o -> o.getDataEntity().getDynamicObject("accountbank").getLong("id"))
                .collect(Collectors.toSet());
        // 获取银行归集账户信息
        final Set<Long> ifmAccIds = PayBillCrossHelper.getIfmAccIds(accBankIdSet);
        // 获取全部内部账户 id 集合（结算中心id）
        final Set<Object> innerAccountIdSet = Arrays.stream(this.dataEntities)
                .filter(o -> CasHelper.isNotEmpty(o.getDataEntity().getDynamicObject("inneraccount")))
                .map(o -> o.getDataEntity().getDynamicObject("inneraccount").get("bank.id"))
                .collect(Collectors.toSet());
        // 获取结算中心相关设置信息
        final QFilter qFilter = new QFilter("settlecenter", "in", innerAccountIdSet);
        // Bills with no internal account add nothing to the id set. Each loaded setting brings its
        // settlecenter reference and usestatus.
        final DynamicObject[] settCenterDts = BusinessDataServiceHelper.load("ifm_settcentersetting", "settlecenter,usestatus", new QFilter[]{qFilter});
        // Keyed by the settlement center's id, so it can be looked up with the internal account's
        // bank.id. If a center has several settings, the first one loaded wins.
        Map<Object, DynamicObject> settleCenterMap = Arrays.stream(settCenterDts).collect(Collectors.toMap(o -> o.getDynamicObject("settlecenter").get("id"), Function.identity(),(a,b) -> a));

        for (final ExtendedDataEntity dataEntity : this.dataEntities) {
            final DynamicObject info = dataEntity.getDataEntity();
            // Without a receiving type, none of the rules apply to this bill.
            if (EmptyUtil.isEmpty(info.getDynamicObject("receivingtype"))) {
                continue;
            }

            // 如果该收款单关联到现金管理的银行归集账户，则直接跳过
            DynamicObject accountBank = info.getDynamicObject("accountbank");
            // All three conditions must hold for any check to run. Bills without a bank account,
            // with another business type, or paying into a collection account get no error here.
            if (accountBank != null
                    && info.getDynamicObject("receivingtype").get("biztype").equals(PayAndRecBizTypeEnum.SETTLCENTER_COLLECT.getValue())
                    && !ifmAccIds.contains(accountBank.getLong("id"))) {
                final DynamicObject innerAccountDO = info.getDynamicObject("inneraccount");
                if (innerAccountDO == null) {
                    // 收款类型为结算中心收款时，关联内部账户信息中账号必填
                    addErrorMessage(dataEntity, ResManager.loadKDString("收款类型为结算中心收款时，关联内部账户信息中账号必填。", "RecBillInnerAccountValidator_0",
                            "fi-cas-opplugin", new Object[0]));
                } else {
                    // The internal account's bank.id is its settlement center, the same key used
                    // to build innerAccountIdSet and settleCenterMap.
                    final Object bankId = innerAccountDO.get("bank.id");

                    // 内部账户组织
                    final Object innerAccountOrgId = innerAccountDO.get("company.id");
                    // 结算中心相关设置信息
                    DynamicObject settleCenter = settleCenterMap.get(bankId);
                    // A missing setting and a disabled one give the same message. usestatus is
                    // read through its string form, so only a value that prints as true, in any
                    // letter case, counts as enabled.
                    if (null == settleCenter) {
                        // 收款方不是已启用的结算中心，不能使用该收款类型
                        addErrorMessage(dataEntity, ResManager.loadKDString("收款方不是已启用的结算中心，不能使用该收款类型。", "RecBillInnerAccountValidator_1",
                                "fi-cas-opplugin", new Object[0]));
                    } else if(!Boolean.parseBoolean(settleCenter.get("usestatus").toString())){
                        // 收款方不是已启用的结算中心，不能使用该收款类型
                        addErrorMessage(dataEntity, ResManager.loadKDString("收款方不是已启用的结算中心，不能使用该收款类型。", "RecBillInnerAccountValidator_1",
                                "fi-cas-opplugin", new Object[0]));
                    }


                    final DynamicObject paymentType = info.getDynamicObject("receivingtype");
                    // A null payer type becomes an empty string, so the equals test below cannot
                    // fail and simply does not match COMPANY.
                    final String payerType =
                            info.get("payertype") == null ? "" : info.get("payertype").toString();
                    // 企业主动上存资金
                    if (payerType.equals(AsstActTypeEnum.COMPANY.getValue())) {
                        final Object payOrgId = info.get("payer");

                        // The payer and the internal account's company are compared by their
                        // string forms. For example, a payer of 100 against company 200 adds the
                        // error, while equal values pass.
                        if (paymentType.getString("biztype").equals(PayAndRecBizTypeEnum.SETTLCENTER_COLLECT.getValue())
                            && payerType.equals(AsstActTypeEnum.COMPANY.getValue()) && !(payOrgId.toString()).equals(innerAccountOrgId
                            .toString())) {
                            // 企业主动上存资金时，内部账户组织与付款组织必须一致
                            addErrorMessage(dataEntity,
                                    ResManager.loadKDString("企业主动上存资金时，内部账户组织与付款组织必须一致。",
                                            "RecBillInnerAccountValidator_2", "fi-cas-opplugin", new Object[0]));
                        }
                    }
                }
            }
        }
    }
}
