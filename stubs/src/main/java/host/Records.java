// Part of the stand-in host (not the platform): value conversions and JSON for records.
package host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.FieldProp;

public final class Records {
    private Records() {
    }

    /** The id a value stands for: a record's pk, a number, a numeric text; 0 for nothing. */
    public static long idOf(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof DynamicObject) {
            return idOf(((DynamicObject) value).values().get("id"));
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }

    public static Object defaultValue(String kind) {
        switch (kind) {
            case "text":
            case "multilang":
            case "combo":
            case "mulcombo":
                return "";
            case "integer":
                return 0;
            case "long":
                return 0L;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    /** A value in the form a field of this kind keeps it. */
    public static Object convert(String kind, Object value) {
        if (value == null) {
            return null;
        }
        if (kind.startsWith("basedata")) {
            if (value instanceof DynamicObject) {
                return value;
            }
            long id = idOf(value);
            return id == 0L ? null : id;
        }
        switch (kind) {
            case "text":
            case "multilang":
                return value instanceof LocaleString ? value : value.toString();
            case "combo":
            case "mulcombo":
                return value.toString();
            case "integer":
                return (int) idOf(value);
            case "long":
                return idOf(value);
            case "decimal":
                return value.toString().isEmpty() ? null : new BigDecimal(value.toString());
            case "boolean":
                return value instanceof Boolean ? value : "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
            case "date":
            case "datetime":
                return toDate(value);
            default:
                return value;
        }
    }

    private static Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    public static String formatDate(Date date) {
        String full = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
        return full.endsWith(" 00:00:00") ? full.substring(0, 10) : full;
    }

    public static Collection<?> asCollection(Object value) {
        if (value == null) {
            return Collections.emptyList();
        }
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[]) value).boxed().toList();
        }
        return Collections.singletonList(value);
    }

    /** A deep copy whose references are kept as ids, the way the store holds records. */
    public static DynamicObject copy(DynamicObject src) {
        DynamicObject copy = new DynamicObject(src.getDataEntityType());
        for (Map.Entry<String, Object> e : src.values().entrySet()) {
            Object value = e.getValue();
            FieldProp field = src.getDataEntityType().getField(e.getKey());
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                if (field != null && field.getEntryType() != null) {
                    DynamicObjectCollection target = copy.getDynamicObjectCollection(e.getKey());
                    rows.forEach(row -> target.add(copy(row)));
                } else {
                    DynamicObjectCollection target = new DynamicObjectCollection();
                    rows.forEach(row -> target.add(copy(row)));
                    copy.values().put(e.getKey(), target);
                }
            } else if (value instanceof DynamicObject && field != null) {
                long id = idOf(value);
                copy.values().put(e.getKey(), id == 0L ? null : id);
            } else if (value instanceof DynamicObject) {
                copy.values().put(e.getKey(), copy((DynamicObject) value));
            } else if (value instanceof Date) {
                copy.values().put(e.getKey(), new Date(((Date) value).getTime()));
            } else {
                copy.values().put(e.getKey(), value);
            }
        }
        return copy;
    }

    public static JSONObject toJson(DynamicObject record) {
        JSONObject json = new JSONObject(true);
        for (Map.Entry<String, Object> e : record.values().entrySet()) {
            json.put(e.getKey(), plain(e.getValue(), record.getDataEntityType().getField(e.getKey())));
        }
        return json;
    }

    private static Object plain(Object value, FieldProp field) {
        if (value instanceof DynamicObjectCollection) {
            JSONArray rows = new JSONArray();
            boolean mul = field != null && field.getType().startsWith("mulbasedata");
            ((DynamicObjectCollection) value).forEach(row -> rows.add(mul ? row.getLong("fbasedataid_id") : toJson(row)));
            return rows;
        }
        if (value instanceof DynamicObject) {
            return field != null ? idOf(value) : toJson((DynamicObject) value);
        }
        if (value instanceof Date) {
            return formatDate((Date) value);
        }
        if (value instanceof LocaleString) {
            return value.toString();
        }
        return value;
    }

    public static DynamicObject fromJson(EntityType type, JSONObject json) {
        DynamicObject record = new DynamicObject(type);
        json.forEach((key, value) -> {
            FieldProp field = type.getField(key);
            if (field != null && field.getEntryType() != null && !field.getType().startsWith("mulbasedata")) {
                DynamicObjectCollection rows = record.getDynamicObjectCollection(key);
                ((JSONArray) value).forEach(row -> rows.add(fromJson(field.getEntryType(), (JSONObject) row)));
            } else {
                record.set(key, value instanceof JSONArray ? ((JSONArray) value).toArray() : value);
            }
        });
        return record;
    }
}
