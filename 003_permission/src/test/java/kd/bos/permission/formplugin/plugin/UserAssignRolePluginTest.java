/*
 * Runs UserAssignRolePlugin through FormRunner as admin 3440 against rows upserted into Store, for
 * user 3441, who already holds role F2AR1 on org 3441. Each test scripts the screen: adding an org
 * answers the org picker's callback, then roles go into the batch role field. One test saves and
 * counts the user's roles in t_perm_userrole. Another removes a role from the batch list and
 * checks the role picker's filter. A subclass seeds page-cache org ids before initialize to check
 * the org picker's filter.
 */
package kd.bos.permission.formplugin.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.standin.FormRunner;
import kd.bos.standin.Store;

/** An administrator gives a user a role on a new org; the save runs UserAssignRoleTask. */
class UserAssignRolePluginTest {

    @BeforeAll
    static void data() {
        // Every row is written with MERGE ... KEY, so seeding again, or seeding beside classes
        // that use the same keys, replaces rows instead of failing. t_perm_ctrltype is keyed on
        // fnumber, so a single DIM_ORG row is shared. Both roles are enabled with status 'C', and
        // the existing F2AUR1 row gives the user F2AR1 on org 3441.
        Store.runScript("MERGE INTO t_sec_user (fid, fnumber, fusername, ftruename, fenable) KEY (fid) VALUES (3440, 'f2aadm', 'f2aadm', 'F2 Admin', '1'),"
                + " (3441, 'f2au1', 'f2au1', 'Qian Qi', '1');"
                + "MERGE INTO t_org_org (fid, fnumber, fname, fenable) KEY (fid) VALUES (3441, 'F2AHQ', 'F2A head office', '1'), (3442, 'F2ABR', 'F2A branch', '1');"
                + "MERGE INTO t_perm_ctrltype (fid, fnumber, fname, fbizobjectid) KEY (fnumber) VALUES (3440, 'DIM_ORG', 'Org', 'bos_org');"
                + "MERGE INTO t_perm_role (fid, fnumber, fname, fenable, fstatus) KEY (fid) VALUES ('F2AR1', 'f2abuyer', 'Buyer', '1', 'C'), ('F2AR2', 'f2aseller', 'Seller', '1', 'C');"
                + "MERGE INTO t_perm_userrole (fid, fuserid, froleid, forgid, fdimtype) KEY (fid) VALUES ('F2AUR1', 3441, 'F2AR1', 3441, 'bos_org');"
                + "MERGE INTO t_perm_adminscheme (fid, fnumber, fname, fenable) KEY (fid) VALUES (300, 'AS', 'Scheme', '1');"
                + "MERGE INTO t_perm_admingroup (fid, fnumber, fname, flevel, fadminscheme, fadmintype, fisleaf) KEY (fid) VALUES (3000003440, 'F2AAG', 'Admins', 1, 300, 1, '0');"
                + "MERGE INTO t_perm_useradmingroup (fid, fuserid, fadmingroupid) KEY (fid) VALUES (3440, 3440, 3000003440);"
                + "MERGE INTO t_perm_oldadminenable (fid, fenable) KEY (fid) VALUES (1, '0');");
        // Acts as 3440, the member of admin group F2AAG seeded above.
        RequestContext rc = new RequestContext();
        rc.setUserId("3440");
        RequestContext.set(rc);
    }

    @Test
    void aRoleGivenOnANewOrgIsSavedForTheUser() {
        // Steps: open the org picker, answer it with org 3442, set the batch role field to F2AR2,
        // then save.
        String out = FormRunner.run(new String[] {UserAssignRolePlugin.class.getName(), "formId=perm_userassignrole", "paramUserId=3441",
                "item", "toolbar_org:baritem_org_add", "callback", "bos_org=rows:3442", "set", "help_role_batch:=[\"F2AR2\"]",
                "item", "toolbarap:baritem_save"});

        // The batch role list must show F2AR2 with its number and name before the save.
        assertTrue(out.contains("role_identity_batch=F2AR2, role_number_batch={F2AR2 f2aseller Seller}"), out);
        assertTrue(out.contains("success: 保存成功。"), out);
        // A count of 2 means the save added F2AR2 on org 3442 and kept the existing F2AR1 on org
        // 3441. If the save replaced the user's earlier roles, the count would be 1.
        assertEquals(2, (int) Store.query("select count(*) from t_perm_userrole where fuserid = 3441 and fdimtype = 'bos_org'"
                + " and ((froleid = 'F2AR1' and forgid = 3441) or (froleid = 'F2AR2' and forgid = 3442))", null, rs -> rs.next() ? rs.getInt(1) : -1));
    }

    /**
     * Leaves org id 3442 in the page cache under CustomFilter_OrgIds before super.initialize runs,
     * so the plugin sees it from the start.
     */
    public static class WithQueryOrgIds extends UserAssignRolePlugin {
        @Override
        public void initialize() {
            getPageCache().put("CustomFilter_OrgIds", "[\"3442\"]");
            super.initialize();
        }
    }

    @Test
    void theOrgPickerOffersOnlyTheOrgsOfTheQueryConditions() {
        String out = FormRunner.run(new String[] {WithQueryOrgIds.class.getName(), "formId=perm_userassignrole", "paramUserId=3441",
                "item", "toolbar_org:baritem_org_add"});
        // The org picker filters to enabled orgs, and then only to the cached id 3442.
        assertTrue(out.contains("list=bos_org lookup multi filter=[enable = true, id in [3442]"), out);
    }

    @Test
    void aRoleRemovedFromTheBatchListIsOfferedAgain() {
        // Steps: add org 3442, open the role picker, set F2AR1 and F2AR2, open the picker again,
        // select row 1 and delete it, then open the picker a third time.
        String out = FormRunner.run(new String[] {UserAssignRolePlugin.class.getName(), "formId=perm_userassignrole", "paramUserId=3441",
                "item", "toolbar_org:baritem_org_add", "callback", "bos_org=rows:3442",
                "item", "tab_assign_roleperm:tabpage_assign_role_batch:baritem_role_add_batch", "set", "help_role_batch:=[\"F2AR1\", \"F2AR2\"]",
                "item", "tab_assign_roleperm:tabpage_assign_role_batch:baritem_role_add_batch",
                "row", "list_role_batch:1", "item", "tab_assign_roleperm:tabpage_assign_role_batch:baritem_role_delete_batch",
                "item", "tab_assign_roleperm:tabpage_assign_role_batch:baritem_role_add_batch"});
        // endsWith checks the last picker opened. Its filter excludes only F2AR1, so the deleted
        // role F2AR2 is selectable again.
        assertTrue(out.endsWith("list=help_role_batch lookup multi filter=[enable = true, id not in [F2AR1]]\n"), out);
    }
}
