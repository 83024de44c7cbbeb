/*
 * Asks the write-back helper, through AgentWriteBackConsumer, whether each agent payment bill may
 * take the operation set at construction. Any exception's message becomes that bill's error.
 */
package kd.fi.cas.validator;

import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.business.writeback.AgentWriteBackConsumer;
import kd.fi.cas.business.writeback.WriteBackValidateHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;

/**
 * 代发单回写校验：向源单校验本次操作
 */
public class AgentPayBillWriteValidator extends AbstractValidator {
    /**
     * The operation that is checked against the source bill, fixed for this validator's lifetime.
     */
    private final WriteBackOperateEnum operate;

    public AgentPayBillWriteValidator(WriteBackOperateEnum operate) {
        this.operate = operate;
    }

    @Override
    public Set<String> preparePropertys() {
        // Adds the bill number and source bill fields so they are loaded for the write-back check.
        Set<String> selectors = super.preparePropertys();
        selectors.add("billno");
        selectors.add("sourcebilltype");
        selectors.add("sourcebillid");
        return selectors;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            try {
                // Every bill is checked, with or without a source bill. Any exception thrown here
                // becomes the bill's error message, and the loop moves on to the next bill.
                WriteBackValidateHelper.writeBackValidate(dataEntity.getDataEntity(), operate, AgentWriteBackConsumer.class);
            } catch (Exception e) {
                this.addErrorMessage(dataEntity, e.getMessage());
            }
        }
    }
}
