// Stand-in for the platform's AfterF7SelectEvent, written from this project's calls; not the real thing.
package kd.bos.form.field.events;

import java.util.EventObject;

/** A pick was written to the field; the source is the field's edit control. */
public class AfterF7SelectEvent extends EventObject {
    public AfterF7SelectEvent(Object source) {
        super(source);
    }
}
