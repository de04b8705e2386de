// Stand-in for the platform's PermissionServiceHelper, written from this project's calls; not the real thing.
package kd.bos.servicehelper.permission;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Permissions read from the grants (perm_grant: user, app, entity, permitem, org; org 0 = all orgs). */
public final class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entity,
            String permItemId, boolean includeSub) {
        DynamicObject[] grants = BusinessDataServiceHelper.load("perm_grant", "org", new QFilter[]{
            new QFilter("user", "=", userId), new QFilter("app", "=", appId), new QFilter("entity", "=", entity),
            new QFilter("permitem", "=", permItemId)});
        List<Long> orgs = Arrays.stream(grants).map(grant -> grant.getLong("org")).distinct().collect(Collectors.toList());
        return new HasPermOrgResult(orgs.contains(0L), orgs);
    }

    /** Whether the user holds the permission item on the entity of the app (in any org). */
    public static boolean checkPermission(long userId, String appId, String entity, String permItem) {
        return !host.Store.get().query("perm_grant", new QFilter("user", "=", userId), new QFilter("app", "=", appId),
                new QFilter("entity", "=", entity), new QFilter("permitem", "=", permItem)).isEmpty();
    }
}
