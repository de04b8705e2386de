// Stand-in for the platform's ItemClickListener, written from this project's calls; not the real thing.
package kd.bos.form.control.events;

public interface ItemClickListener {
    default void itemClick(ItemClickEvent evt) {
    }
}
