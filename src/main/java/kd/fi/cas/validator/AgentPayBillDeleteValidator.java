/*
 * Blocks deletion of agent-pay bills. It throws a KDBizException on the first bill that fails a
 * check, which stops the whole delete. A bill is refused if it was pushed down from one of two
 * source bill types, or if its match flag shows it has been matched.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.fi.cas.enums.AutoMatchFlagEnum;

/**
 * description: 代发单删除校验器
 */
public class AgentPayBillDeleteValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            String sourcebilltype = info.getString("sourcebilltype");
            // The HR source check is bypassed only when the operation option "byhr" is the string
            // "true". With the default "false", bills from hsas_agencypaybill are rejected.
            if (!"true".equals(this.getOption().getVariableValue("byhr", "false")) && "hsas_agencypaybill".equals(sourcebilltype)) {
                throw new KDBizException(ResManager.loadKDString("薪酬代发下推的代发单，不允许删除。",
                        "AgentPayBillDeleteValidator_0", "fi-cas-opplugin"));
            } else if ("CmpAgentPayBill".equals(sourcebilltype)) {
                throw new KDBizException(ResManager.loadKDString("SHR银行代发下推的代发单，不允许删除。",
                        "AgentPayBillDeleteValidator_1", "fi-cas-opplugin"));
            }
            String matchFlag = info.getString("matchflag");
            // Only the NONE and NONEED flags pass. A null flag fails both equals checks, so it is
            // also treated as matched.
            if (!AutoMatchFlagEnum.NONE.getValue().equals(matchFlag) && !AutoMatchFlagEnum.NONEED.getValue().equals(matchFlag)) {
                throw new KDBizException(ResManager.loadKDString("已匹配的代发单，不允许删除。",
                        "AgentPayBillDeleteValidator_2", "fi-cas-opplugin"));
            }
        }
    }
}
