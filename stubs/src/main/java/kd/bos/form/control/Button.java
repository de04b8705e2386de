// Stand-in for the platform's Button, written from this project's calls; not the real thing.
package kd.bos.form.control;

/** A button on the form; clicks reach its click listeners. */
public class Button extends Control {
}
