// Stand-in for the platform's BeforeShowBillFormEvent, written from this project's calls; not the real thing.
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;

/** A list row is about to open its bill form. */
public class BeforeShowBillFormEvent extends EventObject {
    private final Parameter parameter;

    public BeforeShowBillFormEvent(Object source, BillShowParameter showParameter) {
        super(source);
        this.parameter = new Parameter(showParameter);
    }

    public Parameter getParameter() {
        return parameter;
    }

    public static class Parameter {
        private final BillShowParameter showParameter;

        Parameter(BillShowParameter showParameter) {
            this.showParameter = showParameter;
        }

        public BillShowParameter getShowParameter() {
            return showParameter;
        }
    }
}
