package kd.tdc.sucp.business.application.service;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 关键岗位应用服务（实体 sucp_sucptarget）
 */
public interface IKeyPositionApplicationService {

    static IKeyPositionApplicationService getInstance() {
        return KeyPositionApplicationServiceImpl.INSTANCE;
    }

    /**
     * 已启用的继任类型，没有时返回空数组
     */
    DynamicObject[] getSucpTypes();

    /**
     * 关键岗位是否仍存在
     */
    boolean isExists(Object pk);
}
