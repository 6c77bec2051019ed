/*
 * One test checks that ClearAllPermCachePlugin refuses to open for a user missing from
 * t_perm_superuser, and that for a listed super user its button empties a permission cache entry
 * put in place just before.
 */
package kd.bos.permission.formplugin.plugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.standin.FormRunner;
import kd.bos.standin.Store;

/** A super user's click clears the permission caches; the screen does not open for other users. */
class ClearAllPermCachePluginTest {

    @Test
    void clearsTheCachesForASuperUserOnly() {
        Store.runScript("MERGE INTO t_sec_user (fid, fnumber, fusername, ftruename) KEY (fid) VALUES (3165, 'f16super', 'f16super', 'F16 Super');"
                + "MERGE INTO t_sec_user (fid, fnumber, fusername, ftruename) KEY (fid) VALUES (3166, 'f16clerk', 'f16clerk', 'F16 Clerk');"
                + "INSERT INTO t_perm_superuser (fid, fuserid) VALUES (3165, 3165);");
        // A fresh context is made, then user 3166 is set on it. That user is seeded but has no
        // t_perm_superuser row, so the open must be cancelled.
        RequestContext.set(new RequestContext());
        RequestContext.get().setUserId("3166");
        String out = FormRunner.run(new String[] {ClearAllPermCachePlugin.class.getName(), "formId=perm_clearallcache"});
        assertTrue(out.contains("open cancelled"), out);

        RequestContext.get().setUserId("3165");
        // A value is put under the operation-rule cache type and key "f16" so that the clearing
        // has something observable to remove.
        CacheMrg.putCache(CacheMrg.getType4OperationRule(), "f16", "cached");
        out = FormRunner.run(new String[] {ClearAllPermCachePlugin.class.getName(), "formId=perm_clearallcache", "click", "buttonap"});
        assertTrue(out.contains("success: 权限缓存已清理！"), out);
        // After the click the entry is gone, so the clear covers the operation-rule cache type.
        assertTrue(CacheMrg.getCache(CacheMrg.getType4OperationRule(), "f16") == null);
    }
}
