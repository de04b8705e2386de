// Stand-in for the platform's Tab, written from this project's calls; not the real thing.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

/**
 * A tab strip; activeTab brings one of its pages to the front and, when that is a switch, tells
 * the tab-select listeners. The host shows the form's first tab page at the start.
 */
public class Tab extends Control {
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /** The page shown when the form opens, set by the host without telling the listeners. */
    public void setCurrentTab(String tabKey) {
        currentTab = tabKey;
    }

    public void activeTab(String tabKey) {
        record("data", key + " active " + tabKey);
        if (tabKey.equals(currentTab)) {
            return;
        }
        currentTab = tabKey;
        TabSelectEvent event = new TabSelectEvent(this, tabKey);
        new ArrayList<>(tabSelectListeners).forEach(l -> l.tabSelected(event));
    }
}
