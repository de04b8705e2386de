// Stand-in for the platform's dataentity SerializationUtils, written from this project's calls; not the real thing.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

/** JSON text to objects, and Java serialization carried as Base64 text. */
public final class SerializationUtils {
    private SerializationUtils() {
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    public static String serializeToBase64(Object value) {
        return kd.bos.portal.util.SerializationUtils.serializeToBase64(value);
    }

    public static Object deSerializeFromBase64(String text) {
        return kd.bos.portal.util.SerializationUtils.deSerializeFromBase64(text);
    }
}
