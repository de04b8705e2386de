/*
 * Finds the employees holding given positions or jobs, optionally within one admin org; the
 * two-argument form delegates with no org.
 */
package kd.tdc.sucp.business.application.external;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织任职服务
 */
public class OrgService {

    /**
     * 任职于这些岗位或职位（sign 为 "position" / "job"）的员工 id
     */
    public List<Long> queryEmpOrgRelByPosList(String sign, List<Long> ids) {
        return queryEmpOrgRelByPosList(sign, ids, null);
    }

    /**
     * 任职于这些岗位或职位（sign 为 "position" / "job"）的员工 id；给出行政组织时只取该组织下的任职
     */
    public List<Long> queryEmpOrgRelByPosList(String sign, List<Long> ids, Long adminOrgId) {
        QFilter filter = new QFilter(sign, "in", ids);
        // Null and 0 both mean no org filter.
        if (adminOrgId != null && adminOrgId != 0L) {
            filter.and(new QFilter("adminorg", "=", adminOrgId));
        }
        // distinct keeps one id for an employee who holds several matching records, in first-seen
        // order.
        return QueryServiceHelper.query("hrpi_empposorgrel", "employee", new QFilter[]{filter}).stream()
                .map(row -> row.getLong("employee")).distinct().collect(Collectors.toList());
    }
}
