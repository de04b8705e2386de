// Part of the stand-in host (not the platform): forms shown inside a container of another form, layouts built at run time, and custom controls.
package host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

/**
 * A view's layout keeps the child keys of each container changed at run time; a control taken
 * out of its container is gone, and a form shown into it is not opened.
 */
public final class Containers {
    private Containers() {
    }

    /**
     * Shows a form inside a container of the holder: it replaces the form the container held, and
     * the holder keeps the focus.
     */
    static void show(FormView holder, FormShowParameter parameter) {
        String target = parameter.getOpenStyle().getTargetKey();
        if (holder.dropped.contains(target)) {
            holder.record("skip", parameter.getFormId() + ": no container " + target);
            return;
        }
        Session.get().views().stream().filter(v -> v.parent == holder
                        && v.getFormShowParameter().getOpenStyle().getShowType() == ShowType.InContainer
                        && Objects.equals(target, v.getFormShowParameter().getOpenStyle().getTargetKey()))
                .forEach(FormView::close);
        FormView.open(parameter, holder);
        Session.get().focus = holder;
    }

    /** New metadata of a control: its items, when it has them, become the control's children. */
    static void update(FormView view, String key, Map<String, Object> meta) {
        if (!meta.containsKey("items")) {
            view.record("data", key + " " + JSON.toJSONString(meta));
            return;
        }
        List<String> children = keys(meta.get("items"));
        List<String> old = view.layout.put(key, children);
        if (old != null) {
            old.stream().filter(k -> !children.contains(k)).forEach(view.dropped::add);
        }
        children.forEach(view.dropped::remove);
        view.record("layout", key + ": " + describeItems(meta.get("items")));
    }

    /** Adds controls to a container. */
    public static void add(FormView view, String container, List<Map<String, Object>> controls) {
        List<String> keys = keys(controls);
        view.layout.computeIfAbsent(container, k -> new ArrayList<>()).addAll(keys);
        keys.forEach(view.dropped::remove);
        view.record("layout", container + " + " + String.join(",", keys));
    }

    /** Takes every control out of a container. */
    public static void clear(FormView view, String container) {
        List<String> old = view.layout.put(container, new ArrayList<>());
        if (old != null) {
            view.dropped.addAll(old);
        }
        view.record("layout", container + " cleared");
    }

    /** "a (w=50%), b" for the items of a layout. */
    private static String describeItems(Object items) {
        List<String> parts = new ArrayList<>();
        for (Object item : (List<?>) items) {
            Map<?, ?> control = (Map<?, ?>) item;
            parts.add(control.get("key") + (control.get("w") == null ? "" : " (w=" + control.get("w") + ")"));
        }
        return String.join(", ", parts);
    }

    private static List<String> keys(Object items) {
        List<String> keys = new ArrayList<>();
        if (items instanceof List) {
            for (Object item : (List<?>) items) {
                Object key = item instanceof Map ? ((Map<?, ?>) item).get("key") : null;
                if (key != null) {
                    keys.add(key.toString());
                }
            }
        }
        return keys;
    }

    /** A control from loadCustomControlMetas as a line: "panel: radio 11 (name) in group, ...". */
    static String describe(Map<String, Object> control) {
        List<String> parts = new ArrayList<>();
        for (Object child : (List<?>) control.getOrDefault("items", List.of())) {
            Map<?, ?> layout = (Map<?, ?>) child;
            Map<?, ?> item = (Map<?, ?>) layout.get("item");
            String editor = item == null ? "" : item.get("type") + " " + item.get("value") + " ";
            String group = item == null || item.get("group") == null ? "" : " in " + item.get("group");
            parts.add(editor + "(" + layout.get("name") + ")" + group);
        }
        return control.get("id") + ": " + String.join(", ", parts);
    }
}
