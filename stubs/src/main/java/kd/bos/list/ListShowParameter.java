// Stand-in for the platform's ListShowParameter, written from this project's calls; not the real thing.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/** Opens the list of a bill form. */
public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean multiSelect = true;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    /** A list checks the rights of its bill form's app. */
    @Override
    public String getCheckRightAppId() {
        return billFormId != null ? billFormId.substring(0, billFormId.indexOf('_')) : super.getCheckRightAppId();
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
