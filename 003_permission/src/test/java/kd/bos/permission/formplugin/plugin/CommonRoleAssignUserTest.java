/*
 * Seeds admin 3470, users 3471 and 3472, orgs 3471 and 3472, the DIM_ORG control type on bos_org,
 * and role F2CR1. It then runs CommonRoleAssignUser on that role. Picked users and picked orgs are
 * stored as one t_perm_userrole row per user and org. A save with users but no orgs is refused.
 * Each test runs a fresh form through run with the same user set in setup.
 */
package kd.bos.permission.formplugin.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.standin.FormRunner;
import kd.bos.standin.Store;

/** Users picked for a role get it on every org picked; without orgs nothing is saved. */
class CommonRoleAssignUserTest {

    @BeforeAll
    static void data() {
        // The control type is merged on fnumber. DIM_ORG ends up with business object bos_org
        // whatever id it already had, and that is the dimension type the count reads.
        Store.runScript("MERGE INTO t_sec_user (fid, fnumber, fusername, ftruename, fenable) KEY (fid) VALUES (3470, 'f2cadm', 'f2cadm', 'F2 Admin', '1'),"
                + " (3471, 'f2cu1', 'f2cu1', 'Wu Shi', '1'), (3472, 'f2cu2', 'f2cu2', 'Zheng Yi', '1');"
                + "MERGE INTO t_org_org (fid, fnumber, fname, fenable) KEY (fid) VALUES (3471, 'F2CHQ', 'F2C head office', '1'), (3472, 'F2CBR', 'F2C branch', '1');"
                + "MERGE INTO t_perm_ctrltype (fid, fnumber, fname, fbizobjectid) KEY (fnumber) VALUES (3470, 'DIM_ORG', 'Org', 'bos_org');"
                + "MERGE INTO t_perm_role (fid, fnumber, fname, fenable, fstatus) KEY (fid) VALUES ('F2CR1', 'f2cclerk', 'Clerk', '1', 'C');");
        RequestContext rc = new RequestContext();
        rc.setUserId("3470");
        RequestContext.set(rc);
    }

    private static String run(String... actions) {
        // Three fixed arguments (plugin, form and commonroleid=F2CR1) come before the actions, so
        // every run works on role F2CR1.
        String[] args = new String[actions.length + 3];
        args[0] = CommonRoleAssignUser.class.getName();
        args[1] = "formId=perm_commonroleassignuser";
        args[2] = "commonroleid=F2CR1";
        System.arraycopy(actions, 0, args, 3, actions.length);
        return FormRunner.run(args);
    }

    private static int count() {
        // The count is over all bos_org rows for role F2CR1 in the store. Rows saved by one test
        // are still there for the next.
        return Store.query("select count(*) from t_perm_userrole where froleid = 'F2CR1' and fdimtype = 'bos_org'", null, rs -> rs.next() ? rs.getInt(1) : -1);
    }

    @Test
    void pickedUsersGetTheRoleOnEveryPickedOrg() {
        // Two users are added in the user grid and two orgs in the org grid before the save.
        String out = run("click", "button_adduser", "set", "userf7:=[3471,3472]", "click", "button_add", "set", "orgf7:=[3471,3472]", "click", "button_save");

        // The second user row (index 1) shows id 0 while still on the form. The form must close
        // after the save.
        assertTrue(out.contains("[1] {id=0, user={3472 f2cu2 Zheng Yi}}") && out.contains("closed"), out);
        // Each picked user gets the role on each picked org: 2 users × 2 orgs = 4 rows.
        assertEquals(4, count());
    }

    @Test
    void usersWithoutOrgsAreNotSaved() {
        // No button_add and no orgs, so the save must fail with the missing-dimension error and
        // the form stays open.
        String out = run("set", "userf7:=[3471]", "click", "button_save");

        assertTrue(out.contains("error: 请添加维度信息") && !out.contains("closed"), out);
    }

    @Test
    void theDimensionPassedInIsAssigned() {
        // The dimension comes in as a show parameter here instead of the form's default. One user
        // on one org must save without a failure line and then close.
        String out = run("FormShowParam_dimension=bos_org", "set", "userf7:=[3471]", "click", "button_add", "set", "orgf7:=[3471]", "click", "button_save");

        assertTrue(out.contains("closed") && !out.contains("failed"), out);
    }
}
