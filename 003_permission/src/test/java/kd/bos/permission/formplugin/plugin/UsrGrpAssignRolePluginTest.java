/*
 * Runs UsrGrpAssignRolePlugin through FormRunner as admin 3450 for user group 3000003451, with
 * rows upserted into Store. The save test adds org 3451 and role F3AR1 and checks the stored
 * t_perm_usrgrprole row. The lock test holds the group's assignrole mutex through MutexHelper and
 * refuses the close. It then checks that another user cannot take the lock, and releases it. The
 * other tests check the role picker after a batch row is deleted, and the org picker when org ids
 * are cached before initialize.
 */
package kd.bos.permission.formplugin.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.operate.MutexHelper;
import kd.bos.standin.FormRunner;
import kd.bos.standin.Store;

/** An administrator gives a user group a role on an org; the save runs UsrGrpAssignRoleTask. */
class UsrGrpAssignRolePluginTest {

    @BeforeAll
    static void data() {
        // MERGE ... KEY lets these rows coexist with classes that seed the same keys, for example
        // admin scheme 300 and DIM_ORG. Admin group F3AAG is a non-leaf group, fisleaf '0',
        // holding user 3450.
        Store.runScript("MERGE INTO t_sec_user (fid, fnumber, fusername, ftruename, fenable) KEY (fid) VALUES (3450, 'f3aadm', 'f3aadm', 'F3 Admin', '1');"
                + "MERGE INTO t_org_org (fid, fnumber, fname, fenable) KEY (fid) VALUES (3451, 'F3AHQ', 'F3A head office', '1');"
                + "MERGE INTO t_perm_ctrltype (fid, fnumber, fname, fbizobjectid) KEY (fnumber) VALUES (3450, 'DIM_ORG', 'Org', 'bos_org');"
                + "MERGE INTO t_perm_role (fid, fnumber, fname, fenable, fstatus) KEY (fid) VALUES ('F3AR1', 'f3aaudit', 'Auditor', '1', 'C');"
                + "MERGE INTO t_sec_usergroup (fid, fnumber, fname) KEY (fid) VALUES (3000003451, 'F3AG1', 'Auditors');"
                + "MERGE INTO t_perm_adminscheme (fid, fnumber, fname, fenable) KEY (fid) VALUES (300, 'AS', 'Scheme', '1');"
                + "MERGE INTO t_perm_admingroup (fid, fnumber, fname, flevel, fadminscheme, fadmintype, fisleaf) KEY (fid) VALUES (3000003450, 'F3AAG', 'Admins', 1, 300, 1, '0');"
                + "MERGE INTO t_perm_useradmingroup (fid, fuserid, fadmingroupid) KEY (fid) VALUES (3450, 3450, 3000003450);"
                + "MERGE INTO t_perm_oldadminenable (fid, fenable) KEY (fid) VALUES (1, '0');");
        // The acting user is 3450, the member of F3AAG.
        RequestContext rc = new RequestContext();
        rc.setUserId("3450");
        RequestContext.set(rc);
    }

    @Test
    void aRoleGivenOnAnOrgIsSavedForTheGroup() {
        // The group id is passed as a form parameter. The steps then add org 3451 through the
        // picker callback, set role F3AR1 and save.
        String out = FormRunner.run(new String[] {UsrGrpAssignRolePlugin.class.getName(), "formId=perm_usrgrpassignrole", "usrgrpid:=3000003451",
                "item", "toolbar_org:baritem_org_add", "callback", "bos_org=rows:3451", "set", "help_role_batch:=[\"F3AR1\"]",
                "item", "toolbarap:baritem_save"});

        // The header must show the group's id, number and name.
        assertTrue(out.contains("usrgrp = {3000003451 F3AG1 Auditors}"), out);
        assertTrue(out.contains("success: 保存成功。"), out);
        // Include-sub is never ticked, so the stored row must have fincludesub '0'. The org is
        // stored as fdimid with fdimtype bos_org.
        assertEquals(1, (int) Store.query("select count(*) from t_perm_usrgrprole where fusrgrpid = 3000003451 and froleid = 'F3AR1'"
                + " and fdimid = 3451 and fdimtype = 'bos_org' and fincludesub = '0'", null, rs -> rs.next() ? rs.getInt(1) : -1));
    }

