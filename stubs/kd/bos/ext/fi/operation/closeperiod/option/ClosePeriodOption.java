// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.ext.fi.operation.closeperiod.option;

import kd.bos.dataentity.OperateOption;

/** The close-period flow's option variables. */
public class ClosePeriodOption {
    public static Long getOperationId(OperateOption option) {
        String id = option.getVariableValue("closeOperationId", "0");
        return Long.valueOf(id);
    }
}
