// Stand-in for the platform's ColumnDesc, written from this project's calls; not the real thing.
package kd.bos.entity.list.column;

/** A list column as packageData sees it. */
public class ColumnDesc {
    private final String fieldKey;

    public ColumnDesc(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
