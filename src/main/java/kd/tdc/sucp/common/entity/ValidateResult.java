/*
 * Immutable outcome of a check: whether it passed and, if it did not, the message to show; both
 * values are fixed at construction.
 */
package kd.tdc.sucp.common.entity;

/**
 * 校验结果：是否通过，未通过时的提示
 */
public class ValidateResult {
    private final boolean result;
    private final String errorMsg;

    public ValidateResult(boolean result, String errorMsg) {
        this.result = result;
        this.errorMsg = errorMsg;
    }

    public boolean getResult() {
        return result;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
