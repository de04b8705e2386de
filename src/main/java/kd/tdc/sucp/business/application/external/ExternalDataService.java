/*
 * Provides static read-only lookups of HR data for the succession pages: incumbency records,
 * position and job enable state, service length records, and the admin orgs the current user may
 * access. Each lookup runs one load with an in filter on the given ids, except the permission
 * method, which asks the permission service first. Methods that return maps key them by the id
 * read from each record's reference field, so ids without records are absent rather than mapped to
 * empty values.
 */
package kd.tdc.sucp.business.application.external;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 外部数据服务：岗位、职位、员工任职与服务年限（hr_position、hr_job、hrpi_empposorgrel、hrpi_perserlen），
 * 有权的行政组织（hr_adminorg）
 */
public final class ExternalDataService {

    private static final String POSITION = "hr_position";
    private static final String JOB = "hr_job";
    private static final String EMP_POS_ORG_REL = "hrpi_empposorgrel";
    private static final String PER_SER_LEN = "hrpi_perserlen";
    private static final String ADMIN_ORG = "hr_adminorg";
    /**
     * 行政组织视图
     */
    private static final String ADMIN_ORG_VIEW = "15";

    /**
     * No instances; all members are static.
     */
    private ExternalDataService() {
    }

    /**
     * 按岗位或职位（sign 为 "position" / "job"）查询现任者的任职记录，按岗位或职位 id 分组；无记录的 id 不在结果中
     */
    public static Map<Long, List<DynamicObject>> queryEmpPosPrgRelBySignList(String sign, List<Long> ids) {
        DynamicObject[] rels = BusinessDataServiceHelper.load(EMP_POS_ORG_REL, "id,employee,position,job,adminorg,joblevel",
                new QFilter[]{new QFilter(sign, "in", ids)});
        // Grouping reads sign + ".id", so sign must name both the filter field and the reference
        // field, as "position" and "job" do.
        return Arrays.stream(rels).collect(Collectors.groupingBy(rel -> rel.getLong(sign + ".id")));
    }

    /**
     * 给定岗位中启用状态等于 enable 的岗位；enable 为 "0" 时即停用岗位
     */
    public static DynamicObject[] queryEnablePositionInfo(List<Long> positionIds, String enable) {
        // Only the id field is loaded, so the result only tells callers which ids match.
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
     * 员工的任职记录（每人一条，取第一条），按员工 id；无记录的员工不在结果中
     */
    public static Map<Long, DynamicObject> queryEmpPosPrgRelByEmpIds(String selectFields, List<Long> employeeIds) {
        DynamicObject[] rels = BusinessDataServiceHelper.load(EMP_POS_ORG_REL, selectFields,
                new QFilter[]{new QFilter("employee", "in", employeeIds)});
        // An employee with several records keeps the first one loaded, so load order decides which
        // record is returned.
        return Arrays.stream(rels).collect(Collectors.toMap(rel -> rel.getLong("employee.id"), Function.identity(), (a, b) -> a));
    }

    /**
     * 员工的服务年限记录
     */
    public static DynamicObject[] getPerserlens(String selectFields, List<Long> employeeIds) {
        return BusinessDataServiceHelper.load(PER_SER_LEN, selectFields, new QFilter[]{new QFilter("employee", "in", employeeIds)});
    }

    /**
     * 员工的服务年限（司龄 comserviceyear、工龄 socialworkage），按员工 id；无记录的员工不在结果中
     */
    public static Map<Long, DynamicObject> getPerserlenMap(List<Long> employeeIds) {
        DynamicObject[] perserlens = BusinessDataServiceHelper.load(PER_SER_LEN, "id,employee,comserviceyear,socialworkage",
                new QFilter[]{new QFilter("employee", "in", employeeIds)});
        // The same first-wins rule as queryEmpPosPrgRelByEmpIds applies when an employee has
        // several records.
        return Arrays.stream(perserlens).collect(Collectors.toMap(perserlen -> perserlen.getLong("employee.id"),
                perserlen -> perserlen, (first, other) -> first));
    }

    /**
     * 当前用户在应用、实体的权限项上有权的行政组织（实体上的 orgProp 按它控制）；有全部组织权限时为全部行政组织，不为 null
     */
    public static Set<Long> getAdminOrgSetByPermItem(String appId, String entityNumber, String permItemId, String orgProp) {
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                ADMIN_ORG_VIEW, appId, entityNumber, permItemId, true);
        if (permOrgs.hasAllOrgPerm()) {
            // With all-org permission, the set holds every admin org, loaded with no filter, so
            // callers handle both cases as one set.
            return Arrays.stream(BusinessDataServiceHelper.load(ADMIN_ORG, "id", new QFilter[0]))
                    .map(adminOrg -> adminOrg.getLong("id")).collect(Collectors.toSet());
        }
        // Copied into a new HashSet, so callers may change the returned set.
        return new HashSet<>(permOrgs.getHasPermOrgs());
    }
}
