/*
 * Checks PswStrategyEditPlugin's save rules in one run as user 3154, an admin-group member with
 * the old admin model off. The first save has minimum length 4 and is cancelled. Locking is then
 * switched on before a count and a term exist, which raises the lock error. After the values are
 * corrected, a second save succeeds and the stored row is read back.
 */
package kd.bos.permission.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.standin.FormRunner;
import kd.bos.standin.Store;

/** A password strategy is saved only within its rules; account locking needs a count and a term first. */
class PswStrategyEditPluginTest {

    @BeforeAll
    static void data() {
        Store.runScript("MERGE INTO t_sec_user (fid, fnumber, fusername, ftruename) KEY (fid) VALUES (3154, 'f15psw', 'f15psw', 'F15 Password admin');"
                + "MERGE INTO t_perm_oldadminenable (fid, fenable) KEY (fid) VALUES (1, '0');"
                + "INSERT INTO t_perm_adminscheme (fid, fnumber, fname, fenable) VALUES (3154, 'f15p', 'F15 psw scheme', '1');"
                + "INSERT INTO t_perm_admingroup (fid, fnumber, fname, flevel, fadminscheme, fadmintype) VALUES (3154, 'f15p', 'F15 p', 1, 3154, 1);"
                + "INSERT INTO t_perm_useradmingroup (fid, fuserid, fadmingroupid) VALUES (3154, 3154, 3154);");
        // Clears the cached old-admin flag so the '0' merged above is the one read.
        CacheMrg.clearHasEnableOldAdmin();
        RequestContext rc = new RequestContext();
        rc.setUserId("3154");
        RequestContext.set(rc);
    }

    @AfterAll
    static void oldAdminModelAsBefore() {
        Store.runScript("DELETE FROM t_perm_oldadminenable WHERE fid = 1;");
        // Deletes the flag row and clears the cache so later classes do not see this state.
        CacheMrg.clearHasEnableOldAdmin();
    }

    @Test
    void savesAStrategyWithinItsRules() {
        // All actions run in order on one form; enable_lock=1 is set again after lockcount and
        // lockterm, so the lock check sees both values filled.
        String out = FormRunner.run(new String[] {PswStrategyEditPlugin.class.getName(), "formId=perm_pswstrategy", "set", "number=f15strict",
                "set", "name=F15 strict", "set", "minlength=4", "op", "save", "set", "enable_lock=1",
                "set", "minlength=8", "set", "lockcount=5", "set", "lockterm=30", "set", "enable_lock=1", "set", "hascaseletter=1", "op", "save"});
        // The length error must be followed directly by the cancelled save; 4 lies outside the
        // range named in the message.
        assertTrue(out.contains("error: 请输入6-20的密码最小长度。\n  operation save cancelled"), out);
        // The lock error comes from the first enable_lock, and the success comes from the final
        // save.
        assertTrue(out.contains("error: 启用账号锁定，密码输错次数和锁定时长不能为空。") && out.contains("operation save: success"), out);
        // Expected: minlength 8, lock on, count 5, term 30, fisletter 1 (never set in this run)
        // and case letters 1.
        assertEquals("8|1|5|30|1|1", Store.query("select fminlength || '|' || fenable_lock || '|' || flockcount || '|' || flockterm || '|'"
                + " || fisletter || '|' || fhascaseletter from t_perm_pswstrategy where fnumber = ?", new Object[] {"f15strict"},
                rs -> rs.next() ? rs.getString(1) : null));
    }
}
