// Stand-in for the HR base's HRDyObjectPropUtil, written from this project's calls; not the real thing.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public final class HRDyObjectPropUtil {
    private HRDyObjectPropUtil() {
    }

    /** The record's id, 0 for no record. */
    public static long getId(DynamicObject record) {
        return record == null ? 0L : record.getLong("id");
    }
}
