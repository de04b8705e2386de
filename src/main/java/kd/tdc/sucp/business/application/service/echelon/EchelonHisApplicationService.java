/*
 * Loads echelon change history from sucp_echelonhis, sorted by creation time, in two ways. One
 * loads the rows for one employee, limited to key positions in admin orgs where the current user
 * holds the view permission. The other loads every row for one key position and applies no
 * permission filter.
 */
package kd.tdc.sucp.business.application.service.echelon;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tdc.sucp.business.application.external.ExternalDataService;

/**
 * 梯队变动历史应用服务（实体 sucp_echelonhis），按时间先后排列
 */
public class EchelonHisApplicationService {
    private static final String ECHELON_HIS = "sucp_echelonhis";
    /**
     * Both queries share this field list, so their results have the same shape.
     */
    private static final String SELECT = "id,sucptarget,employee,changetype,description,createtime,creator";

    /**
     * 关键岗位的查询权限项
     */
    private static final String PERM_ITEM_VIEW = "47150e89000000ac";

    /**
     * 某人员的梯队变动，只含当前用户有关键岗位查询权的行政组织下的关键岗位
     */
    public DynamicObject[] listEmployeeHis(long employeeId, String checkRightAppId) {
        // Gets the admin orgs where the user holds the view permission item on key positions in
        // the app given by checkRightAppId. The in filter below drops any history row whose key
        // position belongs to another org.
        Set<Long> adminOrgs = ExternalDataService.getAdminOrgSetByPermItem(checkRightAppId, "sucp_sucptarget", PERM_ITEM_VIEW, "adminorg");
        return BusinessDataServiceHelper.load(ECHELON_HIS, SELECT, new QFilter[]{new QFilter("employee", "=", employeeId),
                new QFilter("sucptarget.adminorg", "in", adminOrgs)}, "createtime");
    }

    /**
     * 某关键岗位梯队的全部变动
     */
    public DynamicObject[] listTargetHis(long targetId) {
        // No permission filter is applied here, unlike listEmployeeHis.
        return BusinessDataServiceHelper.load(ECHELON_HIS, SELECT,
                new QFilter[]{new QFilter("sucptarget", "=", targetId)}, "createtime");
    }
}
