package kd.tdc.sucp.business.application.service.echelon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.tdc.sucp.business.application.external.ExternalDataService;
import kd.tdc.sucp.business.application.external.OrgService;
import kd.tdc.sucp.business.application.service.IKeyPositionApplicationService;
import kd.tdc.sucp.common.enums.BillTypeEnum;

/**
 * 梯队应用服务：梯队成员（实体 sucp_echelonmember）与其单据
 */
public class EchelonApplicationService {
    private static final EchelonApplicationService INSTANCE = new EchelonApplicationService();
    static final String ECHELON = "sucp_echelonmember";
    /**
     * 审核中的单据状态
     */
    private static final String IN_PROCESS = "D";

    public static EchelonApplicationService getInstance() {
        return INSTANCE;
    }

    /**
     * 关键岗位现任者：任职于其岗位或职位的员工 id
     */
    public List<Long> getIncumbentList(Long targetId) {
        DynamicObject target = IKeyPositionApplicationService.getInstance().queryPkId(targetId);
        List<Long> employeeIds = new ArrayList<>();
        if (target == null) {
            return employeeIds;
        }
        OrgService orgService = new OrgService();
        employeeIds.addAll(orgService.queryEmpOrgRelByPosList("position", refIds(target, "mulpos")));
        orgService.queryEmpOrgRelByPosList("job", refIds(target, "muljob")).stream()
                .filter(id -> !employeeIds.contains(id)).forEach(employeeIds::add);
        return employeeIds;
    }

    private static List<Long> refIds(DynamicObject target, String key) {
        MulBasedataDynamicObjectCollection rows = (MulBasedataDynamicObjectCollection) target.get(key);
        return rows == null ? new ArrayList<>() : rows.stream().map(row -> row.getLong("fbasedataid_id")).collect(Collectors.toList());
    }

    /**
     * 当前梯队：就绪程度 id -> 梯队成员
     */
    public Map<Long, List<DynamicObject>> getEchelonInfoCurrent(long targetId) {
        return byReady(listMembers(targetId));
    }

    /**
     * 未来梯队：当前梯队按审核中的单据变动后的样子（提名的加入、调整的换到目标就绪程度、移出的去掉）
     */
    public Map<Long, List<DynamicObject>> getEchelonInfoFuture(long targetId) {
        List<DynamicObject> members = listMembers(targetId);
        for (DynamicObject bill : inProcessBills(targetId).values()) {
            String type = bill.getString("type");
            DynamicObject member = members.stream().filter(m -> m.getLong("id") == bill.getLong("echelon")).findFirst().orElse(null);
            if (BillTypeEnum.NOMINATE.getNumber().equals(type)) {
                DynamicObject future = BusinessDataServiceHelper.newDynamicObject(ECHELON);
                future.set("sucptarget", targetId);
                future.set("employee", bill.getLong("employee"));
                future.set("ready", bill.getLong("toready"));
                future.set("createtime", bill.getDate("createtime"));
                members.add(future);
            } else if (member != null && BillTypeEnum.ADJUST.getNumber().equals(type)) {
                member.set("ready", bill.getLong("toready"));
            } else if (member != null && BillTypeEnum.REMOVE.getNumber().equals(type)) {
                members.remove(member);
            }
        }
        return byReady(members);
    }

