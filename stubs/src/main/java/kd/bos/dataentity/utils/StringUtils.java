// Stand-in for the platform's StringUtils, written from this project's calls; not the real thing.
package kd.bos.dataentity.utils;

import java.util.Objects;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
