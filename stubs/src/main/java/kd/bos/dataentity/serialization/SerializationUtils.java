// Stand-in for the platform's SerializationUtils, written from this project's calls; not the real thing.
package kd.bos.dataentity.serialization;

/** Java serialization carried as Base64 text (page cache values, custom parameters). */
public final class SerializationUtils {
    private SerializationUtils() {
    }

    public static String serializeToBase64(Object value) {
        return kd.bos.portal.util.SerializationUtils.serializeToBase64(value);
    }

    public static Object deSerializeFromBase64(String text) {
        return kd.bos.portal.util.SerializationUtils.deSerializeFromBase64(text);
    }
}
