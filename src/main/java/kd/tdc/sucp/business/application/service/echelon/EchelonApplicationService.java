/*
 * Manages a key position's succession echelon: members grouped by readiness, a projected future
 * echelon that applies in-process bills, member card data, counts, and the saving, submitting and
 * deleting of echelon bills. Submitting runs invoke, then validate for each bill, then one
 * platform submit of the passing bills, then complete for each. complete writes the echelon
 * member, the employee's successor record through updateSuccessor, the key position's succession
 * count, the candidate's nomination status and an echelon history row. Groupings come from
 * listMembers (ordered by createtime) and byReady, so both groups and members keep creation order.
 * Apart from INSTANCE, all data is read from the database on each call.
 */
package kd.tdc.sucp.business.application.service.echelon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.HRPIEmployeeRepository;
import kd.tdc.sucp.business.application.external.ExternalDataService;
import kd.tdc.sucp.business.application.external.OrgService;
import kd.tdc.sucp.business.application.service.IKeyPositionApplicationService;
import kd.tdc.sucp.common.enums.BillTypeEnum;
import kd.tdc.sucp.common.enums.NominateStatusEnum;

/**
 * 梯队应用服务：梯队成员（实体 sucp_echelonmember）与其单据
 */
public class EchelonApplicationService {
    private static final EchelonApplicationService INSTANCE = new EchelonApplicationService();
    static final String ECHELON = "sucp_echelonmember";
    private static final String ECHELON_HIS = "sucp_echelonhis";
    private static final String TARGET = "sucp_sucptarget";
    private static final String SUCCESSOR = "sucp_successor";
    private static final String TALENT_FILE = "tlmg_talentfile";
    private static final String CANDIDATE = "sucp_candidate";
    /**
     * 审核中的单据状态
     */
    private static final String IN_PROCESS = "D";

    public static EchelonApplicationService getInstance() {
        return INSTANCE;
    }

    /**
     * 关键岗位现任者：任职于其岗位，或在其行政组织下任职于其职位的员工 id
     */
    public List<Long> getIncumbentList(Long targetId) {
        // Returns an empty list when the key position cannot be loaded.
        DynamicObject target = IKeyPositionApplicationService.getInstance().queryPkId(targetId);
        List<Long> employeeIds = new ArrayList<>();
        if (target == null) {
            return employeeIds;
        }
        OrgService orgService = new OrgService();
        // Position incumbents are added first, with no org restriction.
        employeeIds.addAll(orgService.queryEmpOrgRelByPosList("position", refIds(target, "mulpos")));
        // 职位的现任者只取关键岗位所属行政组织下的任职
        orgService.queryEmpOrgRelByPosList("job", refIds(target, "muljob"), target.getLong("adminorg")).stream()
                .filter(id -> !employeeIds.contains(id)).forEach(employeeIds::add);
        // Job incumbents already found through a position are skipped, so each id appears once in
        // first-seen order. Example: positions give [1, 2] and jobs give [2, 3], so the result is
        // [1, 2, 3].
        return employeeIds;
    }

    private static List<Long> refIds(DynamicObject target, String key) {
        // mulpos and muljob hold multi-select base data rows whose referenced id is read from
        // fbasedataid_id. A null value gives an empty list.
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
        // Starts from a mutable list of current members and applies each in-process bill in turn.
        List<DynamicObject> members = listMembers(targetId);
        for (DynamicObject bill : inProcessBills(targetId).values()) {
            String type = bill.getString("type");
            // The member is matched by the bill's echelon id. An adjust or remove bill whose
            // member is no longer in the list changes nothing.
            DynamicObject member = members.stream().filter(m -> m.getLong("id") == bill.getLong("echelon")).findFirst().orElse(null);
            if (BillTypeEnum.NOMINATE.getNumber().equals(type)) {
                // A nominate bill adds an unsaved member with no id, carrying the bill's employee,
                // target readiness and creation time.
                DynamicObject future = BusinessDataServiceHelper.newDynamicObject(ECHELON);
                future.set("sucptarget", targetId);
                future.set("employee", bill.getLong("employee"));
                future.set("ready", bill.getLong("toready"));
                future.set("createtime", bill.getDate("createtime"));
                members.add(future);
            } else if (member != null && BillTypeEnum.ADJUST.getNumber().equals(type)) {
                // Example: a member in readiness 11 with an adjust bill whose toready is 12 moves
                // from group 11 to group 12. The loaded object is changed but not saved.
                member.set("ready", bill.getLong("toready"));
            } else if (member != null && BillTypeEnum.REMOVE.getNumber().equals(type)) {
                members.remove(member);
            }
        }
        // Groups are formed after all changes, so a readiness left without members does not appear
        // in the map.
        return byReady(members);
    }

