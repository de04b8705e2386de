// Stand-in for the platform's Control, written from this project's calls; not the real thing.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;

/** A control of a view; what it is told is recorded on the view. */
public class Control {
    protected String key;
    protected IFormView view;
    private BiConsumer<String, String> recorder = (kind, text) -> { };
    private final List<ClickListener> clickListeners = new ArrayList<>();
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    /** Called by the host when it makes the control for a view. */
    public void bind(String key, BiConsumer<String, String> recorder) {
        this.key = key;
        this.recorder = recorder;
    }

    /** Called by the host with the view the control belongs to. */
    public void setView(IFormView view) {
        this.view = view;
    }

    protected void record(String kind, String text) {
        recorder.accept(kind, text);
    }

    public String getKey() {
        return key;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }

    public List<ItemClickListener> getItemClickListeners() {
        return itemClickListeners;
    }
}
