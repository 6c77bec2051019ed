// Stand-in for the host platform's kd.bos.login.CacheLoginData: the sign-in engine's cached data (e.g. password
// strategies) as in-memory maps by type; callers drop stale entries.
package kd.bos.login;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheLoginData {

    private static final Map<String, Map<String, Object>> CACHE = new ConcurrentHashMap<>();

    public static void remove(String type, String key) {
        Map<String, Object> map = CACHE.get(type);
        if (map != null) {
            map.remove(key);
        }
    }
}
