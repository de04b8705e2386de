package kd.tdc.sucp.business.application.external;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 外部数据服务：岗位、职位、员工任职与司龄（hr_position、hr_job、hrpi_empposorgrel、hrpi_perserlen）
 */
public final class ExternalDataService {

    private static final String POSITION = "hr_position";
    private static final String JOB = "hr_job";
    private static final String EMP_POS_ORG_REL = "hrpi_empposorgrel";
    private static final String PER_SER_LEN = "hrpi_perserlen";
    private static final String ADMIN_ORG = "hr_adminorg";

    private ExternalDataService() {
    }

    /**
     * 按岗位或职位（sign 为 "position" / "job"）查询现任者的任职记录，按岗位或职位 id 分组；无记录的 id 不在结果中
     */
    public static Map<Long, List<DynamicObject>> queryEmpPosPrgRelBySignList(String sign, List<Long> ids) {
        DynamicObject[] rels = BusinessDataServiceHelper.load(EMP_POS_ORG_REL, "id,employee,position,job,adminorg",
                new QFilter[]{new QFilter(sign, "in", ids)});
        return Arrays.stream(rels).collect(Collectors.groupingBy(rel -> rel.getLong(sign + ".id")));
    }

    /**
     * 给定岗位中启用状态等于 enable 的岗位；enable 为 "0" 时即停用岗位
     */
    public static DynamicObject[] queryEnablePositionInfo(List<Long> positionIds, String enable) {
        return BusinessDataServiceHelper.load(POSITION, "id",
                new QFilter[]{new QFilter("id", "in", positionIds), new QFilter("enable", "=", enable)});
    }

    /**
     * 给定职位中已停用的职位
     */
    public static DynamicObject[] queryEnableJobInfo(List<Long> jobIds) {
        return BusinessDataServiceHelper.load(JOB, "id",
                new QFilter[]{new QFilter("id", "in", jobIds), new QFilter("enable", "=", "0")});
    }

    /**
     * 员工的服务年限记录
     */
    public static DynamicObject[] getPerserlens(String selectFields, List<Long> employeeIds) {
        return BusinessDataServiceHelper.load(PER_SER_LEN, selectFields, new QFilter[]{new QFilter("employee", "in", employeeIds)});
    }

    /**
     * 当前用户在应用、实体上拥有该权限项的行政组织（授权的 orgProp 维度）；有全部组织权限时为全部行政组织，不返回 null
     */
    public static Set<Long> getAdminOrgSetByPermItem(String appId, String entityNumber, String permItemId, String orgProp) {
        DynamicObjectCollection grants = QueryServiceHelper.query("perm_grant", orgProp, new QFilter[]{
                new QFilter("user", "=", RequestContext.get().getCurrUserId()), new QFilter("app", "=", appId),
                new QFilter("entity", "=", entityNumber), new QFilter("permitem", "=", permItemId)});
        if (grants.stream().anyMatch(grant -> grant.getLong(orgProp) == 0L)) {
            return Arrays.stream(BusinessDataServiceHelper.load(ADMIN_ORG, "id", null))
                    .map(org -> org.getLong("id")).collect(Collectors.toSet());
        }
        return grants.stream().map(grant -> grant.getLong(orgProp)).collect(Collectors.toSet());
    }
}
