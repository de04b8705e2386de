// Stand-in for the talent module's EmployeeAttachRepository, written from this project's calls; not the real thing.
package kd.tdc.tdcs.bussiness.infrastructure.client.employee;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Employee attachments: education experience (hrpi_pereduexp). */
public final class EmployeeAttachRepository {
    private static final String EDU_EXP = "hrpi_pereduexp";

    private EmployeeAttachRepository() {
    }

    /** The employee's highest education record, or null. */
    public static DynamicObject queryPerHighestEduExpByEmpId(String fields, long employeeId) {
        return QueryServiceHelper.queryOne(EDU_EXP, fields,
                new QFilter[]{new QFilter("employee", "=", employeeId), new QFilter("ishighestdegree", "=", "1")});
    }
}
