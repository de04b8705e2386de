// Stand-in for the platform's TabSelectEvent, written from this project's calls; not the real thing.
package kd.bos.form.control.events;

import java.util.EventObject;

/** A tab strip switched to another page. */
public class TabSelectEvent extends EventObject {
    private final String tabKey;

    public TabSelectEvent(Object source, String tabKey) {
        super(source);
        this.tabKey = tabKey;
    }

    public String getTabKey() {
        return tabKey;
    }
}
