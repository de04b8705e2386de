// Stand-in for the talent module's PermissionApplicationService, written from this project's calls; not the real thing.
package kd.tdc.tdcs.bussiness.application.service;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** The current user's data rules. */
public final class PermissionApplicationService {
    private PermissionApplicationService() {
    }

    /**
     * The data rule of the current user on an entity of an app: its records of the orgs the user holds the
     * permission item on for that entity (a filter every record passes when that is all orgs).
     */
    public static QFilter getDataRule(String appId, String entity, String permItemId) {
        HasPermOrgResult orgs = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "34",
                appId, entity, permItemId, true);
        return orgs.hasAllOrgPerm() ? new QFilter("id", "!=", 0L) : new QFilter("org", "in", orgs.getHasPermOrgs());
    }
}
