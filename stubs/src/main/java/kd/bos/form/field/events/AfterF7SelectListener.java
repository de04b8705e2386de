// Stand-in for the platform's AfterF7SelectListener, written from this project's calls; not the real thing.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent evt);
}
