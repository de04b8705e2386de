// Stand-in for the platform's ResManager, written from this project's calls; not the real thing.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

/** Texts come as written in the code; {0}.. are filled from the arguments. */
public final class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : MessageFormat.format(text.replace("'", "''"), args);
    }
}
