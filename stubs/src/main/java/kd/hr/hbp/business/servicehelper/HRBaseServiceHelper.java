// Stand-in for the HR base's HRBaseServiceHelper, written from this project's calls; not the real thing.
package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Reads the records of one entity. */
public class HRBaseServiceHelper {
    private final String entity;

    public HRBaseServiceHelper(String entity) {
        this.entity = entity;
    }

    public DynamicObject[] queryOriginalArray(String fields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entity, fields, filters);
    }
}
