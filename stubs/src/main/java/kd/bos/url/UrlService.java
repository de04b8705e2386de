// Stand-in for the platform's UrlService, written from this project's calls; not the real thing.
package kd.bos.url;

/** The address the stand-in client reaches the server at (system property "domain.contextUrl"). */
public final class UrlService {
    private static final String DOMAIN_CONTEXT_URL = System.getProperty("domain.contextUrl", "http://localhost:8080");

    private UrlService() {
    }

    public static String getDomainContextUrl() {
        return DOMAIN_CONTEXT_URL;
    }
}
