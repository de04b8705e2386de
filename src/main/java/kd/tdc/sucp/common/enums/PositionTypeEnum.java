/*
 * Maps succession types to the fixed ids of preset successor-type records: position 1, job 2,
 * proposed new position 3.
 */
package kd.tdc.sucp.common.enums;

/**
 * 继任类型：岗位、职位、拟增设岗位；id 即继任类型基础资料（sucp_successortype）的主键
 */
public enum PositionTypeEnum {
    POSITION(1L),
    JOB(2L),
    ADD_POSITION(3L);

    private final long id;

    PositionTypeEnum(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
