/*
 * Checks receipt bills that are bank refund receipts, for orgs whose app parameter
 * detail_auto_refund is on. A bill is checked only when it carries a refund detail id whose
 * bei_transdetail_cas record exists and has a refund source. Its entry rows must then reference a
 * single core bill type. Pay-bill links must also pass the select-dimension, currency and
 * full-refund checks, and agent-pay-bill links the select-entry and full-refund checks in
 * RefundValidatorHelper. Each bill gets at most one error, since every failure adds a message and
 * moves on to the next bill.
 */
package kd.fi.cas.validator.receivingbill;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.helper.RefundValidatorHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 验证收款单上的退票收款是否正确
 * </p>
 */
public class RecAutoRenoteValidator extends AbstractValidator {

    @SuppressWarnings("unchecked")
    @Override
    public void validate() {

        // Org ids are gathered for all bills so the parameters load in one batch call from cache
        // rather than once per bill.
        List<Long> orgIds = Arrays.stream(dataEntities).map(s -> s.getDataEntity().getDynamicObject("org").getLong("id")).collect(Collectors.toList());
        Map<String, Map<String, Object>> params = SystemParamServiceHelper.loadBatchAppParameterByOrgFromCache(new AppParam("d2bb1733000000ac", "08", null, 0L), orgIds);

        ExtendedDataEntity[] revBills = this.getDataEntities();

        for (ExtendedDataEntity revBillEntity : revBills) {

            DynamicObject revBill = revBillEntity.getDataEntity();

            long orgId = revBill.getDynamicObject("org").getLong("id");
            // The map is keyed by the org id as a string, and a missing detail_auto_refund key
            // counts as off. Any value that is present is cast to Boolean.
            boolean bankAutoRefund = (Boolean) params.get(String.valueOf(orgId)).getOrDefault("detail_auto_refund", false);
            if (!bankAutoRefund) {
                // 没有启用
                continue;
            }

            // 获取退票交易明细Id
            long refundDetailId = revBill.getLong("refunddetailid");
            if (EmptyUtil.isEmpty(refundDetailId)) {
                // 不是退票收款
                continue;
            }

            // 查询退票对应的交易明细
            QFilter filter = new QFilter("id", "=", refundDetailId);
            // Only the id and refundsource fields are read. A bill whose detail is missing or has
            // a blank refund source is not treated as a refund receipt.
            DynamicObject transDetail = QueryServiceHelper.queryOne("bei_transdetail_cas", "id,refundsource", filter.toArray());
            if (transDetail == null || EmptyUtil.isBlank(transDetail.getString("refundsource"))) {
                // 未查到交易明细或交易明细无退票来源
                continue;
            }

            DynamicObjectCollection entryList = revBill.getDynamicObjectCollection("entry");

            Set<String> coreBillTypes = RefundValidatorHelper.getPayAndAgentCoreBillTypes(entryList);
            // After this check the set holds at most one type, so at most one of the two blocks
            // below runs. An empty set, or any other type, passes without further checks.
            if (coreBillTypes.size() > 1) {
                // 表体有多个核心单据类型
                String msg = ResManager.loadKDString("当前收款单为退票收款，只允许关联同一类单据进行退票，请修改收款明细中的核心单据类型为同一类。", "RecAutoRenoteValidator_1", "fi-cas-opplugin");

                this.addErrorMessage(revBillEntity, msg);
                continue;
            } else {
                if (coreBillTypes.contains("cas_paybill")) {
                    // 校验是否全部选择到明细或都是选择单据，不允许明细和单据混选或混关联
                    List<Integer> lineNos = RefundValidatorHelper.checkPayBillIsSelectSame(entryList);
                    if (!lineNos.isEmpty()) {
                        String lineInfo = StringUtils.join(lineNos, "、");
                        String msg = ResManager.loadKDString("第%1$s行，关联的是同一单据，请保证关联维度统一（全部关联到整单或全部关联到明细）。", "RecAutoRenoteValidator_2", "fi-cas-opplugin");
                        this.addErrorMessage(revBillEntity, String.format(msg, lineInfo));
                        continue;
                    }

                    // 校验关联的付款单币种是否相同
                    List<DynamicObject> payBills = RefundValidatorHelper.getPayBillsByCoreEntrys(entryList);
                    // The pay bills found from the entries' core references are checked here and
                    // reused by the full-refund check below.
                    if (RefundValidatorHelper.checkDifferCurrencyPay(payBills)) {
                        String msg = ResManager.loadKDString("不支持异币种付款单与非异币种付款单同时关联同一笔收款进行退票或退款。", "RecAutoRenoteValidator_5", "fi-cas-opplugin");
                        this.addErrorMessage(revBillEntity, msg);
                        continue;
                    }

                    // 关联的是整单
                    if (!RefundValidatorHelper.checkPayBillIsFullRenote(entryList, payBills, "e_receivableamt")) {
                        // 付款单是否全额退回
                        String msg = ResManager.loadKDString("当前收款单为退票收款，即一次性全额退回。因此关联的付款单或代发分录的可退金额需与所在行收款金额完全一致。", "RecAutoRenoteValidator_3", "fi-cas-opplugin");
                        // A refund receipt returns everything at once, so the linked refundable
                        // amounts must equal each row's e_receivableamt, and any gap fails the
                        // bill.
                        this.addErrorMessage(revBillEntity, msg);
                        continue;
                    }
                }

                // Agent pay bills must be linked at entry level, and any row linking a whole agent
                // bill is reported by line number.
                if (coreBillTypes.contains("cas_agentpaybill")) {
                    // 校验选择的代发单是整单还是代发分录
                    List<Integer> lineNos = RefundValidatorHelper.checkAgentBillIsSelectEntry(entryList);
                    if (!lineNos.isEmpty()) {
                        String lineInfo = StringUtils.join(lineNos, "、");
                        String msg = ResManager.loadKDString("第%1$s行，关联的核心单据是代发单，请保证关联到代发明细。", "RecAutoRenoteValidator_4", "fi-cas-opplugin");
                        this.addErrorMessage(revBillEntity, String.format(msg, lineInfo));
                        continue;
                    }

                    // 关联的是整单
                    if (!RefundValidatorHelper.checkAgentBillIsFullRenote(entryList, "e_receivableamt")) {
                        // 付款单是否全额退回
                        String msg = ResManager.loadKDString("当前收款单为退票收款，即一次性全额退回。因此关联的付款单或代发分录的可退金额需与所在行收款金额完全一致。", "RecAutoRenoteValidator_3", "fi-cas-opplugin");
                        this.addErrorMessage(revBillEntity, msg);
                        continue;
                    }
                }
            }

        }
    }
}
