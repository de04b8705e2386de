// Stand-in for the platform's CloneUtils, written from this project's calls; not the real thing.
package kd.bos.dataentity.entity;

import host.Records;

/** Deep copies of records, entry rows included. */
public class CloneUtils {
    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
    }

    public Object clone(DynamicObject record) {
        return Records.copy(record);
    }
}
