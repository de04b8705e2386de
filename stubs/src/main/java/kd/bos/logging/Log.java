// Stand-in for the platform's Log, written from this project's calls; not the real thing.
package kd.bos.logging;

/** A logger: errors go to standard error. */
public interface Log {
    default void error(String message, Throwable e) {
        System.err.println("[log] " + message + ": " + e);
    }
}
