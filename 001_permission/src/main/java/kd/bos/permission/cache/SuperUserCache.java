/*
 * Answers whether a user is a super administrator by reading a per-user cache entry that holds "1"
 * or "0", and fills that entry from T_PERM_SUPERUSER on a miss. A miss goes through loadCache,
 * which takes a per-user distributed lock and reads the cache again before querying, so concurrent
 * misses for one user run the query once. putCache and removeCache let callers set the entry to
 * "1" or clear it so the next check reloads it.
 */
package kd.bos.permission.cache;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 超级管理员信息
 *
 */
public class SuperUserCache {

    private static Log logger = LogFactory.getLog(SuperUserCache.class);

    private static final String SUPER_USER_KEY = "SuperUserInfo";

    /**
     * 判断是否为超级管理员
     *
     * @param userId 用户ID
     * @return 是否为超级管理员
     */
    public static boolean isSuperUser(long userId) {
        try {
            String  type = CacheMrg.getType4SuperUser();
            // The key is the prefix plus the decimal ID; for example, user 1001 gives
            // "SuperUserInfo1001".
            String key = SUPER_USER_KEY + userId;
            String superUserCache = CacheMrg.getCache(type, key);
            String result = "0";
            // 获取不到缓存,缓存数据
            if (StringUtils.isEmpty(superUserCache)) {
                result = loadCache(type, key, userId);
            } else {
                result = superUserCache;
            }
            // Any value other than "1", including a cached "0", yields false; errors from loading
            // are caught below and also yield false.
            return StringUtils.isNotEmpty(result) && Objects.equals("1", result);
        } catch (Exception e) {
            logger.error("[SuperUserCache]获取用户超级管理员信息异常,userId:{}" , userId, e);
        }
        return false;
    }

    private static String loadCache(String type, String key, long userId){
        DLock dl = null;
        String result = "0";
        try {
            // 缓存过期刷新缓存时加锁
            dl = DLock.create("loadSuperUserInfo" + userId);
            dl.lock();
            // User 0 is cached as "0" without querying the database.
            if (Objects.equals(userId, 0L)) {
                CacheMrg.putCache(type, key, result);
                return result;
            }
            // 进锁后再次判断
            result = CacheMrg.getCache(type, key);
            if (StringUtils.isNotEmpty(result)) {
                return result;
            }
            String sql = "SELECT fuserid FROM T_PERM_SUPERUSER WHERE fuserid=? ";
            result = (String)DB.query(DBRoute.permission, sql, new Object[]{userId}, new ResultSetHandler<String>() {
                @Override
                public String handle(ResultSet rs) throws SQLException {
                    // Only whether a row exists matters: one or more rows yield "1", none yields
                    // "0".
                    if (rs.next()) {
                        return "1";
                    }
                    return "0";
                }
            });
        } catch (Exception e) {
            logger.error("[SuperUserCache]初始化超级管理员信息异常,userId:{}" , userId, e);
            // The exception is rethrown after logging and nothing is cached; isSuperUser catches
            // it and returns false.
            throw e;
        } finally {
            if (dl != null) {
                dl.unlock();
            }
        }
        // This write happens after the lock is released. A "0" result is cached too, so a user who
        // is not a super user is not queried again while the entry remains.
        CacheMrg.putCache(type, key, result);
        return result;
    }

    /**
     * 新增 超级管理员
     * @param userId 用户ID
     */
    public static void putCache(String userId) {
        String  type = CacheMrg.getType4SuperUser();
        String key = SUPER_USER_KEY + userId;
        CacheMrg.putCache(type, key, "1");
    }

    /**
     * 删除 超级管理员
     * @param userId 用户ID
     */
    public static void removeCache(String userId) {
        String  type = CacheMrg.getType4SuperUser();
        String key = SUPER_USER_KEY + userId;
        // Clearing the entry, rather than writing "0", makes the next isSuperUser call query the
        // table again.
        CacheMrg.clearCache(type, key);
    }
}
