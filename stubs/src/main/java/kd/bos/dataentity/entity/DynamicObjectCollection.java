// Stand-in for the platform's DynamicObjectCollection, written from this project's calls; not the real thing.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.entity.EntityType;

/** Entry rows of a record; rows carry a 1-based seq. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private EntityType rowType;
    private transient DynamicObject parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(EntityType rowType, DynamicObject parent) {
        this.rowType = rowType;
        this.parent = parent;
    }

    public EntityType getDynamicObjectType() {
        return rowType;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        boolean added = super.add(row);
        renumber();
        return added;
    }

    @Override
    public DynamicObject remove(int index) {
        DynamicObject row = super.remove(index);
        renumber();
        return row;
    }

    @Override
    public boolean remove(Object row) {
        boolean removed = super.remove(row);
        renumber();
        return removed;
    }

    /** A copy holds the same rows as a loose list: what it drops leaves the rows' seq as it is. */
    @Override
    public Object clone() {
        DynamicObjectCollection copy = (DynamicObjectCollection) super.clone();
        copy.rowType = null;
        return copy;
    }

    /** Keeps seq 1..n on rows of entries that declare rows (not on loose query results). */
    public void renumber() {
        if (rowType != null) {
            for (int i = 0; i < size(); i++) {
                get(i).values().put("seq", i + 1);
            }
        }
    }
}
