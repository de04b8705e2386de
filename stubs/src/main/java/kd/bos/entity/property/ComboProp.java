// Stand-in for the platform's ComboProp, written from this project's calls; not the real thing.
package kd.bos.entity.property;

import kd.bos.entity.EntityType;

public class ComboProp extends FieldProp {
    public ComboProp(String name, String type, String refEntity, EntityType entryType) {
        super(name, type, refEntity, entryType);
    }
}
