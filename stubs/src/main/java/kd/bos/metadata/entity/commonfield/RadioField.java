// Stand-in for the platform's RadioField metadata, written from this project's calls; not the real thing.
package kd.bos.metadata.entity.commonfield;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/** One radio button of a group; its item value is what the group field takes when it is chosen. */
public class RadioField {
    private String id;
    private String key;
    private LocaleString name;
    private String items;

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setItems(String items) {
        this.items = items;
    }

    /** The client description of the button. */
    public Map<String, Object> createEditor() {
        Map<String, Object> editor = new LinkedHashMap<>();
        editor.put("type", "radio");
        editor.put("id", id);
        editor.put("key", key);
        editor.put("name", String.valueOf(name));
        editor.put("value", items);
        return editor;
    }
}
