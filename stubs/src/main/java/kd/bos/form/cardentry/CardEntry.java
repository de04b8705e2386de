// Stand-in for the platform's CardEntry, written from this project's calls; not the real thing.
package kd.bos.form.cardentry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.EntryData;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEventListener;

/** An entry shown as cards: its rows are the model's rows of the entry of the same key. */
public class CardEntry extends Control {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    /** The entry's current rows, indexed by row number. */
    public EntryData getEntryData() {
        return new EntryData(view.getModel().getEntryEntity(key).toArray(new DynamicObject[0]));
    }

    public void setCustomProperties(String entryKey, int row, Map<String, Object> properties) {
        record("data", entryKey + "#" + row + " " + JSON.toJSONString(properties));
    }

    public void setChildVisible(boolean visible, int row, String... keys) {
        record("visible", key + "#" + row + "." + String.join(",", keys) + " = " + visible);
    }
}
