/*
 * Maps echelon bill types to their stored type codes 1, 2 and 3, compared through getNumber.
 */
package kd.tdc.sucp.common.enums;

/**
 * 梯队单据类型（sucp_echelonbill.type）：提名、调整准备度、移出
 */
public enum BillTypeEnum {
    NOMINATE("1"),
    ADJUST("2"),
    REMOVE("3");

    private final String number;

    BillTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
