// Part of the stand-in host (not the platform): the open views of the one user session.
package host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;

/** Open views by page id, the view the shell acts on, and what the views did, in order. */
public final class Session {
    private static Session current = new Session();

    final Map<String, FormView> views = new LinkedHashMap<>();
    final List<String> output = new ArrayList<>();
    FormView focus;
    /** The lookup a field opened, until a pick. */
    F7 lookup;
    /** Parameters of the slides (ISlideFormService), by form id. */
    public final Map<String, Map<String, Object>> slideParams = new java.util.HashMap<>();
    /** What the client does once a request is answered (client callbacks, events after a form is shown). */
    private final List<Runnable> clientQueue = new ArrayList<>();

    public static Session get() {
        return current;
    }

    /** Closes everything: a fresh session over a fresh store. */
    public static Session reset() {
        current = new Session();
        Store.reset();
        return current;
    }

    /** Opens a form at the top level, as a menu would. */
    public FormView open(FormShowParameter parameter) {
        return FormView.open(parameter, null);
    }

    public FormView view(String pageId) {
        return views.get(pageId);
    }

    public List<FormView> views() {
        return new ArrayList<>(views.values());
    }

    public FormView focus() {
        return focus;
    }

    public void focus(FormView view) {
        focus = view;
    }

    /** Queues what the client does when the current request is answered. */
    public void later(Runnable action) {
        clientQueue.add(action);
    }

    /** The client acts on the answer: runs what was queued, and what that queues, in order. */
    public void flush() {
        while (!clientQueue.isEmpty()) {
            clientQueue.remove(0).run();
        }
    }

    /** What was recorded since the last call. */
    public List<String> drain() {
        List<String> lines = new ArrayList<>(output);
        output.clear();
        return lines;
    }
}
