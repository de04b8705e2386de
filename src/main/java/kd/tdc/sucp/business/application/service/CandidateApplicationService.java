package kd.tdc.sucp.business.application.service;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tdc.sucp.business.application.service.echelon.EchelonApplicationService;
import kd.tdc.sucp.common.util.SucpObjectUtils;

/**
 * 继任候选人应用服务（实体 sucp_candidate）
 */
public class CandidateApplicationService {
    private static final String CANDIDATE = "sucp_candidate";
    private static final String EMPLOYEE = "hrpi_employee";
    /**
     * 员工状态：离职
     */
    private static final String EMP_STATUS_DEPARTED = "2";

    public DynamicObject queryPkId(Object pk) {
        return BusinessDataServiceHelper.loadSingle(SucpObjectUtils.getLongValOfObject(pk), CANDIDATE);
    }

    public DynamicObject[] qfilterQuerys(String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(CANDIDATE, selectFields, filters);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return BusinessDataServiceHelper.newDynamicObject(CANDIDATE);
    }

    /**
     * 员工已有的候选人记录：员工 id -> 候选人
     */
    public Map<Long, List<DynamicObject>> existCandidate(Set<Long> employeeIds) {
        DynamicObject[] candidates = qfilterQuerys("id,employee,target,ready", new QFilter[]{new QFilter("employee", "in", employeeIds)});
        return Arrays.stream(candidates).collect(Collectors.groupingBy(c -> c.getLong("employee.id")));
    }

    /**
     * 关键岗位的在任者：关键岗位 id -> 员工 id
     */
    public Map<Long, List<Long>> getIncumbentMap4Target(Set<Long> targetIds) {
        EchelonApplicationService echelon = EchelonApplicationService.getInstance();
        return targetIds.stream().collect(Collectors.toMap(Function.identity(), echelon::getIncumbentList));
    }

    /**
     * 其中已离职的员工
     */
    public Set<Long> getDeparts(Set<Long> employeeIds) {
        DynamicObject[] departs = BusinessDataServiceHelper.load(EMPLOYEE, "id", new QFilter[]{
                new QFilter("id", "in", employeeIds), new QFilter("empstatus", "=", EMP_STATUS_DEPARTED)});
        return Arrays.stream(departs).map(d -> d.getLong("id")).collect(Collectors.toSet());
    }
}
