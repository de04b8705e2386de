// Stand-in for the platform's AbstractFormDataModel, written from this project's calls; not the real thing.
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.FieldProp;

/**
 * The data of one open form. setValue fires propertyChanged at once, except between beginInit()
 * and endInit(); a field of an entry is read and written on the entry's current row when no row
 * is given.
 */
public abstract class AbstractFormDataModel implements IDataModel {
    private final EntityType type;
    private DynamicObject data;
    private int init;
    private boolean dataChanged;
    private final Map<String, Integer> currentRows = new HashMap<>();

    protected AbstractFormDataModel(EntityType type) {
        this.type = type;
        this.data = new DynamicObject(type);
    }

    /** Tells the form's plugins of a change. */
    protected abstract void firePropertyChanged(PropertyChangedArgs args);

    public void setDataEntity(DynamicObject data) {
        this.data = data;
        this.dataChanged = false;
        currentRows.clear();
    }

    /** The entry that holds a field, or null for a header field. */
    public String entryOf(String key) {
        if (type.getField(key) != null) {
            return null;
        }
        for (FieldProp field : type.getFields().values()) {
            if (field.getEntryType() != null && !field.getType().startsWith("mulbasedata")
                    && field.getEntryType().getField(key) != null) {
                return field.getName();
            }
        }
        return null;
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        if (entry == null) {
            return data.get(key);
        }
        int row = getEntryCurrentRowIndex(entry);
        return row < getEntryRowCount(entry) ? getValue(key, row) : null;
    }

    @Override
    public Object getValue(String key, int row) {
        String entry = entryOf(key);
        return entry == null ? data.get(key) : getEntryRowEntity(entry, row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        if (entry != null) {
            setValue(key, value, getEntryCurrentRowIndex(entry));
            return;
        }
        change(data, key, value, 0);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entry = entryOf(key);
        change(entry == null ? data : getEntryRowEntity(entry, row), key, value, entry == null ? 0 : row);
    }

    private void change(DynamicObject target, String key, Object value, int row) {
        Object old = target.get(key);
        target.set(key, value);
        if (init > 0) {
            return;
        }
        dataChanged = true;
        IDataEntityProperty property = getProperty(key);
        target.getDataEntityState().getBizChangedProperties().remove(property);
        target.getDataEntityState().getBizChangedProperties().add(property);
        Object now = target.get(key);
        if (property instanceof FieldProp && "multilang".equals(((FieldProp) property).getType())) {
            // a multilingual field's change carries its texts per language
            old = LocaleDynamicObjectCollection.of(key, old);
            now = LocaleDynamicObjectCollection.of(key, now);
        }
        firePropertyChanged(new PropertyChangedArgs(this, property,
                new ChangeData[]{new ChangeData(row, target, old, now)}));
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        // includeEntry is ignored in this stub, which always returns the same record with whatever
        // entry rows it already holds. In the platform, passing true asks the model to include
        // entry rows that it may not have loaded yet.
        return data;
    }

    @Override
    public EntityType getDataEntityType() {
        return type;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        String entry = entryOf(key);
        FieldProp field = entry == null ? type.getField(key) : type.getField(entry).getEntryType().getField(key);
        return field != null ? field : () -> key;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    /** The row, or null past the entry's rows. */
    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        // New rows in this stub raise no event to the form's plugins. The platform's
        // createNewEntryRow raises the after-add-row event. Here the row is only appended and
        // given the next seq.
        getEntryEntity(entryKey).addNew();
        return getEntryRowCount(entryKey) - 1;
    }

    @Override
    public int createNewEntryRow(String entryKey, DynamicObject row) {
        getEntryEntity(entryKey).add(row);
        return getEntryRowCount(entryKey) - 1;
    }

    @Override
    public int createNewEntryRow(String entryKey, int row, DynamicObject rowData) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int index = row < 0 || row > rows.size() ? rows.size() : row;
        rows.add(index, rowData != null ? rowData : new DynamicObject(rows.getDynamicObjectType()));
        rows.renumber();
        return index;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] rows = batchCreateNewEntryRow(entryKey, setter.getCount());
        for (int i = 0; i < rows.length; i++) {
            DynamicObject row = getEntryRowEntity(entryKey, rows[i]);
            for (String field : setter.getFields()) {
                row.set(field, setter.getValue(field, i));
            }
        }
        return rows;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        // Deleting a row in this stub raises no event. The platform raises the before-delete-row
        // and after-delete-row events to plugins. Here the rows after the removed one just move up
        // one place and are renumbered.
        getEntryEntity(entryKey).remove(row);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        init = Math.max(0, init - 1);
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

}
