package kd.tdc.sucp.business.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 继任者应用服务（实体 sucp_successor）
 */
public class SuccessorApplicationService {
    private static final String SUCCESSOR = "sucp_successor";

    /**
     * 按主键加载继任者（含目标岗位与关键事件分录），不存在时为 null
     */
    public DynamicObject getSuccessorByPkId(Object pkId) {
        return BusinessDataServiceHelper.loadSingle(pkId, SUCCESSOR);
    }
}
