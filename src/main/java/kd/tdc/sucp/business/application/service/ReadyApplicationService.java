/*
 * Loads enabled readiness records (enable = "1") in two shapes: ids only, or id and name ordered
 * by number.
 */
package kd.tdc.sucp.business.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 继任者就绪程度应用服务（实体 sucp_ready）
 */
public class ReadyApplicationService {
    private static final String READY = "sucp_ready";

    /**
     * 已启用的就绪程度
     */
    public DynamicObject[] getReadyCounts() {
        // Loads ids only and applies no sort order.
        return BusinessDataServiceHelper.load(READY, "id", new QFilter[]{new QFilter("enable", "=", "1")});
    }

    /**
     * 已启用的就绪程度，按编码排序（梯队页面每个就绪程度一列）
     */
    public DynamicObject[] listReady() {
        return BusinessDataServiceHelper.load(READY, "id,name", new QFilter[]{new QFilter("enable", "=", "1")}, "number");
    }
}
