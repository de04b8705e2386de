// Stand-in for the talent module's HRPIEmployeeRepository, written from this project's calls; not the real thing.
package kd.tdc.tdcs.bussiness.infrastructure.client.employee;

import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/** Employees (hrpi_employee); age is counted from the birthday; one employee comes as a query row (a basedata field gives its id). */
public final class HRPIEmployeeRepository {
    private static final String EMPLOYEE = "hrpi_employee";

    private HRPIEmployeeRepository() {
    }

    /** The employees by id; a missing id has no entry. */
    public static Map<Long, DynamicObject> queryEmployeesById(String fields, List<Long> ids) {
        DynamicObject[] employees = BusinessDataServiceHelper.load(EMPLOYEE, fields, new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject employee : employees) {
            Date birthday = employee.getDate("birthday");
            if (birthday != null) {
                LocalDate born = birthday.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                employee.set("age", Period.between(born, LocalDate.now()).getYears());
            }
        }
        return Arrays.stream(employees).collect(Collectors.toMap(e -> e.getLong("id"), Function.identity()));
    }

    /** One employee's selected fields, or null. */
    public static DynamicObject queryEmployeeById(String selectFields, long employeeId) {
        return QueryServiceHelper.queryOne(EMPLOYEE, selectFields, new QFilter[]{new QFilter("id", "=", employeeId)});
    }
}
