// Stand-in for the platform's Tab, written from this project's calls; not the real thing.
package kd.bos.form.container;

import kd.bos.form.control.Control;

/** A tab strip; activeTab brings one of its pages to the front. */
public class Tab extends Control {
    public void activeTab(String tabKey) {
        record("data", key + " active " + tabKey);
    }
}