    private static List<DynamicObject> listMembers(long targetId) {
        // Results are ordered by createtime and wrapped in an ArrayList, so callers can add and
        // remove, which the fixed-size Arrays.asList would refuse.
        return new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(ECHELON, "id,sucptarget,employee,ready,createtime",
                new QFilter[]{new QFilter("sucptarget", "=", targetId)}, "createtime")));
    }

    private static Map<Long, List<DynamicObject>> byReady(List<DynamicObject> members) {
        // The LinkedHashMap keeps readiness groups in the order of their first member, and each
        // group keeps member order.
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
        // Bills are keyed by employee. When one employee has several in-process bills for the
        // target, the one loaded last replaces the others.
        Arrays.stream(bills).forEach(bill -> map.put(bill.getLong("employee"), bill));
        return map;
    }

    /**
     * 梯队成员的卡片信息；有审核中单据的成员标记 isinprocess 为 "1" 并带出单据描述与变动类型
     */
    public List<Map<String, Object>> getEntryInfoList(List<DynamicObject> echelonRows) {
        List<Map<String, Object>> list = new ArrayList<>();
        // A null or empty input returns an empty list before any lookup.
        if (echelonRows == null || echelonRows.isEmpty()) {
            return list;
        }
        // The target is read from the first row, so all rows must belong to one key position.
        Map<Long, DynamicObject> bills = inProcessBills(echelonRows.get(0).getLong("sucptarget"));
        List<Long> employeeIds = echelonRows.stream().map(row -> row.getLong("employee")).collect(Collectors.toList());
        // Relations, employee details and service length are fetched once for all employees, then
        // looked up per row.
        Map<Long, List<DynamicObject>> rels = ExternalDataService.queryEmpPosPrgRelBySignList("employee", employeeIds);
        Map<Long, DynamicObject> employees = HRPIEmployeeRepository.queryEmployeesById("id,gender.name,birthday,age", employeeIds);
        Map<Long, DynamicObject> perserlens = ExternalDataService.getPerserlenMap(employeeIds);
        for (DynamicObject row : echelonRows) {
            long employeeId = row.getLong("employee");
            DynamicObject bill = bills.get(employeeId);
            Map<String, Object> map = new HashMap<>(16);
            map.put("employee", employeeId);
            map.put("echelon", row.getLong("id"));
            // A member counts as in process when its employee has any in-process bill on this
            // target, whichever member that bill points at.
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
                // Only the employee's first relation is shown.
                DynamicObject rel = empRels.get(0);
                map.put("org", rel.getString("adminorg.name"));
                map.put("pos", rel.getString("position.name"));
                map.put("job", rel.getString("job.name"));
                map.put("level", rel.getString("joblevel"));
            }
            DynamicObject employee = employees.get(employeeId);
            if (employee != null) {
                map.put("sex", employee.getString("gender.name"));
                // Age is filled only when a birthday is set, as the string form of the age field.
                map.put("age", employee.getDate("birthday") == null ? null : String.valueOf(employee.getInt("age")));
            }
            DynamicObject perserlen = perserlens.get(employeeId);
            if (perserlen != null) {
                // Both service-length values are written with toPlainString, so 1E+1 becomes "10"
                // and 3.50 stays "3.50".
                map.put("workage", perserlen.getBigDecimal("socialworkage").toPlainString());
                map.put("companyage", perserlen.getBigDecimal("comserviceyear").toPlainString());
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
        // Any isInFuture other than "1", including null, counts the current echelon.
        Map<Long, List<DynamicObject>> echelon = "1".equals(isInFuture) ? getEchelonInfoFuture(targetId) : getEchelonInfoCurrent(targetId);
        // A readiness with no members gives 0.
        return echelon.getOrDefault(readyId, new ArrayList<>()).size();
    }

    /**
     * 关键岗位异常：已不存在，或其岗位、职位中有已停用的
     */
    public boolean checkPositionException(long targetId) {
        DynamicObject target = IKeyPositionApplicationService.getInstance().queryPkId(targetId);
        if (target == null) {
            // A key position that cannot be loaded counts as an exception.
            return true;
        }
        List<Long> posIds = refIds(target, "mulpos");
        List<Long> jobIds = refIds(target, "muljob");
        // An empty id list skips its lookup. A lookup that returns any row marks the exception.
        return !posIds.isEmpty() && ExternalDataService.queryEnablePositionInfo(posIds, "0").length > 0
                || !jobIds.isEmpty() && ExternalDataService.queryEnableJobInfo(jobIds).length > 0;
    }

    /**
     * 关键岗位待提交（暂存、待重新提交）的单据数
     */
    public int countUnSubmitEchelon(Long targetId) {
        // Loads ids only and counts the array.
        return BusinessDataServiceHelper.load(EchelonBillApplicationService.ECHELON_BILL, "id",
                new QFilter[]{new QFilter("target", "=", targetId), new QFilter("billstatus", "in", new String[]{"A", "G"})}).length;
    }

    /**
     * 梯队成员
     */
    public DynamicObject getEchelonById(Long echelonId) {
        return BusinessDataServiceHelper.loadSingle(echelonId, ECHELON);
    }

    public DynamicObject getEchelonBillById(long billId) {
        return BusinessDataServiceHelper.loadSingle(billId, EchelonBillApplicationService.ECHELON_BILL);
    }

    /**
     * 某就绪程度当前梯队的人数（添加时不能超过 100 人）
     */
    public int getEchelonLimits(long targetId, long readyId) {
        // Returns the count only; this method applies no limit.
        return countEchelon(targetId, readyId, "0");
    }

    /**
     * 已在梯队中的员工 id，flag 为 "1" 时含未来梯队（审核中提名的人）
     */
    public List<Long> getEmployeeIsInEchelon(long targetId, String flag) {
        // Current members are collected first.
        List<Long> employeeIds = listMembers(targetId).stream().map(m -> m.getLong("employee")).collect(Collectors.toList());
        if ("1".equals(flag)) {
            // Then employees from the future echelon that are not yet listed are added, which
            // brings in nominees of in-process bills. Members removed in the future view stay in
            // the list because they came from the current echelon.
            getEchelonInfoFuture(targetId).values().forEach(rows -> rows.stream().map(m -> m.getLong("employee"))
                    .filter(id -> !employeeIds.contains(id)).forEach(employeeIds::add));
        }
        return employeeIds;
    }

    /**
     * 暂存梯队单据
     */
    public OperationResult invokeSave(DynamicObject[] bills, OperateOption option) {
        // Uses invoke with the "save" key: the same validation applies, but status fields are not
        // changed and complete is not run.
        return invoke("save", bills, option);
    }

    /**
     * 提交梯队单据；提交即完成（梯队成员、继任者与梯队历史随之变动）
     */
    public OperationResult invokeSubmit(DynamicObject[] bills, OperateOption option) {
        // Inside invoke, passing bills get billstatus "B" and auditstatus "C" before the platform
        // submit, and complete runs for each bill once the submit succeeds.
        return invoke("submit", bills, option);
    }

    /**
     * 删除待提交（暂存、待重新提交）的单据
     */
    public void deleteUnSubmitEchelonBill(Long billId) {
        // The status condition means a bill in any other status is left untouched.
        DeleteServiceHelper.delete(EchelonBillApplicationService.ECHELON_BILL,
                new QFilter[]{new QFilter("id", "=", billId), new QFilter("billstatus", "in", new String[]{"A", "G"})});
    }

    /**
     * 全部提交：通过校验的单据提交，未通过的逐条报告
     */
    public OperationResult submitAll(DynamicObject[] bills) {
        OperateOption option = OperateOption.create();
        // Setting isopcancel to "0" marks the run as confirmed, so invoke goes on with the passing
        // bills even when some fail.
        option.setVariableValue("isopcancel", "0");
        return invokeSubmit(bills, option);
    }

    /**
     * 逐张校验单据，错误按单据下标记入校验结果。有错误时整体不执行，除非 isopcancel 为 "0"（已确认），此时只执行通过校验的单据
     */
    private OperationResult invoke(String operateKey, DynamicObject[] bills, OperateOption option) {
        // Errors from validation and from the platform call all end up in this one result.
        OperationResult result = new OperationResult();
        for (int i = 0; i < bills.length; i++) {
            String error = validate(bills[i]);
            if (error != null) {
                // The error's data index is the bill's position in the input array; it is used
                // later to leave that bill out.
                result.getValidateResult().addError(new OperateErrorInfo(error, i));
            }
        }
        // A null option, or any isopcancel value other than "0", is unconfirmed. Example: with 3
        // bills where bill 1 fails and no confirmation, only the error is returned; with "0",
        // bills 0 and 2 go on.
        boolean confirmed = option != null && "0".equals(option.getVariableValue("isopcancel"));
        if (!result.getValidateResult().isSuccess() && !confirmed) {
            return result;
        }
        Set<Integer> failed = result.getValidateResult().getErrorDataIndexs();
        List<DynamicObject> passed = new ArrayList<>();
        for (int i = 0; i < bills.length; i++) {
            if (!failed.contains(i)) {
                passed.add(bills[i]);
            }
        }
        // Nothing is run when every bill failed validation.
        if (passed.isEmpty()) {
            return result;
        }
        if ("submit".equals(operateKey)) {
            passed.forEach(bill -> {
                bill.set("billstatus", "B");
                bill.set("auditstatus", "C");
            });
        }
        // The passing bills go to the platform in one call with no option.
        OperationResult stored = OperationServiceHelper.executeOperate(operateKey, EchelonBillApplicationService.ECHELON_BILL,
                passed.toArray(new DynamicObject[0]), null);
        result.getSuccessPkIds().addAll(stored.getSuccessPkIds());
        // Platform errors are cast to OperateErrorInfo and added to the same validation result.
        stored.getAllErrorOrValidateInfo().forEach(info -> result.getValidateResult().addError((OperateErrorInfo) info));
        // complete runs only when the whole platform call succeeded, and then for every passing
        // bill.
        if ("submit".equals(operateKey) && stored.isSuccess()) {
            passed.forEach(this::complete);
        }
        return result;
    }

    /**
     * 单据校验：员工在该关键岗位不能另有未完结的单据；提名的员工不能已在梯队中；调整、移出的成员须仍在梯队中
     */
    private String validate(DynamicObject bill) {
        String name = bill.getString("employee.name");
        long targetId = bill.getLong("target");
        long employeeId = bill.getLong("employee");
        // Another bill of the same employee on the same target in an open status, other than this
        // bill itself, blocks this bill.
        QFilter others = new QFilter("target", "=", targetId).and("employee", "=", employeeId)
                .and("billstatus", "in", EchelonBillApplicationService.OPEN_STATUS).and("id", "!=", bill.getLong("id"));
        if (BusinessDataServiceHelper.load(EchelonBillApplicationService.ECHELON_BILL, "id", new QFilter[]{others}).length > 0) {
            return ResManager.loadKDString("{0}存在未完结的梯队单据，请先完成后再进行操作。", "EchelonApplicationService_0", "tdc-sucp-business", name);
        }
        // Membership is checked against the current echelon only.
        boolean inEchelon = listMembers(targetId).stream().anyMatch(m -> m.getLong("employee") == employeeId);
        // A nominate bill fails only when the employee is already a member.
        if (BillTypeEnum.NOMINATE.getNumber().equals(bill.getString("type"))) {
            return inEchelon ? ResManager.loadKDString("{0}已在该关键岗位的继任梯队中。", "EchelonApplicationService_1", "tdc-sucp-business", name) : null;
        }
        // Every other bill type passes only while the member it points at still exists.
        return getEchelonById(bill.getLong("echelon")) == null
                ? ResManager.loadKDString("{0}已不在该关键岗位的继任梯队中。", "EchelonApplicationService_2", "tdc-sucp-business", name) : null;
    }

    /**
     * 单据完成：提名的加入梯队、调整的改就绪程度、移出的离开梯队；继任者的目标岗位随之变动，并记下梯队历史
     */
    private void complete(DynamicObject bill) {
        String type = bill.getString("type");
        long targetId = bill.getLong("target");
        long employeeId = bill.getLong("employee");
        Date now = new Date();
        // The existing member is loaded first; a nominate bill replaces it with a new one.
        DynamicObject member = getEchelonById(bill.getLong("echelon"));
        if (BillTypeEnum.NOMINATE.getNumber().equals(type)) {
            member = BusinessDataServiceHelper.newDynamicObject(ECHELON);
            // 提名单据预先生成了梯队成员 id
            member.set("id", bill.getLong("echelon_id"));
            member.set("sucptarget", targetId);
            member.set("employee", employeeId);
            DynamicObject talentFile = BusinessDataServiceHelper.loadSingle(TALENT_FILE, "id",
                    new QFilter[]{new QFilter("employee", "=", employeeId)});
            member.set("talentfile", talentFile);
            member.set("talentfileorg", bill.get("talentfileorg"));
            member.set("createtime", now);
        }
        // The successor is updated before the member is saved, so the member can reference it.
        DynamicObject successor = updateSuccessor(bill, member, now);
        if (BillTypeEnum.REMOVE.getNumber().equals(type)) {
            // A removed member is deleted by id, after updateSuccessor has already closed its
            // successor row.
            DeleteServiceHelper.delete(ECHELON, new QFilter[]{new QFilter("id", "=", member.getLong("id"))});
        } else {
            // Every type other than remove sets the member's readiness to toready and saves it.
            member.set("ready", bill.getLong("toready"));
            member.set("successor", successor);
            SaveServiceHelper.save(new DynamicObject[]{member});
        }
        // 关键岗位的继任人数随梯队变化
        DynamicObject target = BusinessDataServiceHelper.loadSingle(targetId, TARGET);
        // The count is reloaded after the member change, so it already includes a nominee or
        // excludes a removed member.
        target.set("succount", BusinessDataServiceHelper.load(ECHELON, "id",
                new QFilter[]{new QFilter("sucptarget", "=", targetId)}).length);
        SaveServiceHelper.save(new DynamicObject[]{target});
        long candidateId = bill.getLong("candidate");
        // A candidate id of 0 means the bill has no candidate, so no candidate status is changed.
        if (candidateId != 0L) {
            DynamicObject candidate = BusinessDataServiceHelper.loadSingle(candidateId, CANDIDATE);
            candidate.set("nominatestatus", NominateStatusEnum.NOMINATED.getStatus());
            SaveServiceHelper.save(new DynamicObject[]{candidate});
        }
        DynamicObject his = BusinessDataServiceHelper.newDynamicObject(ECHELON_HIS);
        his.set("sucptarget", targetId);
        his.set("employee", employeeId);
        // 变动类型与单据类型编码一致
        his.set("changetype", type);
        // Example: employee name A with desc "moved up" gives "A：moved up".
        his.set("description", bill.getString("employee.name") + "：" + bill.getString("desc"));
        his.set("createtime", now);
        his.set("creator", RequestContext.get().getCurrUserId());
        SaveServiceHelper.save(new DynamicObject[]{his});
    }

    /**
     * 员工的继任者记录：每个关键岗位一行，移出的行记下失效时间；还有生效的行时为在职继任者（"10"），否则为已移出（"20"）
     */
    private DynamicObject updateSuccessor(DynamicObject bill, DynamicObject member, Date now) {
        long targetId = bill.getLong("target");
        long employeeId = bill.getLong("employee");
        // There is one successor record per employee. A new one takes its talent file from the
        // member, and its service length and org from the bill and its employee.
        DynamicObject successor = BusinessDataServiceHelper.loadSingle(SUCCESSOR, "id",
                new QFilter[]{new QFilter("employee", "=", employeeId)});
        if (successor == null) {
            successor = BusinessDataServiceHelper.newDynamicObject(SUCCESSOR);
            successor.set("employee", employeeId);
            successor.set("talentfile", member.get("talentfile"));
            successor.set("perserlen", ExternalDataService.getPerserlenMap(Collections.singletonList(employeeId)).get(employeeId));
            successor.set("org", bill.get("org"));
        }
        DynamicObjectCollection rows = successor.getDynamicObjectCollection("entryentity");
        // Only an open row (no failure time) for this target is reused. A target whose row was
        // closed earlier gets a fresh row, so closed rows remain as history.
        DynamicObject row = rows.stream().filter(r -> r.getLong("targetpos") == targetId && r.get("failuretime") == null)
                .findFirst().orElse(null);
        if (row == null) {
            row = rows.addNew();
            row.set("targetpos", targetId);
            row.set("itemchoosed", "1");
            row.set("effectivetime", now);
        }
        row.set("ready", bill.getLong("toready"));
        if (BillTypeEnum.NOMINATE.getNumber().equals(bill.getString("type"))) {
            row.set("candidate", bill.getLong("candidate"));
        }
        // Removal restores fromready and closes the row by setting itemchoosed to "0" and filling
        // failuretime.
        if (BillTypeEnum.REMOVE.getNumber().equals(bill.getString("type"))) {
            row.set("ready", bill.getLong("fromready"));
            row.set("itemchoosed", "0");
            row.set("failuretime", now);
        }
        // Example: with a closed row for target X and an open row for Y, the status stays "10";
        // closing the last open row gives "20".
        boolean live = rows.stream().anyMatch(r -> r.get("failuretime") == null);
        successor.set("successorstatus", live ? "10" : "20");
        SaveServiceHelper.save(new DynamicObject[]{successor});
        return successor;
    }

    /**
     * 员工所在的继任梯队：员工 id -> 梯队成员
     */
    public Map<Long, List<DynamicObject>> existEchelonSuc(Set<Long> employeeIds) {
        DynamicObject[] members = BusinessDataServiceHelper.load(ECHELON, "id,employee,sucptarget,ready",
                new QFilter[]{new QFilter("employee", "in", employeeIds)});
        // Groups members by employee id. Employees with no membership are absent, and each group
        // lists every key position the employee is a member of.
        return Arrays.stream(members).collect(Collectors.groupingBy(m -> m.getLong("employee.id")));
    }
}
