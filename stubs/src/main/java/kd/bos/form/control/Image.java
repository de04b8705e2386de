// Stand-in for the platform's Image, written from this project's calls; not the real thing.
package kd.bos.form.control;

/** A picture on the form; clicks reach its click listeners. */
public class Image extends Control {
    public void setUrl(String url) {
        record("text", key + " = " + url);
    }
}
