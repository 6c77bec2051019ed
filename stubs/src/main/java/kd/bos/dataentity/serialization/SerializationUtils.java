// Stand-in for the host platform's SerializationUtils: JSON by fastjson (DynamicObjects, also inside maps
// and lists, are written as their values). A number keeps its Java type from toJsonString to fromJsonString:
// a Long is written with fastjson's "L" mark (7L) and read back as a Long, an Integer is written and read plainly.
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;

public final class SerializationUtils {
    private static final SerializeConfig CONFIG = new SerializeConfig();

    static {
        kd.bos.standin.Values.jsonReady();
        CONFIG.getProvider().register(Long.class, (com.alibaba.fastjson2.writer.ObjectWriter<Long>) (w, v, name, type, features) -> {
            if (v == null) {
                w.writeNull();
            } else {
                w.writeRaw(v + "L");
            }
        });
    }

    private SerializationUtils() {}

    public static String toJsonString(Object o) {
        return JSON.toJSONString(kd.bos.standin.Values.plain(o), CONFIG, SerializerFeature.DisableCircularReferenceDetect);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return json == null ? null : JSON.parseObject(json, type);
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
        return json == null ? null : JSON.parseArray(json, type);
    }
}
