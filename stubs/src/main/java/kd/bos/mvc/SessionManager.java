// Stand-in for the platform's SessionManager, written from this project's calls; not the real thing.
package kd.bos.mvc;

import host.Session;
import kd.bos.form.IFormView;

/** The open views of the current session, by page id. */
public class SessionManager {
    private static final SessionManager MANAGER = new SessionManager();

    public static SessionManager getCurrent() {
        return MANAGER;
    }

    public boolean existView(String pageId) {
        return Session.get().view(pageId) != null;
    }

    public IFormView getView(String pageId) {
        return Session.get().view(pageId);
    }
}
