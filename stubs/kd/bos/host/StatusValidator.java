// Stand-in for the Cosmic platform (kd.bos): the operation's own status condition.
package kd.bos.host;

import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * The platform's first validator of every operation: a bill whose billstatus is not among the operation's
 * allowed statuses ("allowstatus" in the registry; none given: any) is stopped.
 */
public class StatusValidator extends AbstractValidator {
    private final List<String> allowed;

    public StatusValidator(List<String> allowed) {
        this.allowed = allowed;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity e : dataEntities) {
            String status = e.getDataEntity().getString("billstatus");
            if (!allowed.isEmpty() && !allowed.contains(status)) {
                addErrorMessage(e, String.format("单据状态为%s，不能执行%s操作。", status, operationName == null ? operateKey : operationName));
            }
        }
    }
}
