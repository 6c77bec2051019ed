// Stand-in for the host platform's kd.bos.login.utils.LocalCacheUtils: the sign-in engine's local in-memory cache.
package kd.bos.login.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalCacheUtils {

    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

    public static void remove(String key) {
        CACHE.remove(key);
    }
}
