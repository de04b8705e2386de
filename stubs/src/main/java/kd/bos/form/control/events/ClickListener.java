// Stand-in for the platform's ClickListener, written from this project's calls; not the real thing.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    default void click(EventObject evt) {
    }
}
