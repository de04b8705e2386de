// Stand-in for the platform's BeforeF7SelectListener, written from this project's calls; not the real thing.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
