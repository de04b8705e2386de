// Stand-in for the platform's HyperLinkClickArgs, written from this project's calls; not the real thing.
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickArgs extends EventObject {
    private final String fieldName;
    private final EventObject hyperLinkClickEvent;
    private boolean cancel;

    public HyperLinkClickArgs(Object source, String fieldName, EventObject hyperLinkClickEvent) {
        super(source);
        this.fieldName = fieldName;
        this.hyperLinkClickEvent = hyperLinkClickEvent;
    }

    public String getFieldName() {
        return fieldName;
    }

    public EventObject getHyperLinkClickEvent() {
        return hyperLinkClickEvent;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
