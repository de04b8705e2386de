// Stand-in for the platform's ListOperationColumnDesc, written from this project's calls; not the real thing.
package kd.bos.list.column;

import kd.bos.entity.list.column.ColumnDesc;

/** The operation column of a list; its cell value is the row's list of OperationColItem. */
public class ListOperationColumnDesc extends ColumnDesc {
    public ListOperationColumnDesc(String fieldKey) {
        super(fieldKey);
    }
}
