// Stand-in for the HR base's HRImageUrlUtil, written from this project's calls; not the real thing.
package kd.hr.hbp.common.util;

import kd.bos.url.UrlService;

public final class HRImageUrlUtil {
    private HRImageUrlUtil() {
    }

    /** A stored image path as a full URL on the server; a full URL stays, an empty path gives "". */
    public static String getImageFullUrl(String path) {
        if (HRStringUtils.isEmpty(path) || path.startsWith("http")) {
            return path == null ? "" : path;
        }
        return UrlService.getDomainContextUrl() + (path.startsWith("/") ? "" : "/") + path;
    }
}
