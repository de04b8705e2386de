// Stand-in for the talent module's ReviewResultDomainService, written from this project's calls; not the real thing.
package kd.tdc.tdcs.bussiness.domain.reviewresult.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Talent review results (tdcs_reviewresult). */
public class ReviewResultDomainService {
    private static final String REVIEW_RESULT = "tdcs_reviewresult";

    /** The review results of an employee. */
    public DynamicObject[] getReviewResultByEmployeeId(long employeeId, String fields) {
        return BusinessDataServiceHelper.load(REVIEW_RESULT, fields, new QFilter[]{new QFilter("employee", "=", employeeId)});
    }
}
