// Stand-in for the platform's EntryData, written from this project's calls; not the real thing.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

/** The rows an entry control shows. */
public class EntryData {
    private final DynamicObject[] dataEntitys;

    public EntryData(DynamicObject[] dataEntitys) {
        this.dataEntitys = dataEntitys;
    }

    public DynamicObject[] getDataEntitys() {
        return dataEntitys;
    }
}