    @Test
    void theGroupStaysLockedWhileTheCloseIsRefused() {
        // The test takes the lock itself as 3450 first, so the form opens with its group already
        // locked by the current user.
        MutexHelper.require("bos_usrgrp", "3000003451", "assignrole", true, new StringBuilder());
        // Opens in EDIT status, adds an org, then answers "no" to the close prompt, so the form
        // stays open.
        String out = FormRunner.run(new String[] {UsrGrpAssignRolePlugin.class.getName(), "formId=perm_usrgrpassignrole", "usrgrpid:=3000003451",
                "status=EDIT", "item", "toolbar_org:baritem_org_add", "callback", "bos_org=rows:3451", "close", "no"});
        // As another user, 3451, a second require on the same key must fail while 3450 holds it.
        RequestContext.get().setUserId("3451");
        StringBuilder other = new StringBuilder();
        boolean taken = MutexHelper.require("bos_usrgrp", "3000003451", "assignrole", true, other);
        // The user is switched back before the release, because the lock belongs to 3450.
        // Releasing it keeps it from blocking the other tests on this group.
        RequestContext.get().setUserId("3450");
        MutexHelper.release("bos_usrgrp", "assignrole", "3000003451");

        assertTrue(out.contains("close cancelled"), out);
        // require returned false, and its message names user 3450.
        assertTrue(!taken && other.toString().contains("locked by assignrole of user 3450"), other.toString());
    }

    @Test
    void aRoleRemovedFromTheBatchListIsOfferedAgain() {
        // Adds a second role so the batch list can hold two rows.
        Store.runScript("MERGE INTO t_perm_role (fid, fnumber, fname, fenable, fstatus) KEY (fid) VALUES ('F3AR2', 'f3aclerk', 'Clerk', '1', 'C');");
        String out = FormRunner.run(new String[] {UsrGrpAssignRolePlugin.class.getName(), "formId=perm_usrgrpassignrole", "usrgrpid:=3000003451",
                "item", "toolbar_org:baritem_org_add", "callback", "bos_org=rows:3451",
                "item", "tab_assign_roleperm:tabpage_assign_role_batch:baritem_role_add_batch", "set", "help_role_batch:=[\"F3AR1\", \"F3AR2\"]",
                "item", "tab_assign_roleperm:tabpage_assign_role_batch:baritem_role_add_batch",
                "row", "list_role_batch:1", "item", "tab_assign_roleperm:tabpage_assign_role_batch:baritem_role_delete_batch",
                "item", "tab_assign_roleperm:tabpage_assign_role_batch:baritem_role_add_batch"});
        // The last role picker excludes only F3AR1, so the deleted row's F3AR2 is offered again.
        assertTrue(out.endsWith("list=help_role_batch lookup multi filter=[enable = true, id not in [F3AR1]]\n"), out);
    }

    /** The assignment query conditions leave their org ids in the page cache, as an extension of the screen does. */
    public static class WithQueryOrgIds extends UsrGrpAssignRolePlugin {
        @Override
        public void initialize() {
            // Caches org 3451 before super.initialize, as the other WithQueryOrgIds subclasses do.
            getPageCache().put("CustomFilter_OrgIds", "[\"3451\"]");
            super.initialize();
        }
    }

    @Test
    void theOrgPickerOffersOnlyTheOrgsOfTheQueryConditions() {
        String out = FormRunner.run(new String[] {WithQueryOrgIds.class.getName(), "formId=perm_usrgrpassignrole", "usrgrpid:=3000003451",
                "item", "toolbar_org:baritem_org_add"});
        // The filter string must match exactly, including the empty "id not in []" clause this
        // plugin renders when no org has been added yet.
        assertTrue(out.contains("list=bos_org lookup multi filter=[enable = true, id in [3451], id not in []]"), out);
    }
}
