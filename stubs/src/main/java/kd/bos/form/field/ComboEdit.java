// Stand-in for the platform's ComboEdit, written from this project's calls; not the real thing.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> items = new ArrayList<>();

    public void setComboItems(List<ComboItem> items) {
        this.items = items;
        record("data", key + " items: " + items.stream().map(ComboItem::getValue).collect(Collectors.joining(",")));
    }

    public List<ComboItem> getComboItems() {
        return items;
    }
}
