/*
 * Integration tests run a form plugin against seeded tables and check its text output. The first
 * test seeds user 10, admin type 1, scheme 996100000001 numbered "ONE" and one scheme entry for
 * type 1. It then opens the scheme, changes the number and saves, expecting the save to be
 * refused. The second test opens the scheme list and expects it to be cancelled for lack of a
 * licence.
 */
package kd.bos.permission.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.standin.FormRunner;
import kd.bos.standin.Store;

/** An admin scheme opened for editing, its admin types listed; a type left without permissions is not saved; the list needs a licence. */
class AdminSchemeEditNewPluginTest {

    @BeforeAll
    static void data() {
        // All inserts share one script, run once before the tests. Entry 9965 links the scheme to
        // admin type 1, which has no permissions assigned.
        Store.runScript("INSERT INTO t_sec_user (fid, fnumber, fusername, ftruename) VALUES (10, 'cosmic', 'cosmic', 'Cosmic');"
                + "INSERT INTO t_perm_admintype (fid, fnumber, fname) VALUES (1, 'administrator', 'system');"
                + "INSERT INTO t_perm_adminscheme (fid, fnumber, fname, fenable, fcreatetime) VALUES (996100000001, 'ONE', 'One admin', '0', TIMESTAMP '2026-01-01 00:00:00');"
                + "INSERT INTO t_perm_adminschemeentry (fentryid, fid, fseq, fadmintype) VALUES (9965, 996100000001, 1, 1);");
        // The request context makes user 10 the current user for every test in the class.
        RequestContext rc = new RequestContext();
        rc.setUserId("10");
        RequestContext.set(rc);
    }

    @Test
    void schemeShownAndATypeWithoutPermissionsNotSaved() {
        // The steps open the edit form on the scheme id, set number to ONE2, then press the save
        // item in the main toolbar.
        String out = FormRunner.run(new String[] {AdminSchemeEditNewPlugin.class.getName(), "formId=perm_adminscheme_edit",
                "id:=996100000001", "set", "number=ONE2", "item", "toolbarmain:baritem_save"});
        // The output must list row 0 with admin type 1 and entry key 9965, and show the root
        // function node as assigned.
        assertTrue(out.contains("[0] {admintype={1 administrator system}, entrypk=9965") && out.contains("root#FIRST 已分配"), out);
        // The save is rejected with an error naming row 1's "system" type as having no
        // permissions.
        assertTrue(out.contains("error: 虚拟管理员列表第1行的“system”未分配权限。"), out);
        // The stored number is still ONE, which proves the save wrote nothing.
        assertEquals("ONE", Store.query("select fnumber from t_perm_adminscheme where fid = 996100000001", null, rs -> rs.next() ? rs.getString(1) : null));
    }

    @Test
    void schemeListNeedsTheLicence() {
        String out = FormRunner.run(new String[] {AdminSchemeListPlugin.class.getName(), "formId=perm_adminscheme", "kind=list"});
        // Opening the list form must be cancelled with the SOP licence message.
        assertTrue(out.contains("open cancelled: No licence for SOP"), out);
    }
}
