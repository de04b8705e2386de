// Stand-in for the platform's UrlService, written from this project's calls; not the real thing.
package kd.bos.url;

/** Addresses of the running server. */
public final class UrlService {
    private UrlService() {
    }

    /** The server's address with its context path (system property "domain.contextUrl", else the local one). */
    public static String getDomainContextUrl() {
        return System.getProperty("domain.contextUrl", "http://localhost:8080/ierp");
    }
}
