// Stand-in for the platform's KDBizException, written from this project's calls; not the real thing.
package kd.bos.exception;

/** A business error shown to the user. */
public class KDBizException extends RuntimeException {
    public KDBizException(String message) {
        super(message);
    }
}
