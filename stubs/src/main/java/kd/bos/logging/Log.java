// Stand-in for the platform's Log, written from this project's calls; not the real thing.
package kd.bos.logging;

/** A logger; the stand-in writes what it is told to standard error. */
public interface Log {
    default void info(String message, Object... args) {
        System.err.println(message + (args.length == 0 ? "" : " " + java.util.Arrays.deepToString(args)));
    }

    default void error(String message, Throwable e) {
        System.err.println("[log] " + message + ": " + e);
    }
}
