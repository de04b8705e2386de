// Stand-in for the HR base's HRImageUrlUtil, written from this project's calls; not the real thing.
package kd.hr.hbp.common.util;

import kd.bos.url.UrlService;

/** Image addresses. */
public final class HRImageUrlUtil {
    private HRImageUrlUtil() {
    }

    /** A stored image path as a full URL; an empty path stays empty, a full URL stays as it is. */
    public static String getImageFullUrl(String path) {
        if (path == null || path.isEmpty() || path.startsWith("http")) {
            return path == null ? "" : path;
        }
        return UrlService.getDomainContextUrl() + (path.startsWith("/") ? "" : "/") + path;
    }
}
