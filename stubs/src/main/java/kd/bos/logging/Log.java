// Stand-in for the platform's Log, written from this project's calls; not the real thing.
package kd.bos.logging;

/** A logger; the files joined so far only hold one. */
public interface Log {
}
