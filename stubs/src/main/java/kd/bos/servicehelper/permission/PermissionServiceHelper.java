// Stand-in for the platform's PermissionServiceHelper, written from this project's calls; not the real thing.
package kd.bos.servicehelper.permission;

import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

/**
 * Permissions are read from the records of perm_grant (user, app, entity, permitem, org): a grant
 * with org 0 covers all orgs. No grant, no permission.
 */
public final class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entity,
                                                  String permItemId, boolean includeSub) {
        List<DynamicObject> grants = Store.get().query("perm_grant", new QFilter("user", "=", userId),
                new QFilter("app", "=", appId), new QFilter("entity", "=", entity), new QFilter("permitem", "=", permItemId));
        boolean all = grants.stream().anyMatch(g -> g.getLong("org") == 0L);
        return new HasPermOrgResult(all, grants.stream().map(g -> g.getLong("org")).filter(id -> id != 0L).distinct().toList());
    }
}
