/*
 * Runs RoleAssignUserPlugin on role F2R1 as superuser 3400; F2R1 already holds user 3401 on org
 * 3401. The first test adds user 3402 and org 3402 through the two lookup callbacks and saves,
 * then checks both the new and the existing assignment. The second adds user 3403 without an org
 * and expects a refusal that names that user, with no row stored. Results are read from
 * t_perm_userrole through count.
 */
package kd.bos.permission.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.standin.FormRunner;
import kd.bos.standin.Store;

/** Users and their orgs are assigned to a role on its screen; the save runs RoleAssignUserTask. */
class RoleAssignUserPluginTest {

    @BeforeAll
    static void data() {
        // DIM_ORG is merged by fnumber, so an existing DIM_ORG control type is replaced, not
        // duplicated.
        Store.runScript("MERGE INTO t_sec_user (fid, fnumber, fusername, ftruename, fenable) KEY (fid) VALUES (3400, 'f2adm', 'f2adm', 'F2 Admin', '1'),"
                + " (3401, 'f2u1', 'f2u1', 'Zhang San', '1'), (3402, 'f2u2', 'f2u2', 'Li Si', '1'), (3403, 'f2u3', 'f2u3', 'Wang Wu', '1');"
                + "MERGE INTO t_perm_superuser (fid, fuserid) KEY (fid) VALUES (3400, 3400);"
                + "MERGE INTO t_org_org (fid, fnumber, fname, fenable) KEY (fid) VALUES (3401, 'F2HQ', 'F2 head office', '1'), (3402, 'F2BR', 'F2 branch', '1');"
                + "MERGE INTO t_perm_ctrltype (fid, fnumber, fname, fbizobjectid) KEY (fnumber) VALUES (3400, 'DIM_ORG', 'Org', 'bos_org');"
                + "MERGE INTO t_perm_role (fid, fnumber, fname, fenable, fstatus) KEY (fid) VALUES ('F2R1', 'f2buyer', 'Buyer', '1', 'C');"
                + "MERGE INTO t_perm_userrole (fid, fuserid, froleid, forgid, fdimtype) KEY (fid) VALUES ('F2UR1', 3401, 'F2R1', 3401, 'bos_org');");
        RequestContext rc = new RequestContext();
        rc.setUserId("3400");
        RequestContext.set(rc);
    }

    private static String run(String... actions) {
        // Three fixed entries come before the actions: plugin class, form id and the role id.
        String[] args = new String[actions.length + 3];
        args[0] = RoleAssignUserPlugin.class.getName();
        args[1] = "formId=perm_roleuserorg";
        args[2] = "roleId=F2R1";
        System.arraycopy(actions, 0, args, 3, actions.length);
        return FormRunner.run(args);
    }

    private static int count(String where) {
        // The where text is added after the role filter, so it must be a bare condition; -1 means
        // the query returned no row.
        return Store.query("select count(*) from t_perm_userrole where froleid = 'F2R1' and " + where, null, rs -> rs.next() ? rs.getInt(1) : -1);
    }

    @Test
    void aUserAddedWithAnOrgIsSavedOnTheRole() {
        // Each toolbar item opens a lookup and its callback returns the chosen id: user 3402, then
        // org 3402 for that user.
        String out = run("item", "toolbar_user:user_new", "callback", "closeCallBack_userObj_Help=rows:3402",
                "item", "toolbar_org:org_new", "callback", "closeCallBack_dimObj_Help=rows:3402", "item", "toolbarap:bar_save");

        // Row 0 is the assignment already stored for user 3401, loaded when the form opens.
        assertTrue(out.contains("[0] {id=0, orglist=[{0}], user={3401 f2u1 Zhang San}"), out);
        assertTrue(out.contains("success: 保存成功。"), out);
        // The new row must be on the bos_org dimension without sub-orgs.
        assertEquals(1, count("fuserid = 3402 and forgid = 3402 and fdimtype = 'bos_org' and fisincludesuborg = '0'"));
        // The stored assignment of 3401 must survive the save.
        assertEquals(1, count("fuserid = 3401 and forgid = 3401"));
    }

    @Test
    void aUserWithoutAnOrgIsRefused() {
        String out = run("item", "toolbar_user:user_new", "callback", "closeCallBack_userObj_Help=rows:3403", "item", "toolbarap:bar_save");

        // The message carries the user's true name and the control type name Org seeded in
        // t_perm_ctrltype.
        assertTrue(out.contains("“Wang Wu” 未选择Org"), out);
        assertEquals(0, count("fuserid = 3403"));
    }
}
