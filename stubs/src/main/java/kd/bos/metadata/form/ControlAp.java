// Stand-in for the platform's ControlAp metadata, written from this project's calls; not the real thing.
package kd.bos.metadata.form;

import java.util.Map;

/** The layout of one control built at run time. */
public abstract class ControlAp {
    /** The client description of the control. */
    public abstract Map<String, Object> createControl();
}
