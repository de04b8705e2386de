// Stand-in for the platform's TabSelectListener, written from this project's calls; not the real thing.
package kd.bos.form.control.events;

public interface TabSelectListener {
    void tabSelected(TabSelectEvent tabSelectEvent);
}
