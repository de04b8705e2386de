/*
 * Holds the inputs for building nominate bills with a reason: the collection that receives the
 * generated bills, the candidate, the opinion and result text, the admin org and the bill numbers.
 * Fields are set once in the constructor. The collection and the array are the caller's own
 * objects, so bills added to billCollection are seen by whoever passed it in.
 */
package kd.tdc.sucp.business.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 带提名理由的提名单参数：生成的单据放入 billCollection
 */
public class NominateBillWithReasonParam {
    private final DynamicObjectCollection billCollection;
    private final DynamicObject candidate;
    private final String opinion;
    private final String result;
    private final DynamicObject adminOrg;
    /**
     * The same array is stored and returned, so changes made by either side are shared.
     */
    private final String[] billNos;

    public NominateBillWithReasonParam(DynamicObjectCollection billCollection, DynamicObject candidate, String opinion,
                                       String result, DynamicObject adminOrg, String[] billNos) {
        this.billCollection = billCollection;
        this.candidate = candidate;
        this.opinion = opinion;
        this.result = result;
        this.adminOrg = adminOrg;
        this.billNos = billNos;
    }

    public DynamicObjectCollection getBillCollection() {
        return billCollection;
    }

    public DynamicObject getCandidate() {
        return candidate;
    }

    public String getOpinion() {
        return opinion;
    }

    public String getResult() {
        return result;
    }

    public DynamicObject getAdminOrg() {
        return adminOrg;
    }

    public String[] getBillNos() {
        return billNos;
    }
}
