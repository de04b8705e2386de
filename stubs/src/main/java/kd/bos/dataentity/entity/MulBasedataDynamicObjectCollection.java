// Stand-in for the platform's MulBasedataDynamicObjectCollection, written from this project's calls; not the real thing.
package kd.bos.dataentity.entity;

import kd.bos.entity.EntityType;

/** Value of a multi-basedata field: rows with fbasedataid (the record) and fbasedataid_id. */
public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
    public MulBasedataDynamicObjectCollection(EntityType rowType, DynamicObject parent) {
        super(rowType, parent);
    }
}
