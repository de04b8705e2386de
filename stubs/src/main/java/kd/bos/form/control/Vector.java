// Stand-in for the platform's Vector, written from this project's calls; not the real thing.
package kd.bos.form.control;

/** An icon on the form; clicks reach its click listeners. */
public class Vector extends Control {
}
