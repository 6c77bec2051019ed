/*
 * Turns the old admin model off, makes user 3115 an admin through an admin group, and adds one
 * field scheme 3117. It then opens the list as a non-admin and as the admin. The old-admin flag is
 * cached, so the cache is cleared after each change to the flag row, and the row is removed again
 * after the class.
 */
package kd.bos.permission.formplugin.plugin.field;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.standin.FormRunner;
import kd.bos.standin.Store;

/** The field permission scheme list opens for administrators only and lists the schemes. */
class FieldPermSchemeTreeListPluginTest {

    @BeforeAll
    static void data() {
        // Row 1 of t_perm_oldadminenable with '0' turns the old admin model off. Only user 3115 is
        // linked to admin group 3000003115; user 3116 has no group.
        Store.runScript("MERGE INTO t_sec_user (fid, fnumber, fusername, ftruename) KEY (fid) VALUES (3115, 'f11list', 'f11list', 'F11 Lister');"
                + "MERGE INTO t_sec_user (fid, fnumber, fusername, ftruename) KEY (fid) VALUES (3116, 'f11clerk', 'f11clerk', 'F11 Clerk');"
                + "MERGE INTO t_perm_oldadminenable (fid, fenable) KEY (fid) VALUES (1, '0');"
                + "INSERT INTO t_perm_adminscheme (fid, fnumber, fname, fenable) VALUES (3115, 'f11s', 'F11 scheme', '1');"
                + "INSERT INTO t_perm_admingroup (fid, fnumber, fname, flevel, fadminscheme, fadmintype) VALUES (3000003115, 'f11g', 'F11 g', 1, 3115, 1);"
                + "INSERT INTO t_perm_useradmingroup (fid, fuserid, fadmingroupid) VALUES (3115, 3115, 3000003115);"
                + "INSERT INTO t_perm_fieldscheme (fid, fnumber, fname, fentnum, ffieldfrom) VALUES (3117, 'f11fs1', 'F11 hide phone', 'bos_user', '2');");
        // Without clearing, a cached flag from an earlier test would be used instead of the row
        // just written.
        CacheMrg.clearHasEnableOldAdmin();
        // A fresh context is set here; each run below sets its user on it.
        RequestContext.set(new RequestContext());
    }

    @AfterAll
    static void oldAdminModelAsBefore() {
        // Deleting the row and clearing the cache again keeps this class's flag out of later
        // tests.
        Store.runScript("DELETE FROM t_perm_oldadminenable WHERE fid = 1;");
        CacheMrg.clearHasEnableOldAdmin();
    }

    @Test
    void listsTheSchemesToAdministrators() {
        // The non-admin goes first and must be refused on open.
        RequestContext.get().setUserId("3116");
        String out = FormRunner.run(new String[] {FieldPermSchemeTreeListPlugin.class.getName(), "formId=perm_fieldscheme"});
        assertTrue(out.contains("open cancelled: 当前用户不是管理员，不能使用管理员功能。"), out);
        RequestContext.get().setUserId("3115");
        out = FormRunner.run(new String[] {FieldPermSchemeTreeListPlugin.class.getName(), "formId=perm_fieldscheme"});
        // For the admin the open goes through and the row of scheme 3117 appears.
        assertTrue(!out.contains("open cancelled") && out.contains("{id=3117}"), out);
    }
}
