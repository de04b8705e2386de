// Stand-in for the talent module's HRPIEmployeeRepository, written from this project's calls; not the real thing.
package kd.tdc.tdcs.bussiness.infrastructure.client.employee;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Employees (hrpi_employee) as query rows: a basedata field gives its id. */
public final class HRPIEmployeeRepository {
    private static final String EMPLOYEE = "hrpi_employee";

    private HRPIEmployeeRepository() {
    }

    /** One employee's selected fields, or null. */
    public static DynamicObject queryEmployeeById(String selectFields, long employeeId) {
        return QueryServiceHelper.queryOne(EMPLOYEE, selectFields, new QFilter[]{new QFilter("id", "=", employeeId)});
    }
}
