package kd.tdc.sucp.business.application.service.echelon;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 梯队变动历史应用服务（实体 sucp_echelonhis），按时间先后排列
 */
public class EchelonHisApplicationService {
    private static final String ECHELON_HIS = "sucp_echelonhis";
    private static final String SELECT = "id,sucptarget,employee,changetype,description,createtime,creator";

    /**
     * 某人员的全部梯队变动
     */
    public DynamicObject[] listEmployeeHis(long employeeId, String checkRightAppId) {
        return BusinessDataServiceHelper.load(ECHELON_HIS, SELECT,
                new QFilter[]{new QFilter("employee", "=", employeeId)}, "createtime");
    }

    /**
     * 某关键岗位梯队的全部变动
     */
    public DynamicObject[] listTargetHis(long targetId) {
        return BusinessDataServiceHelper.load(ECHELON_HIS, SELECT,
                new QFilter[]{new QFilter("sucptarget", "=", targetId)}, "createtime");
    }
}
