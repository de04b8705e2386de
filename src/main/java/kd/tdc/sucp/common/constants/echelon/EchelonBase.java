package kd.tdc.sucp.common.constants.echelon;

/**
 * 梯队常量：移出类型（基础资料 sucp_removetype 的主键，预置数据）
 */
public interface EchelonBase {
    /**
     * 移出类型：调动
     */
    Long TRANSFER_ID = 1L;
    /**
     * 移出类型：淘汰
     */
    Long ELIMINATE_ID = 2L;
}
