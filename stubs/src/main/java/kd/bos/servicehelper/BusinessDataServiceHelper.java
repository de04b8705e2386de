// Stand-in for the platform's BusinessDataServiceHelper, written from this project's calls; not the real thing.
package kd.bos.servicehelper;

import java.util.List;

import host.Meta;
import host.Records;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/** Loads whole records (copies) of an entity; the selected fields are a hint the stand-in does not need. */
public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return Store.get().query(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = Store.get().query(entity, filters);
        QueryServiceHelper.sort(rows, orderBy);
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.get().find(entity, Records.idOf(pk));
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        return Store.get().query(entity, filters).stream().findFirst().orElse(null);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Meta.entity(entity));
    }
}
