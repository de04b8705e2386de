package kd.tdc.sucp.common.util;

/**
 * 对象取值工具
 */
public final class SucpObjectUtils {

    private SucpObjectUtils() {
    }

    /**
     * 数字或数字文本转 long；null 或空文本为 0
     */
    public static long getLongValOfObject(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return 0L;
        }
        return Long.parseLong(value.toString().trim());
    }
}
