// Stand-in for the platform's FieldAp metadata, written from this project's calls; not the real thing.
package kd.bos.metadata.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.RadioField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Style;

/** The layout of one field built at run time; its "item" is the field's own editor. */
public class FieldAp extends ControlAp {
    private final Map<String, Object> control = new LinkedHashMap<>();
    private RadioField field;
    private Style style;

    public void setId(String id) {
        control.put("id", id);
    }

    public void setKey(String key) {
        control.put("key", key);
    }

    public void setName(LocaleString name) {
        control.put("name", String.valueOf(name));
    }

    public void setFieldFontSize(int size) {
        control.put("fs", size);
    }

    public void setFireUpdEvt(boolean fire) {
        control.put("fireupdevt", fire);
    }

    public void setWidth(LocaleString width) {
        control.put("w", String.valueOf(width));
    }

    public void setFieldForeColor(String color) {
        control.put("fc", color);
    }

    public void setField(RadioField field) {
        this.field = field;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    /** The client description: the layout values, "style" and "item" (the field's editor). */
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> description = new LinkedHashMap<>(control);
        if (style != null) {
            description.put("style", style.createStyle());
        }
        if (field != null) {
            description.put("item", field.createEditor());
        }
        return description;
    }
}
