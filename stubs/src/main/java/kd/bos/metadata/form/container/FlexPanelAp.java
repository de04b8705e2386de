// Stand-in for the platform's FlexPanelAp metadata, written from this project's calls; not the real thing.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Style;

/** A panel built at run time; createControl describes it and its items for the client. */
public class FlexPanelAp extends ControlAp {
    private String id;
    private String key;
    private final Map<String, Object> layout = new LinkedHashMap<>();
    private Style style;
    private final List<ControlAp> items = new ArrayList<>();

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setGrow(int grow) {
        layout.put("grow", grow);
    }

    public void setShrink(int shrink) {
        layout.put("shrink", shrink);
    }

    public void setWrap(boolean wrap) {
        layout.put("wrap", wrap);
    }

    public void setDirection(String direction) {
        layout.put("direction", direction);
    }

    public void setAlignContent(String alignContent) {
        layout.put("alignContent", alignContent);
    }

    public void setAlignItems(String alignItems) {
        layout.put("alignItems", alignItems);
    }

    public void setJustifyContent(String justifyContent) {
        layout.put("justifyContent", justifyContent);
    }

    public void setWidth(LocaleString width) {
        layout.put("w", String.valueOf(width));
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public List<ControlAp> getItems() {
        return items;
    }

    /** {"id", "key", "type": "flexpanel", layout values, "style", "items": [each item's description]}. */
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("id", id);
        control.put("key", key);
        control.put("type", "flexpanel");
        control.putAll(layout);
        if (style != null) {
            control.put("style", style.createStyle());
        }
        List<Map<String, Object>> children = new ArrayList<>();
        items.forEach(item -> children.add(item.createControl()));
        control.put("items", children);
        return control;
    }
}
