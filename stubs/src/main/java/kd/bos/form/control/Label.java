// Stand-in for the platform's Label, written from this project's calls; not the real thing.
package kd.bos.form.control;

/** A text on the form; clicks reach its click listeners. */
public class Label extends Control {
    public void setText(String text) {
        record("text", key + " = " + text);
    }
}
