// Stand-in for the platform's TableValueSetter, written from this project's calls; not the real thing.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Values for a batch of new entry rows: by column (addField with values) or by row (addRow). */
public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final Map<String, Object[]> columns = new LinkedHashMap<>();
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields.addAll(Arrays.asList(fields));
    }

    public void addField(String field, Object... values) {
        fields.add(field);
        if (values != null && values.length > 0) {
            columns.put(field, values);
        }
    }

    public void addRow(Object... values) {
        rows.add(values);
    }

    public List<String> getFields() {
        return fields;
    }

    public int getCount() {
        int count = rows.size();
        for (Object[] column : columns.values()) {
            count = Math.max(count, column.length);
        }
        return count;
    }

    public Object getValue(String field, int row) {
        Object[] column = columns.get(field);
        if (column != null) {
            return row < column.length ? column[row] : null;
        }
        int index = fields.indexOf(field);
        Object[] values = row < rows.size() ? rows.get(row) : null;
        return values != null && index < values.length ? values[index] : null;
    }
}
