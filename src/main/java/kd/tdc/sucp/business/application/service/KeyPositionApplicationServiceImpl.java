package kd.tdc.sucp.business.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 关键岗位应用服务实现
 */
public final class KeyPositionApplicationServiceImpl implements IKeyPositionApplicationService {
    static final KeyPositionApplicationServiceImpl INSTANCE = new KeyPositionApplicationServiceImpl();
    private static final String KEY_POSITION = "sucp_sucptarget";
    private static final String SUCCESSOR_TYPE = "sucp_successortype";

    private KeyPositionApplicationServiceImpl() {
    }

    @Override
    public DynamicObject[] getSucpTypes() {
        return BusinessDataServiceHelper.load(SUCCESSOR_TYPE, "id,name", new QFilter[]{new QFilter("enable", "=", "1")}, "id");
    }

    @Override
    public boolean isExists(Object pk) {
        return QueryServiceHelper.exists(KEY_POSITION, new QFilter[]{new QFilter("id", "=", pk)});
    }
}
