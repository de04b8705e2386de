/*
 * Reads successor records in two ways. One returns an employee's records with status "10". The
 * other returns one successor by primary key, or a new unsaved one when no key is given.
 */
package kd.tdc.sucp.business.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 继任者应用服务（实体 sucp_successor）
 */
public class SuccessorApplicationService {
    private static final String SUCCESSOR = "sucp_successor";
    /**
     * 继任者状态：在职
     */
    private static final String STATUS_IN_SERVICE = "10";

    /**
     * 员工在职的继任者记录，没有时返回空数组
     */
    public DynamicObject[] getInServiceSuccessor(long employeeId, String selectFields) {
        // Both conditions must hold, and selectFields decides which properties are filled on the
        // returned objects.
        return BusinessDataServiceHelper.load(SUCCESSOR, selectFields, new QFilter[]{
            new QFilter("employee", "=", employeeId), new QFilter("successorstatus", "=", STATUS_IN_SERVICE)});
    }

    /**
     * 按主键加载继任者（含目标岗位与关键事件分录），不存在时为 null；新增（无主键）时为空的继任者
     */
    public DynamicObject getSuccessorByPkId(Object pkId) {
        // A null pkId builds a new object without querying.
        return pkId == null ? BusinessDataServiceHelper.newDynamicObject(SUCCESSOR) : BusinessDataServiceHelper.loadSingle(pkId, SUCCESSOR);
    }
}
