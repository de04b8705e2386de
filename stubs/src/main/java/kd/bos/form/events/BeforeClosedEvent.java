// Stand-in for the platform's BeforeClosedEvent, written from this project's calls; not the real thing.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {
    public BeforeClosedEvent(Object source) {
        super(source);
    }
}
