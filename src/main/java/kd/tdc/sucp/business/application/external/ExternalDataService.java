package kd.tdc.sucp.business.application.external;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 外部数据服务：岗位、职位、员工任职与司龄（hr_position、hr_job、hrpi_empposorgrel、hrpi_perserlen）
 */
public final class ExternalDataService {

    private static final String POSITION = "hr_position";
    private static final String JOB = "hr_job";
    private static final String EMP_POS_ORG_REL = "hrpi_empposorgrel";
    private static final String PER_SER_LEN = "hrpi_perserlen";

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
}
