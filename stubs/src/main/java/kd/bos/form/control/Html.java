// Stand-in for the platform's Html, written from this project's calls; not the real thing.
package kd.bos.form.control;

/** A block of markup on the form. */
public class Html extends Control {
    public void setConent(String content) {
        record("text", key + " = " + content);
    }
}
