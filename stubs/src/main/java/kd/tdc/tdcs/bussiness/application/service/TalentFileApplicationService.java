// Stand-in for the talent module's TalentFileApplicationService, written from this project's calls; not the real thing.
package kd.tdc.tdcs.bussiness.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Talent files (tlmg_talentfile). */
public class TalentFileApplicationService {
    private static final String TALENT_FILE = "tlmg_talentfile";

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(TALENT_FILE, selectFields, filters);
    }
}
