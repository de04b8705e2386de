// Stand-in for the platform's QueryServiceHelper, written from this project's calls; not the real thing.
package kd.bos.servicehelper;

import java.util.Comparator;
import java.util.List;

import host.Records;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.orm.query.QFilter;

/** Flat query rows: one property per selected field (dotted ones by their full name), references as ids. */
public final class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        // Records come from the host's in-memory store and are sorted and flattened here in Java,
        // whereas the platform's helper has the database run the query and its ordering.
        List<DynamicObject> records = Store.get().query(entity, filters);
        sort(records, orderBy);
        EntityType rowType = new EntityType(entity);
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject record : records) {
            DynamicObject row = new DynamicObject(rowType);
            for (String field : fields.split(",")) {
                String name = field.trim();
                Object value = record.get(name);
                row.values().put(name, value instanceof DynamicObject ? Records.idOf(value) : value);
            }
            rows.add(row);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Store.get().query(entity, filters).isEmpty();
    }

    /** Orders records by "field [asc|desc], ..." (numbers as numbers). */
    static void sort(List<DynamicObject> records, String orderBy) {
        if (orderBy == null || orderBy.isBlank()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> next = Comparator.comparing((DynamicObject r) -> key(r.get(words[0])),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                next = next.reversed();
            }
            order = order == null ? next : order.thenComparing(next);
        }
        records.sort(order);
    }

    @SuppressWarnings({"rawtypes"})
    private static Comparable key(Object value) {
        if (value instanceof DynamicObject) {
            return Records.idOf(value);
        }
        if (value instanceof Number) {
            return new java.math.BigDecimal(value.toString());
        }
        return value instanceof Comparable ? (Comparable) value : value == null ? null : value.toString();
    }
}
