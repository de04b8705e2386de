// Stand-in for the platform's RowClickEventListener, written from this project's calls; not the real thing.
package kd.bos.form.control.events;

public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent evt) {
    }
}
