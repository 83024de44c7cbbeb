// Stand-in for the Cosmic platform (kd.bos): only what the project calls.
package kd.bos.service.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Operations;

/** Runs an operation on the given objects, of their own entity, through the registry. */
public class OperationServiceImpl {
    public OperationResult invokeOperation(String opKey, DynamicObject[] data, OperateOption option) {
        return Operations.execute(opKey, data[0].getDataEntityType().getName(), data, option);
    }
}
