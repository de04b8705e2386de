// Stand-in for the platform's PermissionServiceHelper, written from this project's calls; not the real thing.
package kd.bos.servicehelper.permission;

import host.Store;
import kd.bos.orm.query.QFilter;

/** Permissions are the records of perm_grant (user, app, entity, permitem, org). */
public final class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    /** Whether the user holds the permission item on the entity of the app (in any org). */
    public static boolean checkPermission(long userId, String appId, String entity, String permItem) {
        return !Store.get().query("perm_grant", new QFilter("user", "=", userId), new QFilter("app", "=", appId),
                new QFilter("entity", "=", entity), new QFilter("permitem", "=", permItem)).isEmpty();
    }
}
