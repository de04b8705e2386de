/*
 * Shared helper for operation results that reorders validation errors.
 */
package kd.tdc.sucp.common.util;

import java.util.Comparator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;

/**
 * 通用工具
 */
public final class CommonUtil {
    private CommonUtil() {
    }

    /**
     * 错误信息按数据顺序排列，便于与提交的数据逐条对应
     */
    public static void setErrorInfoBefore(OperationResult result, DynamicObject[] dataEntities) {
        // Sorts the error list in place by data entity index, lowest first; List.sort is stable,
        // so the errors of one entity keep their relative order.
        result.getValidateResult().getErrors().sort(Comparator.comparingInt(info -> ((OperateInfo) info).getDataEntityIndex()));
    }
}
