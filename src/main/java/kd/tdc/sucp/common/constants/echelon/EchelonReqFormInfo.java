package kd.tdc.sucp.common.constants.echelon;

/**
 * 梯队页面常量
 */
public interface EchelonReqFormInfo {
}
