// Stand-in for the host platform's SerializationUtils: JSON by fastjson (DynamicObjects, also inside maps
// and lists, are written as their values).
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public final class SerializationUtils {
    static {
        kd.bos.standin.Values.jsonReady();
    }

    private SerializationUtils() {}

    public static String toJsonString(Object o) {
        return JSON.toJSONString(kd.bos.standin.Values.plain(o), SerializerFeature.DisableCircularReferenceDetect);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return json == null ? null : JSON.parseObject(json, type);
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
        return json == null ? null : JSON.parseArray(json, type);
    }
}
