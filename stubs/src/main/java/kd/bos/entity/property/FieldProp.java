// Stand-in for the platform's field property, written from this project's calls; not the real thing.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;

/** A declared field: its metadata type (text, combo, basedata, ...), the entity it refers to, or its entry rows. */
public class FieldProp implements IDataEntityProperty {
    private final String name;
    private final String type;
    private final String refEntity;
    private final EntityType entryType;

    public FieldProp(String name, String type, String refEntity, EntityType entryType) {
        this.name = name;
        this.type = type;
        this.refEntity = refEntity;
        this.entryType = entryType;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public EntityType getEntryType() {
        return entryType;
    }
}
