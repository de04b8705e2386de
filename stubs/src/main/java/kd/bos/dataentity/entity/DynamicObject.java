// Stand-in for the platform's DynamicObject, written from this project's calls; not the real thing.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import host.Records;
import host.Store;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.FieldProp;

/**
 * A record typed by its entity. A basedata field holds the referenced record (resolved from the
 * store when it was set by id), "x_id" its id; a dotted name follows the path and gives null past
 * an empty link. Names the entity does not declare are kept as they come (query rows).
 */
public class DynamicObject implements Serializable {
    private final EntityType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(EntityType type) {
        this.type = type;
    }

    public EntityType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getPkValue() {
        return get("id");
    }

    public boolean containsProperty(String name) {
        return type.getField(name) != null || values.containsKey(name);
    }

    /** The raw values, as the host keeps them. */
    public Map<String, Object> values() {
        return values;
    }

    public Object get(String name) {
        if (values.containsKey(name) && type.getField(name) == null) {
            return values.get(name);
        }
        FieldProp field = type.getField(name);
        if (field == null) {
            int dot = name.indexOf('.');
            if (dot > 0) {
                Object head = get(name.substring(0, dot));
                return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
            }
            if (name.endsWith("_id")) {
                FieldProp ref = type.getField(name.substring(0, name.length() - 3));
                if (ref != null && ref.getRefEntity() != null) {
                    return Records.idOf(values.get(ref.getName()));
                }
            }
            if ("id".equals(name)) {
                return values.getOrDefault("id", 0L);
            }
            return values.get(name);
        }
        String kind = field.getType();
        Object value = values.get(name);
        if (field.getEntryType() != null) {
            if (value == null) {
                DynamicObjectCollection rows = kind.startsWith("mulbasedata")
                        ? new MulBasedataDynamicObjectCollection(field.getEntryType(), this)
                        : new DynamicObjectCollection(field.getEntryType(), this);
                values.put(name, rows);
                value = rows;
            }
            return value;
        }
        if (kind.startsWith("basedata")) {
            if (value instanceof Long) {
                DynamicObject ref = Store.get().find(field.getRefEntity(), (Long) value);
                if (ref != null) {
                    values.put(name, ref);
                }
                return ref;
            }
            return value;
        }
        return value != null ? value : Records.defaultValue(kind);
    }

    public void set(String name, Object value) {
        FieldProp field = type.getField(name);
        if (field == null && name.endsWith("_id")) {
            FieldProp ref = type.getField(name.substring(0, name.length() - 3));
            if (ref != null && ref.getRefEntity() != null && ref.getEntryType() == null) {
                field = ref;
                name = ref.getName();
            }
        }
        if (field == null) {
            values.put(name, "id".equals(name) && value != null ? Records.idOf(value) : value);
            return;
        }
        if (field.getEntryType() != null) {
            DynamicObjectCollection rows = (DynamicObjectCollection) get(name);
            if (value == rows) {
                return;
            }
            rows.clear();
            if (field.getType().startsWith("mulbasedata")) {
                for (Object item : Records.asCollection(value)) {
                    DynamicObject row = rows.addNew();
                    row.set("fbasedataid", item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")
                            ? ((DynamicObject) item).get("fbasedataid") : item);
                }
            } else if (value != null) {
                for (Object row : (Collection<?>) value) {
                    rows.add((DynamicObject) row);
                }
            }
            return;
        }
        values.put(name, Records.convert(field.getType(), value));
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Date) {
            return Records.formatDate((Date) value);
        }
        return value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        return value == null ? 0L : Records.idOf(value);
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null ? null : new BigDecimal(value.toString());
    }

    public Date getDate(String name) {
        return (Date) Records.convert("date", get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        return value instanceof LocaleString ? (LocaleString) value : new LocaleString(value == null ? null : value.toString());
    }

    @Override
    public String toString() {
        return type.getName() + Records.toJson(this);
    }
}
