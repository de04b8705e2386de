// Stand-in for the platform's DeleteServiceHelper, written from this project's calls; not the real thing.
package kd.bos.servicehelper.operation;

import java.util.List;

import host.Records;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/** Deletes the stored records of an entity that pass the filters; returns how many went. */
public final class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    public static int delete(String entity, QFilter[] filters) {
        List<DynamicObject> records = Store.get().query(entity, filters);
        records.forEach(record -> Store.get().delete(entity, Records.idOf(record.getPkValue())));
        return records.size();
    }
}
