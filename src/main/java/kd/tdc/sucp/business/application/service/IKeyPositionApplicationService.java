/*
 * Declares the key position service used by the batch pages. It covers lookups of key positions
 * and proposed positions, position and job searches by the batch page filters, batch creation from
 * page rows, incumbent name text, and permission parameters for the position F7. Callers get the
 * implementation through getInstance. getIncText2AdminOrg takes records already grouped by job, so
 * a caller can load them once for many jobs.
 */
package kd.tdc.sucp.business.application.service;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

/**
 * 关键岗位应用服务（实体 sucp_sucptarget）
 */
public interface IKeyPositionApplicationService {

    /**
     * Returns the shared INSTANCE field of KeyPositionApplicationServiceImpl, so every caller uses
     * the same object.
     */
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

    /**
     * 按主键加载关键岗位（含分录）；主键可为 Long、long 或数字文本
     */
    DynamicObject queryPkId(Object pk);

    /**
     * 按条件加载关键岗位
     */
    DynamicObject[] qfilterKeyPosQuery(String selectProperties, QFilter[] filters);

    /**
     * 按条件加载一个拟增设岗位（sucp_addnewpos），没有时返回 null
     */
    DynamicObject qfilterAddPosQuery(String selectProperties, QFilter[] filters);

    /**
     * 按批量新增页面的筛选条件（行政组织、岗位类型、职位、职位序列、职位族）查询岗位；
     * 查询行的 adminorg、job 为 id
     */
    DynamicObject[] getPosByFilter(LinkedHashMap<IDataEntityProperty, Object> filterValues, String checkRightAppId);

    /**
     * 按批量新增页面的筛选条件（职位组织、职位体系、职位序列、职位族）查询职位
     */
    DynamicObject[] getJobByFilter(LinkedHashMap<IDataEntityProperty, Object> filterValues, String checkRightAppId);

    /**
     * 按批量新增页面的明细行（type 为 "0" 岗位、"1" 职位）各新增一个已审核的当前版本关键岗位
     */
    void batchCreate(DynamicObjectCollection rows, String type);

    /**
     * 各岗位或职位（sign 为 "position" / "job"）的现任者姓名，以 ";" 连接；无现任者的 id 不在结果中
     */
    Map<Long, String> getIncText2(String sign, List<Long> ids);

    /**
     * 一个岗位或职位的现任者姓名，无现任者时为 null
     */
    String getIncText2(String sign, long id);

    /**
     * 职位在行政组织下（adminOrgId 为空时不限组织）的现任者姓名
     */
    String getIncText2(String sign, long jobId, Long adminOrgId);

    /**
     * 从职位任职记录（queryEmpPosPrgRelBySignList("job", ...) 的结果）取职位在行政组织下的现任者姓名；
     * adminOrgId 为空或 0 时不限组织
     */
    String getIncText2AdminOrg(Long adminOrgId, Long jobId, Map<Long, List<DynamicObject>> jobIncumbentRels);

    /**
     * 复制关键岗位数据（含分录）
     */
    DynamicObject cloneDynamicObject(DynamicObject dataEntity);

    /**
     * 岗位 F7 按关键岗位的业务权限过滤所需的参数
     */
    void setPermCustomParam(IFormView view);
}
