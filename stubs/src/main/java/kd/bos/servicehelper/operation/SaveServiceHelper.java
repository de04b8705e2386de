// Stand-in for the platform's SaveServiceHelper, written from this project's calls; not the real thing.
package kd.bos.servicehelper.operation;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

/** Stores records as they are, with no operation checks; returns the saved records with their ids. */
public final class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] records) {
        Object[] pks = new Object[records.length];
        for (int i = 0; i < records.length; i++) {
            Store.get().save(records[i]);
            pks[i] = records[i];
        }
        return pks;
    }
}
