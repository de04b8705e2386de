/*
 * Reads and updates succession candidates and builds nominate bills for them. Queries go through
 * BusinessDataServiceHelper with sucp_candidate as the entity. addNominateBill and
 * addNominateBillWithReason both build the bill with geneNominateBill and pick its number with
 * unusedBillNo, so bills added one after another to the same collection take the supplied numbers
 * in order. updateCandidateBIllEmpty clears the bill and billno fields that the nominate flow sets
 * on a candidate.
 */
package kd.tdc.sucp.business.application.service;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tdc.sucp.business.application.service.echelon.EchelonApplicationService;
import kd.tdc.sucp.business.application.service.echelon.EchelonBillApplicationService;
import kd.tdc.sucp.common.enums.BillTypeEnum;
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
        // The key is converted to a long by SucpObjectUtils before loading.
        return BusinessDataServiceHelper.loadSingle(SucpObjectUtils.getLongValOfObject(pk), CANDIDATE);
    }

    public DynamicObject[] qfilterQuerys(String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(CANDIDATE, selectFields, filters);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return BusinessDataServiceHelper.newDynamicObject(CANDIDATE);
    }

    /**
     * 单据删除后，指向这些单据的候选人不再关联单据
     */
    public void updateCandidateBIllEmpty(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            long candidateId = bill.getLong("candidate_id");
            // A bill with no candidate (id 0) is skipped without a query.
            DynamicObject candidate = candidateId == 0L ? null : queryPkId(candidateId);
            // Cleared only while the candidate still points to this bill, so a candidate already
            // linked to another bill keeps that link.
            if (candidate != null && candidate.getLong("bill") == bill.getLong("id")) {
                candidate.set("bill", 0L);
                candidate.set("billno", "");
                // Candidates are saved one at a time inside the loop.
                SaveServiceHelper.save(new DynamicObject[]{candidate});
            }
        }
    }

    /**
     * 员工已有的候选人记录：员工 id -> 候选人
     */
    public Map<Long, List<DynamicObject>> existCandidate(Set<Long> employeeIds) {
        DynamicObject[] candidates = qfilterQuerys("id,employee,target,ready", new QFilter[]{new QFilter("employee", "in", employeeIds)});
        // Candidates are grouped by the employee reference id, so employees with no candidate are
        // absent.
        return Arrays.stream(candidates).collect(Collectors.groupingBy(c -> c.getLong("employee.id")));
    }

    /**
     * 关键岗位的在任者：关键岗位 id -> 员工 id
     */
    public Map<Long, List<Long>> getIncumbentMap4Target(Set<Long> targetIds) {
        EchelonApplicationService echelon = EchelonApplicationService.getInstance();
        // One incumbent lookup runs per target; a Set has no duplicate keys, so toMap never meets
        // a key clash.
        return targetIds.stream().collect(Collectors.toMap(Function.identity(), echelon::getIncumbentList));
    }

    /**
     * 其中已离职的员工
     */
    public Set<Long> getDeparts(Set<Long> employeeIds) {
        DynamicObject[] departs = BusinessDataServiceHelper.load(EMPLOYEE, "id", new QFilter[]{
                new QFilter("id", "in", employeeIds), new QFilter("empstatus", "=", EMP_STATUS_DEPARTED)});
        // Only the id is loaded; employees who have not departed, or are not found, are left out.
        return Arrays.stream(departs).map(d -> d.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 为批量提名的一行（candidate、opinion、result）生成提名单放入 billsOut；单号取 billNos 中 billsOut 里尚未用过的第一个
     */
    public void addNominateBill(DynamicObjectCollection billsOut, DynamicObject entryRow, DynamicObject adminOrg, String[] billNos) {
        billsOut.add(geneNominateBill(entryRow.getDynamicObject("candidate"), entryRow.getString("opinion"),
                entryRow.getString("result"), adminOrg, unusedBillNo(billsOut, billNos)));
    }

    /**
     * 为一位候选人生成带提名意见与理由的提名单，放入参数的单据集合
     */
    public void addNominateBillWithReason(NominateBillWithReasonParam param) {
        DynamicObjectCollection bills = param.getBillCollection();
        bills.add(geneNominateBill(param.getCandidate(), param.getOpinion(), param.getResult(), param.getAdminOrg(),
                unusedBillNo(bills, param.getBillNos())));
    }

    private static String unusedBillNo(DynamicObjectCollection bills, String[] billNos) {
        // With billNos A, B, C and a collection already holding A, the result is B; when every
        // number is used, or billNos is empty, the result is null.
        return Arrays.stream(billNos).filter(no -> bills.stream().noneMatch(bill -> no.equals(bill.getString("billno"))))
                .findFirst().orElse(null);
    }

    /**
     * 提名单：候选人提名至其关键岗位、就绪程度，暂存状态
     */
    private DynamicObject geneNominateBill(DynamicObject candidate, String opinion, String result, DynamicObject adminOrg, String billNo) {
        EchelonBillApplicationService billService = new EchelonBillApplicationService();
        String nominate = BillTypeEnum.NOMINATE.getNumber();
        // The employee name and readiness name feed the bill name, the description and the
        // nominate detail text.
        String name = candidate.getString("employee.name");
        String readyName = candidate.getString("ready.name");
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject bill = billService.generateEmptyDynamicObject();
        bill.set("target", candidate.getDynamicObject("target"));
        bill.set("billno", billNo);
        bill.set("name", billService.geneNameByType(nominate, name));
        bill.set("org", adminOrg);
        bill.set("employee", candidate.getDynamicObject("employee"));
        // The from and to readiness are both the candidate's current readiness.
        bill.set("toready_id", candidate.getLong("ready.id"));
        bill.set("fromready_id", candidate.getLong("ready.id"));
        bill.set("type", nominate);
        bill.set("desc", billService.geneDescByType(nominate, "", readyName));
        bill.set("nominatedetail", ResManager.loadKDString("{0}被提名至{1}", "CandidateApplicationService_0", "tdc-sucp-business", name, readyName));
        bill.set("nominateop", opinion);
        bill.set("nominateresult", result);
        bill.set("talentfileorg", candidate.getLong("talentfile.org.id"));
        // Each bill gets a fresh id from IDService for echelon_id.
        bill.set("echelon_id", IDService.get().genLongId());
        bill.set("candidate_id", candidate.getLong("id"));
        bill.set("creator_id", userId);
        bill.set("createtime", new Date());
        bill.set("modifier_id", userId);
        bill.set("modifytime", new Date());
        bill.set("billstatus", "A");
        bill.set("auditstatus", "A");
        return bill;
    }
}
