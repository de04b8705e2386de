// Stand-in for the platform's OperateInfo, written from this project's calls; not the real thing.
package kd.bos.entity.operate.result;

public class OperateInfo implements IOperateInfo {
    private final String message;
    private final int dataEntityIndex;

    public OperateInfo(String message, int dataEntityIndex) {
        this.message = message;
        this.dataEntityIndex = dataEntityIndex;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }
}
