/*
 * Maps where a successor was added from, the talent pool or an echelon, to the stored codes 10 and
 * 20.
 */
package kd.tdc.sucp.common.enums;

/**
 * 添加继任者的入口来源（sucp_addechelon.sourcetype）：人才池、继任梯队
 */
public enum SourceTypeEnum {
    TALENT_POOL("10"),
    ECHELON("20");

    private final String value;

    SourceTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
