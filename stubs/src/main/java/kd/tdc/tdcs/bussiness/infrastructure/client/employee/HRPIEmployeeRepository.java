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

/** Employees (hrpi_employee); age is counted from the birthday. */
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
}
