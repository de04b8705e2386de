// Stand-in for the platform's Style metadata, written from this project's calls; not the real thing.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Style {
    private Margin margin;
    private Padding padding;

    public void setMargin(Margin margin) {
        this.margin = margin;
    }

    public void setPadding(Padding padding) {
        this.padding = padding;
    }

    /** The client description of the style. */
    public Map<String, Object> createStyle() {
        Map<String, Object> style = new LinkedHashMap<>();
        if (margin != null) {
            style.put("m", margin.sides());
        }
        if (padding != null) {
            style.put("p", padding.sides());
        }
        return style;
    }
}
