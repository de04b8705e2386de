// Stand-in for the platform's RequestContext, written from this project's calls; not the real thing.
package kd.bos.context;

import host.Store;

/** The current request: the user the shell acts as, and the current org. */
public class RequestContext {
    private static final RequestContext CONTEXT = new RequestContext();

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return Store.get().getUser();
    }

    public long getOrgId() {
        return Store.get().getOrg();
    }
}
