// Stand-in for the platform's Log, written from this project's calls; not the real thing.
package kd.bos.logging;

/** A logger: info is dropped, errors go to standard error. */
public interface Log {
    default void info(String message, Object... args) {
    }

    default void error(String message, Throwable error) {
        System.err.println(message + ": " + error);
    }
}
