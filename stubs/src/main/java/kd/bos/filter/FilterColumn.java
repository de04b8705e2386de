// Stand-in for the platform's FilterColumn, written from this project's calls; not the real thing.
package kd.bos.filter;

/** A field of a list's filter panel and the values it starts with. */
public class FilterColumn {
    private final String fieldName;
    private Object[] defaultValues = new Object[0];

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Object[] getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(Object[] defaultValues) {
        this.defaultValues = defaultValues;
    }
}
