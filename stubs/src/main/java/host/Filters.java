// Part of the stand-in host (not the platform): evaluates QFilters on records.
package host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * A basedata property compares by id, "a.b" follows the path, and a path through an entry or a
 * multi-basedata field matches when any row matches. Filters in an array are ANDed.
 */
public final class Filters {
    private Filters() {
    }

    /**
     * Every filter in the array must match. There is one difference from the real QFilter: each
     * nest below is ANDed onto its parent, even a nest that was added with or.
     */
    public static boolean match(DynamicObject record, QFilter... filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !match(record, filter)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean match(DynamicObject record, QFilter filter) {
        boolean result = test(leaves(record, filter.getProperty()), filter.getCP().trim().toLowerCase(), filter.getValue());
        // Every nest is ANDed onto the result. So a filter built with QFilter.or matches here only
        // when all of its parts match, unlike the real QFilter, where one matching part is enough.
        for (QFilter nest : filter.getNests()) {
            result = result && match(record, nest);
        }
        return result;
    }

    /** The values at the end of a path, one per row where the path crosses rows. */
    static List<Object> leaves(DynamicObject record, String path) {
        List<Object> current = new ArrayList<>();
        if (record.values().containsKey(path) && record.getDataEntityType().getField(path) == null) {
            current.add(record.values().get(path));
        } else {
            current.add(record);
            for (String segment : path.split("\\.")) {
                List<Object> next = new ArrayList<>();
                for (Object item : current) {
                    if (item instanceof DynamicObject) {
                        Object value = ((DynamicObject) item).get(segment);
                        if (value instanceof Collection) {
                            next.addAll((Collection<?>) value);
                        } else {
                            next.add(value);
                        }
                    } else {
                        next.add(null);
                    }
                }
                current = next;
            }
        }
        List<Object> leaves = new ArrayList<>();
        for (Object item : current) {
            if (item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")) {
                leaves.add(((DynamicObject) item).get("fbasedataid_id"));
            } else {
                leaves.add(item);
            }
        }
        return leaves;
    }

    private static boolean test(List<Object> leaves, String cp, Object value) {
        switch (cp) {
            case "!=":
                return !test(leaves, "=", value);
            case "not in":
                return !test(leaves, "in", value);
            default:
                for (Object leaf : leaves) {
                    if (one(leaf, cp, value)) {
                        return true;
                    }
                }
                return false;
        }
    }

    private static boolean one(Object leaf, String cp, Object value) {
        switch (cp) {
            case "=":
                return same(leaf, value);
            case "in":
                for (Object item : Records.asCollection(value)) {
                    if (same(leaf, item)) {
                        return true;
                    }
                }
                return false;
            case "like":
                String pattern = text(value);
                // Unlike SQL LIKE, a pattern without % matches anywhere in the text, and _ is
                // taken literally rather than as any one character.
                String regex = pattern.contains("%") ? Pattern.quote(pattern).replace("%", "\\E.*\\Q") : ".*" + Pattern.quote(pattern) + ".*";
                return leaf != null && text(leaf).matches(regex);
            case ">=":
                return leaf != null && compare(leaf, value) >= 0;
            case "<":
                return leaf != null && compare(leaf, value) < 0;
            default:
                // Only =, !=, in, not in, like, >= and < are evaluated here. Other QFilter
                // operators, such as > or <=, throw instead of filtering.
                throw new UnsupportedOperationException("QFilter operator " + cp);
        }
    }

    private static boolean same(Object a, Object b) {
        String x = text(a);
        String y = text(b);
        if (x.equals(y)) {
            return true;
        }
        if (x.isEmpty() || y.isEmpty()) {
            return "0".equals(x) || "0".equals(y);
        }
        BigDecimal m = number(x);
        BigDecimal n = number(y);
        return m != null && n != null && m.compareTo(n) == 0;
    }

    private static int compare(Object a, Object b) {
        if (a instanceof Date || b instanceof Date) {
            return ((Date) Records.convert("date", a)).compareTo((Date) Records.convert("date", b));
        }
        BigDecimal m = number(text(a));
        BigDecimal n = number(text(b));
        return m != null && n != null ? m.compareTo(n) : text(a).compareTo(text(b));
    }

    private static String text(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(Records.idOf(value));
        }
        if (value instanceof Date) {
            return String.valueOf(((Date) value).getTime());
        }
        return value.toString();
    }

    private static BigDecimal number(String text) {
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
