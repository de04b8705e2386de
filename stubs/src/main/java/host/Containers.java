// Part of the stand-in host (not the platform): forms shown inside a container of another form, and custom controls.
package host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

final class Containers {
    private Containers() {
    }

    /**
     * Shows a form inside a container of the holder: it replaces the form the container held, and
     * the holder keeps the focus.
     */
    static void show(FormView holder, FormShowParameter parameter) {
        String target = parameter.getOpenStyle().getTargetKey();
        Session.get().views().stream().filter(v -> v.parent == holder
                        && v.getFormShowParameter().getOpenStyle().getShowType() == ShowType.InContainer
                        && Objects.equals(target, v.getFormShowParameter().getOpenStyle().getTargetKey()))
                .forEach(FormView::close);
        FormView.open(parameter, holder);
        Session.get().focus = holder;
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
