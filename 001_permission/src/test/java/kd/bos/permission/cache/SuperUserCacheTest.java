/*
 * Checks SuperUserCache against t_perm_superuser, with users 100 and 101 seeded once and the
 * request context running as user 100. One test checks a listed and an unlisted user; the other
 * shows that a cached answer outlives its row until removeCache drops it. The two tests use
 * different user ids, so they can run in either order.
 */
package kd.bos.permission.cache;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.standin.Store;

class SuperUserCacheTest {

    @BeforeAll
    static void data() {
        Store.runScript("INSERT INTO t_perm_superuser (fid, fuserid) VALUES (1001, 100); "
                + "INSERT INTO t_perm_superuser (fid, fuserid) VALUES (1002, 101);");
        RequestContext rc = new RequestContext();
        rc.setUserId("100");
        RequestContext.set(rc);
    }

    @Test
    void superUserIsAnsweredFromTheTable() {
        assertTrue(SuperUserCache.isSuperUser(100L));
        assertFalse(SuperUserCache.isSuperUser(200L));
    }

    @Test
    void cachedAnswerStandsUntilRemoved() {
        assertTrue(SuperUserCache.isSuperUser(101L));
        // Deleting the row alone must not change the cached answer.
        Store.runScript("DELETE FROM t_perm_superuser WHERE fuserid = 101");
        assertTrue(SuperUserCache.isSuperUser(101L), "a hit answers without the table");
        SuperUserCache.removeCache("101");
        assertFalse(SuperUserCache.isSuperUser(101L), "a miss reads the table again");
    }
}
