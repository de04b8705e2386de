// Stand-in for the talent module's StatusLabelService, written from this project's calls; not the real thing.
package kd.tdc.tdcs.bussiness.application.formservice.comm;

import host.FormView;
import kd.bos.form.IFormView;

/** Draws a bill's status tag into a container of the form, in place of the one drawn before. */
public final class StatusLabelService {
    private StatusLabelService() {
    }

    public static void showLabel(IFormView view, String containerKey, String style, String text) {
        ((FormView) view).record("text", containerKey + " = " + text + " (" + style + ")");
    }
}
