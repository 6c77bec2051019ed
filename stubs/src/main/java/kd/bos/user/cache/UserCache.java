// Stand-in for the host platform's kd.bos.user.cache.UserCache: an in-memory cache of each user's main org id.
package kd.bos.user.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserCache {

    private static final Map<String, String> MAIN_ORG = new ConcurrentHashMap<>();

    public static String getUserMainOrgId(String userId) {
        return MAIN_ORG.get(userId);
    }

    public static void updateUserMainOrgIdCache(String userId, String orgId) {
        MAIN_ORG.put(userId, orgId);
    }
}
