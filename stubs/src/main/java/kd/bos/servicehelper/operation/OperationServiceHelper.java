// Stand-in for the platform's OperationServiceHelper, written from this project's calls; not the real thing.
package kd.bos.servicehelper.operation;

import host.Operations;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Runs an entity's operation on records without a form: a save or submit checks the required
 * fields of each record and stores them, unless the option asks to stop after the checks
 * ("isopcancel" = "1").
 */
public final class OperationServiceHelper {
    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operateKey, String entity, DynamicObject[] records, OperateOption option) {
        return Operations.execute(operateKey, entity, records, option);
    }
}
