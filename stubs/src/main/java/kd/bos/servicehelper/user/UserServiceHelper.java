// Stand-in for the platform's UserServiceHelper, written from this project's calls; not the real thing.
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.Map;

/** Users have no theme of their own in the stand-in: every user gets the default theme. */
public final class UserServiceHelper {
    private UserServiceHelper() {
    }

    public static Map<String, Object> getUserThemeNumAndVerNew(long userId) {
        Map<String, Object> theme = new HashMap<>();
        theme.put("themeNum", "default");
        theme.put("color", "#276FF5");
        return theme;
    }
}
