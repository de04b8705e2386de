/*
 * Converts untyped values to long, int, String or a JSON-parsed object; for the number
 * conversions, null and blank text count as zero.
 */
package kd.tdc.sucp.common.util;

import com.alibaba.fastjson.JSON;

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
            // Fractional numbers are truncated, so 3.9 becomes 3.
            return ((Number) value).longValue();
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return 0L;
        }
        // The trimmed text has to be a whole decimal number within long range; text such as 3.5 or
        // abc throws NumberFormatException.
        return Long.parseLong(value.toString().trim());
    }

    /**
     * 数字或数字文本转 int；null 或空文本为 0
     */
    public static int getIntValOfObject(Object value) {
        // The narrowing cast keeps the low 32 bits, so a long outside int range wraps around:
        // 4294967297 becomes 1.
        return (int) getLongValOfObject(value);
    }

    /**
     * 对象的文本；null 为 null
     */
    public static String getStringValOfObject(Object value) {
        return value == null ? null : value.toString();
    }

    /**
     * JSON 文本转为给定类型的对象
     */
    public static Object getObjectFromJSONStr(String json, Class<?> clazz) {
        return JSON.parseObject(json, clazz);
    }
}
