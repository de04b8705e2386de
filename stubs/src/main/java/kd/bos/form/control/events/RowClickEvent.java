// Stand-in for the platform's RowClickEvent, written from this project's calls; not the real thing.
package kd.bos.form.control.events;

import java.util.EventObject;

/** A click on a row of an entry; the source is the entry's control. */
public class RowClickEvent extends EventObject {
    private final int row;

    public RowClickEvent(Object source, int row) {
        super(source);
        this.row = row;
    }

    public int getRow() {
        return row;
    }
}
