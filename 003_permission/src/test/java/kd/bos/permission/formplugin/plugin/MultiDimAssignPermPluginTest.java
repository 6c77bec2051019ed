/*
 * Opens the several-dimension role assignment screen for role G14R1, once as an admin-group member
 * and once as a user with no group. The seed rows tie user 1441 to the role in org 1441, and user
 * 1440 to admin group 1440000001440 of scheme 1440. The flag row in t_perm_oldadminenable is set
 * to '0' before the admin check runs. open() installs a fresh request context for the given user
 * and builds the runner arguments, so each test picks its own user without touching shared state
 * beyond the store.
 */
package kd.bos.permission.formplugin.plugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.permission.formplugin.plugin.role.RoleAssignUserMultiPlugin;
import kd.bos.standin.FormRunner;
import kd.bos.standin.Store;

/** The several-dimension assignment screens open for administrators only and show the role's permissions on request. */
class MultiDimAssignPermPluginTest {

    @BeforeAll
    static void data() {
        // MERGE with KEY replaces any row with the same key instead of failing, so this script can
        // run against a store that other test classes have already filled. User 1442 gets no
        // admin-group row, and that absence is what the refusal test relies on.
        Store.runScript("MERGE INTO t_sec_user (fid, fnumber, fusername, ftruename, fenable) KEY (fid) VALUES (1440, 'g14adm', 'g14adm', 'G14 Admin', '1'),"
                + " (1441, 'g14u1', 'g14u1', 'G14 User', '1'), (1442, 'g14pl', 'g14pl', 'G14 Plain', '1');"
                + "MERGE INTO t_org_org (fid, fnumber, fname, fenable) KEY (fid) VALUES (1441, 'G14HQ', 'G14 head office', '1');"
                + "MERGE INTO t_perm_ctrltype (fid, fnumber, fname, fbizobjectid) KEY (fnumber) VALUES (1440, 'DIM_ORG', 'Org', 'bos_org');"
                + "MERGE INTO t_perm_role (fid, fnumber, fname, fenable, fstatus) KEY (fid) VALUES ('G14R1', 'g14buyer', 'G14 buyer', '1', 'C');"
                + "MERGE INTO t_perm_userrole (fid, fuserid, froleid, forgid, fdimtype) KEY (fid) VALUES ('G14UR1', 1441, 'G14R1', 1441, 'bos_org');"
                + "MERGE INTO t_perm_adminscheme (fid, fnumber, fname, fenable) KEY (fid) VALUES (1440, 'G14AS', 'Scheme', '1');"
                + "MERGE INTO t_perm_admingroup (fid, fnumber, fname, flevel, fadminscheme, fadmintype, fisleaf) KEY (fid) VALUES (1440000001440, 'G14AG', 'Admins', 1, 1440, 1, '0');"
                + "MERGE INTO t_perm_useradmingroup (fid, fuserid, fadmingroupid) KEY (fid) VALUES (1440, 1440, 1440000001440);"
                + "MERGE INTO t_perm_oldadminenable (fid, fenable) KEY (fid) VALUES (1, '0');");
    }

    private static String open(String userId, String... actions) {
        RequestContext rc = new RequestContext();
        rc.setUserId(userId);
        RequestContext.set(rc);
        // Argument layout: index 0 is the plugin class, 1 is the form id, 2 is the role parameter,
        // and the actions are copied in from index 3. With no actions the run only opens the form.
        String[] args = new String[3 + actions.length];
        args[0] = RoleAssignUserMultiPlugin.class.getName();
        args[1] = "formId=perm_roleassignuser_multi";
        args[2] = "roleId=G14R1";
        System.arraycopy(actions, 0, args, 3, actions.length);
        return FormRunner.run(args);
    }

    @Test
    void theRolePermissionsOpenForTheChosenRole() {
        // "item" presses toolbar item baritem_queryperm on toolbar toolbarap. The output must list
        // user 1441 from t_perm_userrole, and must show a modal perm_rolerightoverview opened with
        // rId=G14R1 and roleType=comrole.
        String out = open("1440", "item", "toolbarap:baritem_queryperm");
        assertTrue(out.contains("right_user={1441 g14u1 G14 User}")
                && out.contains("opened: FormShowParameter perm_rolerightoverview Modal {") && out.contains("rId=G14R1") && out.contains("roleType=comrole"), out);
    }

    @Test
    void aUserWhoIsNoAdministratorIsTurnedAway() {
        // The expected message reads "You are not an administrator and have no permission for this
        // operation"; the open is cancelled before any action could run.
        assertTrue(open("1442").contains("open cancelled: 你不是管理员,无权限进行此操作"));
    }
}
