// Stand-in for the platform's BillShowParameter, written from this project's calls; not the real thing.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/** Opens a record's form, with the record's pk (none: a new record). */
public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    private BillOperationStatus billStatus;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }
}
