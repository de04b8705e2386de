// Stand-in for the platform's OperationColItem, written from this project's calls; not the real thing.
package kd.bos.form.operatecol;

/** One operation of a list's operation column, on one row. */
public class OperationColItem {
    private final String operationKey;
    private boolean visible = true;

    public OperationColItem(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
