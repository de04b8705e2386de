// Stand-in for the platform's OperateErrorInfo, written from this project's calls; not the real thing.
package kd.bos.entity.operate.result;

public class OperateErrorInfo extends OperateInfo {
    public OperateErrorInfo(String message, int dataEntityIndex) {
        super(message, dataEntityIndex);
    }
}
