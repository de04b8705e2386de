package kd.tdc.sucp.business.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tdc.sucp.common.util.SucpObjectUtils;

/**
 * 继任候选人应用服务（实体 sucp_candidate）
 */
public class CandidateApplicationService {
    private static final String CANDIDATE = "sucp_candidate";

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
     * 单据删除后，指向这些单据的候选人不再关联单据
     */
    public void updateCandidateBIllEmpty(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            long candidateId = bill.getLong("candidate_id");
            DynamicObject candidate = candidateId == 0L ? null : queryPkId(candidateId);
            if (candidate != null && candidate.getLong("bill") == bill.getLong("id")) {
                candidate.set("bill", 0L);
                candidate.set("billno", "");
                SaveServiceHelper.save(new DynamicObject[]{candidate});
            }
        }
    }
}
