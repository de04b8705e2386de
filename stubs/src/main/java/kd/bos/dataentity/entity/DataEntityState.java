// Stand-in for the platform's DataEntityState, written from this project's calls; not the real thing.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** The properties a user changed on a record since it was loaded. */
public class DataEntityState implements Serializable {
    private final Collection<IDataEntityProperty> changed = new ArrayList<>();

    public Collection<IDataEntityProperty> getBizChangedProperties() {
        return changed;
    }
}
