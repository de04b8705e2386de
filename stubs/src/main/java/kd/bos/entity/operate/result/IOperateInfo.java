// Stand-in for the platform's IOperateInfo, written from this project's calls; not the real thing.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();
}
