// Stand-in for the platform's FlexPanelAp metadata, written from this project's calls; not the real thing.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.form.control.FieldAp;

/** A panel built at run time; createControl describes it and its items for the client. */
public class FlexPanelAp {
    private String id;
    private String key;
    private final List<FieldAp> items = new ArrayList<>();

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public List<FieldAp> getItems() {
        return items;
    }

    /** {"id", "key", "type": "flexpanel", "items": [each item's description]}. */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("id", id);
        control.put("key", key);
        control.put("type", "flexpanel");
        List<Map<String, Object>> children = new ArrayList<>();
        items.forEach(item -> children.add(item.createControl()));
        control.put("items", children);
        return control;
    }
}
