// Stand-in for the talent module's BillStatusEnum, written from this project's calls; not the real thing.
package kd.tdc.tdcs.enums.common;

import java.util.Arrays;

/** Bill statuses A to G and their texts. */
public enum BillStatusEnum {
    SAVE("A", "暂存"),
    SUBMIT("B", "已提交"),
    AUDITED("C", "审核通过"),
    AUDITING("D", "审核中"),
    AUDIT_FAILED("E", "审核不通过"),
    DISCARDED("F", "已终止"),
    RESUBMIT("G", "待重新提交");

    private final String status;
    private final String desc;

    BillStatusEnum(String status, String desc) {
        this.status = status;
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

    public static BillStatusEnum getEnumByStatus(String status) {
        return Arrays.stream(values()).filter(e -> e.status.equals(status)).findFirst().orElse(null);
    }
}
