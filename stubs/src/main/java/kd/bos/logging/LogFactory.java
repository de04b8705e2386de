// Stand-in for the platform's LogFactory, written from this project's calls; not the real thing.
package kd.bos.logging;

public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new Log() {
        };
    }
}
