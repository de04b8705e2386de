// Stand-in for the platform's MulBasedataProp, written from this project's calls; not the real thing.
package kd.bos.entity.property;

import kd.bos.entity.EntityType;

public class MulBasedataProp extends FieldProp {
    public MulBasedataProp(String name, String type, String refEntity, EntityType entryType) {
        super(name, type, refEntity, entryType);
    }
}
