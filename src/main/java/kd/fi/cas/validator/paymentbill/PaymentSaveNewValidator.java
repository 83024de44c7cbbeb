/*
 * Checks payment bills on save. It requires a payer organization, requires cashier initialisation
 * for the organizations of bills that have a source type, clears a delegating organization that
 * equals the payer, and repairs row links for bills pushed as a whole. System status rows for all
 * payer organizations are fetched in one call before the loop and looked up per bill by the
 * organization id as text.
 */
package kd.fi.cas.validator.paymentbill;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.fi.cas.helper.BotpFixLinkHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 *保存时提示未进行出纳初始化设置不能后续处理
 */
public class PaymentSaveNewValidator extends AbstractValidator {

    /**
     * 操作异常处理
     *
     * @param dataEntity
     * @param e
     */
    protected void exceptionProcess(ExtendedDataEntity dataEntity, Exception e, ErrorLevel error) {
        // Adds the message at the given level and also marks the whole validation result as
        // failed, not just this entity.
        addMessage(dataEntity, e.getMessage(), error);
        getValidateResult().setSuccess(false);
    }

    @Override
    public void validate() {
        //获取当前组织的系统启用数据
        Set<Long> orgIds = Arrays.stream(dataEntities).parallel()
                .filter(d -> EmptyUtil.isNoEmpty(d.getDataEntity().getDynamicObject("org")))
                .map(d -> d.getDataEntity().getDynamicObject("org").getLong("id")).collect(Collectors.toSet());
        Map<String, DynamicObject> orgCtrlMap = SystemStatusCtrolHelper.getSystemStatusCtrol(orgIds);
        //遍历DynamicObject，获取对应字段的信息进行对比
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            String srcBillType = info.getString("sourcebilltype");
            DynamicObject org = info.getDynamicObject("org");
            if (CasHelper.isEmpty(org)) {
                // Throwing here stops validation of the whole batch at the first bill without a
                // payer, unlike the per-bill messages added below.
                throw new KDBizException(ResManager.loadKDString("请填写付款人。", "ReceivingBillSaveValidator_8", "fi-cas-opplugin"));
            }
            long orgId = CasHelper.isEmpty(org) ? 0 : org.getLong("id");
            //有来源单据时校验组织是否已完成出纳初始化
            if (CasHelper.isNotEmpty(srcBillType)) {
                DynamicObject sysStatusCtrl = orgCtrlMap.get(String.valueOf(orgId));
                // A missing status row and a row without a standard currency are both treated as
                // not initialised.
                if (sysStatusCtrl == null || CasHelper.isEmpty(sysStatusCtrl.getDynamicObject("standardcurrency"))) {
                    KDBizException exception = new KDBizException(ResManager.loadKDString("请进行出纳初始化设置。", "PaymentSaveImpl_0", "fi-cas-business"));
                    exceptionProcess(dataEntity, exception, ErrorLevel.Error);
                    // Skipping the rest of the loop body leaves a failed bill's entrustorg and row
                    // links untouched.
                    continue;
                }
            }
            DynamicObject entrustorg = info.getDynamicObject("entrustorg");
            if (CasHelper.isNotEmpty(entrustorg)) {
                if (CasHelper.isNotEmpty(org) && orgId == entrustorg.getLong("id")) {
                    // Changes the bill data during validation: a delegating organization equal to
                    // the payer is cleared, e.g. org 100 with entrustorg 100 leaves entrustorg
                    // null.
                    info.set("entrustorg", null);
                }
            }

            // 处理整单下推场景下的关联关系
            if (info.getBoolean("isheadpush")) {
                String srcBillId = info.getString("sourcebillid");
                String srcEntry = info.getString("sourceentry");
                BotpFixLinkHelper botpFixLinkHelper = new BotpFixLinkHelper();
                botpFixLinkHelper.fixRowLink(info, "entry", "sourcebilltype", srcBillId, srcEntry, "e_sourcebillentryid");
            }
        }

    }
}
