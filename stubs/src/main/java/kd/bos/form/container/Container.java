// Stand-in for the platform's Container, written from this project's calls; not the real thing.
package kd.bos.form.container;

import java.util.List;
import java.util.Map;

import host.Containers;
import host.FormView;
import kd.bos.form.control.Control;

/** A panel of the form whose child controls can be replaced at run time. */
public class Container extends Control {
    public void addControls(List<Map<String, Object>> controls) {
        Containers.add((FormView) view, key, controls);
    }

    public void deleteControls() {
        Containers.clear((FormView) view, key);
    }
}
