/*
 * Checks, in a fixed order, whether each payment bill may be submitted to bank-enterprise. The
 * bill must be audited, use payment channel bei in any letter case, and have a positive actual
 * amount. It needs a payer account and a settle type, and a receiving bank number unless it is
 * cross-pay. Last comes the payer account's own state from AccountBankHelper. The first failing
 * check gives the bill's single message.
 */
package kd.fi.cas.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.StringUtils;

/**
 * 付款单提交银企联校验：已审核、银企互联支付、付款账户可用、收款行行号已填
 */
public class PayentBillCommitBEValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            DynamicObject payerAcctBank = info.getDynamicObject("payeracctbank");
            String msg = null;
            if (!BillStatusEnum.AUDIT.getValue().equals(info.getString("billstatus"))) {
                msg = ResManager.loadKDString("只有已审核状态的付款单允许提交银企。", "PayentBillCommitBEValidator_0", "fi-cas-opplugin", new Object[0]);
            } else if (!"bei".equalsIgnoreCase(info.getString("paymentchannel"))) {
                msg = ResManager.loadKDString("支付渠道不是银企互联，不能提交银企。", "PayentBillCommitBEValidator_1", "fi-cas-opplugin", new Object[0]);
            } else if (info.getBigDecimal("actpayamt").compareTo(BigDecimal.ZERO) <= 0) {
                msg = ResManager.loadKDString("付款金额必须大于0。", "PayentBillCommitBEValidator_2", "fi-cas-opplugin", new Object[0]);
            } else if (payerAcctBank == null || CasHelper.isEmpty(info.getDynamicObject("settletype"))) {
                msg = ResManager.loadKDString("付款账号或结算方式为空，不能提交银企。", "PayentBillCommitBEValidator_3", "fi-cas-opplugin", new Object[0]);
            } else if (!info.getBoolean("iscrosspay") && StringUtils.isEmpty(info.getString("recbanknumber"))) {
                msg = ResManager.loadKDString("收款行行号为空，不能提交银企。", "PayentBillCommitBEValidator_4", "fi-cas-opplugin", new Object[0]);
            } else {
                // Whatever text the helper returns is reported only when it is non-empty.
                msg = AccountBankHelper.commitBeiValidate(payerAcctBank.getLong("id"));
            }
            if (StringUtils.isNotEmpty(msg)) {
                addErrorMessage(dataEntity, msg);
            }
        }
    }
}
