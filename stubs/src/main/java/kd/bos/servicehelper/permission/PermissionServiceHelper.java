// Stand-in for the platform's PermissionServiceHelper, written from this project's calls; not the real thing.
package kd.bos.servicehelper.permission;

import java.util.List;
import java.util.stream.Collectors;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

/**
 * Permissions read from the records of perm_grant (user, app, entity, permitem, org): a grant with
 * org 0 covers all orgs. No grant, no permission.
 */
public final class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    /** The orgs on which the user holds the permission item of that app's entity (the view type and sub-org flag are not needed here). */
    public static HasPermOrgResult getAllPermOrgs(long userId, String viewType, String appId, String entityNum,
            String permItemId, boolean includeSub) {
        List<Long> orgs = Store.get().query("perm_grant", new QFilter("user", "=", userId), new QFilter("app", "=", appId),
                new QFilter("entity", "=", entityNum), new QFilter("permitem", "=", permItemId)).stream()
                .map(grant -> grant.getLong("org")).distinct().collect(Collectors.toList());
        boolean all = orgs.contains(0L);
        return new HasPermOrgResult(all, all ? List.of() : orgs);
    }

    /** Whether the user holds the permission item on the entity of the app (in any org). */
    public static boolean checkPermission(long userId, String appId, String entity, String permItem) {
        return !Store.get().query("perm_grant", new QFilter("user", "=", userId), new QFilter("app", "=", appId),
                new QFilter("entity", "=", entity), new QFilter("permitem", "=", permItem)).isEmpty();
    }
}
