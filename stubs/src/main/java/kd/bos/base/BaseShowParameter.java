// Stand-in for the platform's BaseShowParameter, written from this project's calls; not the real thing.
package kd.bos.base;

import kd.bos.form.FormShowParameter;

/** Opens a record's form, with the record's pk (none: a new record). */
public class BaseShowParameter extends FormShowParameter {
    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }
}
