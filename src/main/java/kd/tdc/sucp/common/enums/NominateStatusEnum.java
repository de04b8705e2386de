/*
 * Maps candidate nomination states to their stored status codes: 10 for to be nominated, 20 for
 * nominated.
 */
package kd.tdc.sucp.common.enums;

/**
 * 继任候选人提名状态（sucp_candidate.nominatestatus）
 */
public enum NominateStatusEnum {
    BE_NOMINATE("10"),
    NOMINATED("20");

    private final String status;

    NominateStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