    private static List<DynamicObject> listMembers(long targetId) {
        return new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(ECHELON, "id,sucptarget,employee,ready,createtime",
                new QFilter[]{new QFilter("sucptarget", "=", targetId)}, "createtime")));
    }

    private static Map<Long, List<DynamicObject>> byReady(List<DynamicObject> members) {
        return members.stream().collect(Collectors.groupingBy(m -> m.getLong("ready"), LinkedHashMap::new, Collectors.toList()));
    }

    /**
     * 关键岗位审核中的单据，按员工 id
     */
    private static Map<Long, DynamicObject> inProcessBills(long targetId) {
        DynamicObject[] bills = BusinessDataServiceHelper.load(EchelonBillApplicationService.ECHELON_BILL,
                "id,type,employee,echelon,toready,desc,createtime",
                new QFilter[]{new QFilter("target", "=", targetId), new QFilter("billstatus", "=", IN_PROCESS)});
        Map<Long, DynamicObject> map = new HashMap<>();
        Arrays.stream(bills).forEach(bill -> map.put(bill.getLong("employee"), bill));
        return map;
    }

    /**
     * 梯队成员的卡片信息；有审核中单据的成员标记 isinprocess 为 "1" 并带出单据描述与变动类型
     */
    public List<Map<String, Object>> getEntryInfoList(List<DynamicObject> echelonRows) {
        List<Map<String, Object>> list = new ArrayList<>();
        if (echelonRows == null || echelonRows.isEmpty()) {
            return list;
        }
        Map<Long, DynamicObject> bills = inProcessBills(echelonRows.get(0).getLong("sucptarget"));
        List<Long> employeeIds = echelonRows.stream().map(row -> row.getLong("employee")).collect(Collectors.toList());
        Map<Long, List<DynamicObject>> rels = ExternalDataService.queryEmpPosPrgRelBySignList("employee", employeeIds);
        for (DynamicObject row : echelonRows) {
            long employeeId = row.getLong("employee");
            DynamicObject bill = bills.get(employeeId);
            Map<String, Object> map = new HashMap<>(16);
            map.put("employee", employeeId);
            map.put("echelon", row.getLong("id"));
            map.put("isinprocess", bill == null ? "0" : "1");
            // 变动类型与单据类型编码一致
            map.put("echelontype", bill == null ? null : bill.getString("type"));
            map.put("description", bill == null ? null : bill.getString("desc"));
            map.put("headimg", row.getString("employee.headsculpture"));
            map.put("name", row.getString("employee.name"));
            map.put("number", row.getString("employee.empnumber"));
            map.put("company", row.getString("talentfile.org.name"));
            List<DynamicObject> empRels = rels.get(employeeId);
            if (empRels != null) {
                DynamicObject rel = empRels.get(0);
                map.put("org", rel.getString("adminorg.name"));
                map.put("pos", rel.getString("position.name"));
                map.put("job", rel.getString("job.name"));
            }
            map.put("createtime", HRDateTimeUtils.format(row.getDate("createtime"), "yyyy-MM-dd HH:mm:ss"));
            list.add(map);
        }
        return list;
    }

    /**
     * 某就绪程度的梯队人数，isInFuture 为 "1" 时数未来梯队
     */
    public int countEchelon(Long targetId, Long readyId, String isInFuture) {
        Map<Long, List<DynamicObject>> echelon = "1".equals(isInFuture) ? getEchelonInfoFuture(targetId) : getEchelonInfoCurrent(targetId);
        return echelon.getOrDefault(readyId, new ArrayList<>()).size();
    }

    /**
     * 关键岗位异常：已不存在，或其岗位、职位中有已停用的
     */
    public boolean checkPositionException(long targetId) {
        DynamicObject target = IKeyPositionApplicationService.getInstance().queryPkId(targetId);
        if (target == null) {
            return true;
        }
        List<Long> posIds = refIds(target, "mulpos");
        List<Long> jobIds = refIds(target, "muljob");
        return !posIds.isEmpty() && ExternalDataService.queryEnablePositionInfo(posIds, "0").length > 0
                || !jobIds.isEmpty() && ExternalDataService.queryEnableJobInfo(jobIds).length > 0;
    }

    /**
     * 关键岗位待提交（暂存、待重新提交）的单据数
     */
    public int countUnSubmitEchelon(Long targetId) {
        return BusinessDataServiceHelper.load(EchelonBillApplicationService.ECHELON_BILL, "id",
                new QFilter[]{new QFilter("target", "=", targetId), new QFilter("billstatus", "in", new String[]{"A", "G"})}).length;
    }

    /**
     * 员工所在的继任梯队：员工 id -> 梯队成员
     */
    public Map<Long, List<DynamicObject>> existEchelonSuc(Set<Long> employeeIds) {
        DynamicObject[] members = BusinessDataServiceHelper.load(ECHELON, "id,employee,sucptarget,ready",
                new QFilter[]{new QFilter("employee", "in", employeeIds)});
        return Arrays.stream(members).collect(Collectors.groupingBy(m -> m.getLong("employee.id")));
    }
}
