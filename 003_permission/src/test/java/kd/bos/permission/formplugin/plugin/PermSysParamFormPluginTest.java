/*
 * Drives the permission system parameter form and its sysauthority switch as two users. User 3150
 * is in an admin group of admin type 1; user 3151 has no group. Role F15R holds two grant rows:
 * one in app F15SYS, which belongs to the cloud numbered SYS, and one in app F15APP, which is in
 * no seeded cloud. run() sets the request user and prefixes the plugin and form id. apps() reports
 * which of F15R's apps still have grants. The old-admin flag row is written in @BeforeAll and
 * removed in @AfterAll, with CacheMrg.clearHasEnableOldAdmin called each time so the flag is not
 * read from an earlier cached value.
 */
package kd.bos.permission.formplugin.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.standin.FormRunner;
import kd.bos.standin.Store;

/** Switching off grants of the system service cloud, confirmed and saved, removes them; only a top admin may. */
class PermSysParamFormPluginTest {

    @BeforeAll
    static void data() {
        Store.runScript("MERGE INTO t_sec_user (fid, fnumber, fusername, ftruename) KEY (fid) VALUES (3150, 'f15admin', 'f15admin', 'F15 Admin');"
                + "MERGE INTO t_sec_user (fid, fnumber, fusername, ftruename) KEY (fid) VALUES (3151, 'f15clerk', 'f15clerk', 'F15 Clerk');"
                + "MERGE INTO t_perm_oldadminenable (fid, fenable) KEY (fid) VALUES (1, '0');"
                + "INSERT INTO t_perm_adminscheme (fid, fnumber, fname, fenable) VALUES (3150, 'f15', 'F15 scheme', '1');"
                + "INSERT INTO t_perm_admingroup (fid, fnumber, fname, flevel, fadminscheme, fadmintype) VALUES (3150, 'f15top', 'F15 top', 1, 3150, 1);"
                + "INSERT INTO t_perm_useradmingroup (fid, fuserid, fadmingroupid) VALUES (3150, 3150, 3150);"
                + "MERGE INTO t_meta_bizcloud (fid, fnumber, fname) KEY (fid) VALUES ('83bfebc800000bac', 'SYS', 'System service cloud');"
                + "INSERT INTO t_meta_bizapp (fid, fnumber, fname, fmasterid, fbizcloudid, ftype) VALUES ('F15SYS', 'f15sys', 'F15 system', 'F15SYS', '83bfebc800000bac', '0');"
                + "INSERT INTO t_perm_rolepermdetial (fentryid, fid, froleid, fbizappid, fentitytypeid, fpermitemid) VALUES"
                + " ('F15E1', 'F15R', 'F15R', 'F15SYS', 'bos_user', '47150e89000000ac'), ('F15E2', 'F15R', 'F15R', 'F15APP', 'bos_user', '47150e89000000ac');");
        // The cache is cleared after the flag row in t_perm_oldadminenable is merged, so the admin
        // check in the tests reads the flag from the table.
        CacheMrg.clearHasEnableOldAdmin();
    }

    private static String run(String user, String... actions) {
        RequestContext rc = new RequestContext();
        rc.setUserId(user);
        RequestContext.set(rc);
        // The array has two fixed slots, the plugin class and the form id, followed by the actions
        // in order.
        String[] args = new String[actions.length + 2];
        args[0] = PermSysParamFormPlugin.class.getName();
        args[1] = "formId=perm_sysparam";
        System.arraycopy(actions, 0, args, 2, actions.length);
        return FormRunner.run(args);
    }

    private static String apps() {
        // Ordering inside group_concat keeps the result deterministic when several apps remain.
        // After a switch-off only "F15APP" should be left.
        return Store.query("select group_concat(fbizappid order by fbizappid) from t_perm_rolepermdetial where froleid = ?", new Object[] {"F15R"},
                rs -> rs.next() ? rs.getString(1) : null);
    }

    @AfterAll
    static void oldAdminModelAsBefore() {
        // Deleting the flag row and clearing the cache again leaves later test classes with no
        // flag row, as they had before this class ran.
        Store.runScript("DELETE FROM t_perm_oldadminenable WHERE fid = 1;");
        CacheMrg.clearHasEnableOldAdmin();
    }

    @Test
    void aClerkCannotSwitchItOff() {
        // The clerk's change must not stick. The output shows sysauthority back at true, with the
        // message "You have no permission to operate this parameter", and no confirm dialog
        // appears.
        String out = run("3151", "set", "sysauthority:=false");
        assertTrue(out.contains("sysauthority = true") && out.contains("您无权操作该参数。") && !out.contains("confirm"), out);
    }

    @Test
    void switchingOffRemovesTheSystemCloudGrants() {
        // "yes" answers the confirm whose callback id is clear_normal_sys_authority, and "op
        // donothing" then runs the form operation. Grant F15E1, in the system-cloud app, is
        // deleted, and F15E2 in F15APP stays.
        String out = run("3150", "set", "sysauthority:=false", "yes", "op", "donothing");
        assertTrue(out.contains("sysauthority = false") && out.contains("id clear_normal_sys_authority"), out);
        assertEquals("F15APP", apps());
    }

    @Test
    void switchingOffAndOnAgainBeforeSavingKeepsTheGrants() {
        // A separate role F15Q is used so this count does not depend on whether the previous test
        // has already removed F15R's system-cloud grant; it holds whichever order the tests run
        // in.
        Store.runScript("INSERT INTO t_perm_rolepermdetial (fentryid, fid, froleid, fbizappid, fentitytypeid, fpermitemid) VALUES"
                + " ('F15E3', 'F15Q', 'F15Q', 'F15SYS', 'bos_user', '47150e89000000ac');");
        // Steps: the switch is set true, then false with the confirm answered yes, then true again
        // before the operation runs. The confirm is still shown, but the final value is true, so
        // F15Q's grant must survive and the count is 1.
        String out = run("3150", "set", "sysauthority:=true", "set", "sysauthority:=false", "yes", "set", "sysauthority:=true", "op", "donothing");
        assertTrue(out.contains("sysauthority = true") && out.contains("id clear_normal_sys_authority"), out);
        assertEquals(1, (int) Store.query("select count(*) from t_perm_rolepermdetial where froleid = 'F15Q'", null, rs -> rs.next() ? rs.getInt(1) : -1));
    }
}
