/*
 * Source user 6200 holds role CR1 in org 1, business role 6700 and one t_perm_disfunperm row in
 * app CPAPP. Admin 6100 copies these to user 6201 through the copy form. copy() prepends the
 * plugin, form id, app number and source user to each test's actions. One test chooses role and
 * disfunperm copying and confirms, then checks that those two kinds arrived and business roles did
 * not. The other test checks the prompts shown when the target or the kind is missing.
 */
package kd.bos.permission.formplugin.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.standin.FormRunner;
import kd.bos.standin.Store;

/** A user's permissions copied to another user through the screen and UserCopyPermTask. */
class UserCopyPermPluginTest {

    @BeforeAll
    static void data() {
        Store.runScript("INSERT INTO t_sec_user (fid, fnumber, fusername, ftruename, fenable) VALUES (6100, 'ca', 'ca', 'Cora Admin', '1'),"
                + " (6200, 'cs', 'cs', 'Sam Source', '1'), (6201, 'ct', 'ct', 'Tim Target', '1');"
                + "INSERT INTO t_perm_superuser (fid, fuserid) VALUES (6100, 6100);"
                + "INSERT INTO t_meta_bizapp (fid, fnumber, fname, fbizcloudid) VALUES ('CPAPP', 'cpapp', 'Copy app', 'SYS');"
                + "INSERT INTO t_perm_role (fid, fnumber, fname, fenable) VALUES ('CR1', 'cr1', 'Buyer', '1');"
                + "INSERT INTO t_perm_userrole (fid, fuserid, froleid, forgid, fdimtype) VALUES ('CUR1', 6200, 'CR1', 1, 'bos_org');"
                + "INSERT INTO t_perm_bizrole (fid, fnumber, fname, fenable) VALUES (6700, 'cbr', 'Auditors', '1');"
                + "INSERT INTO t_perm_userbizrole (fid, fuserid, fbizroleid) VALUES (6701, 6200, 6700);"
                + "INSERT INTO t_perm_disfunperm (fid, fuserid, forgid, fdimtype, fbizappid, fentitytypeid, fpermitemid)"
                + " VALUES ('CDF1', 6200, 1, 'bos_org', 'CPAPP', 'pur_order', '4715a0df000000ac');");
        RequestContext rc = new RequestContext();
        rc.setUserId("6100");
        RequestContext.set(rc);
    }

    private static int count(String sql) {
        return Store.query(sql, null, rs -> rs.next() ? rs.getInt(1) : -1);
    }

    private static String copy(String... actions) {
        // The fixed head passes the app by its number, cpapp, and the source user as paramUserId.
        // The actions follow it in the order given.
        String[] head = {UserCopyPermPlugin.class.getName(), "formId=perm_usercopyperm", "appId=cpapp", "paramUserId=6200"};
        String[] args = new String[head.length + actions.length];
        System.arraycopy(head, 0, args, 0, head.length);
        System.arraycopy(actions, 0, args, head.length, actions.length);
        return FormRunner.run(args);
    }

    @Test
    void chosenKindsAreCopiedToTheTargetUser() {
        // The target is set as a JSON array of user ids. Only copyrole and copydisfunperm are
        // ticked, and "yes" answers the confirm shown after btnsave.
        String out = copy("set", "targetuser:=[6201]", "set", "copyrole:=true", "set", "copydisfunperm:=true", "click", "btnsave", "yes");
        // The confirm text quotes the source and the target user names, and the output must also
        // carry a "98%" figure.
        assertTrue(out.contains("“Sam Source”") && out.contains("“Tim Target”吗？") && out.contains("98%"), out);
        // The copied assignment keeps role CR1 and org 1 from the source row, and carries fsource
        // '2'.
        assertEquals(1, count("select count(*) from t_perm_userrole where fuserid = 6201 and froleid = 'CR1' and forgid = 1 and fsource = '2'"));
        assertEquals(1, count("select count(*) from t_perm_disfunperm where fuserid = 6201 and fpermitemid = '4715a0df000000ac'"));
        assertEquals(0, count("select count(*) from t_perm_userbizrole where fuserid = 6201"), "business roles were not chosen");
    }

    @Test
    void nothingIsAskedWithoutATargetOrAKind() {
        // Without a target the prompt reads "Please select the target user", which comes before
        // any check of the chosen kinds.
        assertTrue(copy("set", "copyrole:=true", "click", "btnsave").contains("请选择“目标用户”"));
        // With a target but no kind ticked, the prompt reads "Please select the permissions to
        // copy", and no confirm is shown.
        String out = copy("set", "targetuser:=[6201]", "click", "btnsave");
        assertTrue(out.contains("请选择复制的权限") && !out.contains("confirm"), out);
    }
}
