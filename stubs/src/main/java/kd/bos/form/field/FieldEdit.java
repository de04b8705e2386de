// Stand-in for the platform's FieldEdit, written from this project's calls; not the real thing.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private boolean mustInput;

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
        record("data", key + " mustinput " + mustInput);
    }

    public boolean isMustInput() {
        return mustInput;
    }
}
