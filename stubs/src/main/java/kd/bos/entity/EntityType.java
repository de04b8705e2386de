// Stand-in for the platform's entity type, written from this project's calls; not the real thing.
package kd.bos.entity;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.property.FieldProp;

public class EntityType implements Serializable {
    private final String name;
    private final Map<String, FieldProp> fields = new LinkedHashMap<>();

    public EntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Declared fields by key; the host fills it when it reads the metadata. */
    public Map<String, FieldProp> getFields() {
        return fields;
    }

    public FieldProp getField(String key) {
        return fields.get(key);
    }

    /** This entity and every entry below it, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(name, this);
        fields.values().stream().filter(f -> f.getEntryType() != null).forEach(f -> all.putAll(f.getEntryType().getAllEntities()));
        return all;
    }
}
