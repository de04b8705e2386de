// Stand-in for the platform's IFormPlugin, written from this project's calls; not the real thing.
package kd.bos.form;

/** What the host calls on every plugin of a form. */
public interface IFormPlugin {
    void setView(IFormView view);
}
