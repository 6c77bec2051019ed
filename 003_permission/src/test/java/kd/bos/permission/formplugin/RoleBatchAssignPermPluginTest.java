/*
 * Covers the batch function-permission screen for roles F4R1 and F4R2 as superuser 3420, plus the
 * lock that RoleListPlugin takes when opening it. F4R1 starts with no permission details and gets
 * one through the add button. F4R2 already has one detail under roleperm F4RP2, and saving with no
 * change must leave exactly that row. The lock test switches between two admin-group members and
 * restores user 3420 and the old-admin state before its asserts.
 */
package kd.bos.permission.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.formplugin.plugin.RoleListPlugin;
import kd.bos.standin.FormRunner;
import kd.bos.standin.Store;

/** Function permissions added to a role on the batch screen are stored as its permission details. */
class RoleBatchAssignPermPluginTest {

    /** A row of the all-permissions list: cloud, app, entity and permission item (id, number, name each). */
    private static final String VIEW = "F4C|@@|scm|@@|Supply chain|@@|F4APP|@@|pur|@@|Purchase|@@|pur_order|@@|pur_order|@@|Purchase order"
            + "|@@|47150e89000000ac|@@|view|@@|View";

    @BeforeAll
    static void data() {
        // The F4R2 header and detail give the no-change test a stored permission to keep.
        Store.runScript("MERGE INTO t_sec_user (fid, fnumber, fusername, ftruename, fenable) KEY (fid) VALUES (3420, 'f4adm', 'f4adm', 'F4 Admin', '1');"
                + "MERGE INTO t_perm_superuser (fid, fuserid) KEY (fid) VALUES (3420, 3420);"
                + "MERGE INTO t_perm_adminscheme (fid, fnumber, fname, fenable) KEY (fid) VALUES (300, 'AS', 'Scheme', '1');"
                + "MERGE INTO t_perm_role (fid, fnumber, fname, fenable, fstatus) KEY (fid) VALUES ('F4R1', 'f4buyer', 'Buyer', '1', 'C'), ('F4R2', 'f4seller', 'Seller', '1', 'C');"
                + "MERGE INTO t_perm_roleperm (fid, froleid) KEY (fid) VALUES ('F4RP2', 'F4R2');"
                + "MERGE INTO t_perm_rolepermdetial (fentryid, fid, froleid, fbizappid, fentitytypeid, fpermitemid) KEY (fentryid)"
                + " VALUES ('F4RPD2', 'F4RP2', 'F4R2', 'F4APP', 'pur_order', '47150e89000000ac');");
        RequestContext rc = new RequestContext();
        rc.setUserId("3420");
        RequestContext.set(rc);
    }

    private static String run(String roleId, String... actions) {
        // Four fixed entries come first; the page id is built from the role id, e.g.
        // F4R1-batchAssignPerm-test.
        String[] args = new String[actions.length + 4];
        args[0] = RoleBatchAssignPermPlugin.class.getName();
        args[1] = "formId=perm_rolebatchassignperm";
        args[2] = "roleId=" + roleId;
        args[3] = "pageId=" + roleId + "-batchAssignPerm-test";
        System.arraycopy(actions, 0, args, 4, actions.length);
        return FormRunner.run(args);
    }

    @Test
    void anAddedPermissionIsSavedForTheRole() {
        // Selects the VIEW row in the all-permissions list, moves it with btn_add, then saves.
        String out = run("F4R1", "row", "allfuncpermbilllist:" + VIEW, "click", "btn_add", "item", "toolbarap:bar_save");

        // The role's list must be refreshed once and hold exactly the moved row.
        assertTrue(out.contains("BillList rolefuncpermbilllist {refreshed=1, rows=[" + VIEW + "]}"), out);
        assertTrue(out.contains("success: 保存成功。"), out);
        // The join requires the detail and its header to share both fid and role.
        assertEquals(1, (int) Store.query("select count(*) from t_perm_rolepermdetial d join t_perm_roleperm p on p.fid = d.fid and p.froleid = d.froleid"
                + " where d.froleid = 'F4R1' and d.fpermitemid = '47150e89000000ac' and d.fentitytypeid = 'pur_order' and d.fbizappid = 'F4APP'",
                null, rs -> rs.next() ? rs.getInt(1) : -1));
    }

    /** The role list opens the batch screen under a lock on the role: a second administrator is refused while it is held. */
    @Test
    void listRefusesARoleAnotherAdministratorHolds() {
        // Users 3422 and 3423 are both in admin group 3000003420, which may modify F4R1; the old
        // admin model is turned off for this test only.
        Store.runScript("MERGE INTO t_sec_user (fid, fnumber, fusername, ftruename, fenable) KEY (fid) VALUES (3422, 'f4adm2', 'f4adm2', 'F4 Admin 2', '1'), (3423, 'f4adm3', 'f4adm3', 'F4 Admin 3', '1');"
                + "MERGE INTO t_perm_oldadminenable (fid, fenable) KEY (fid) VALUES (1, '0');"
                + "MERGE INTO t_perm_admingroup (fid, fnumber, fname, flevel, fadminscheme, fadmintype, fisleaf) KEY (fid) VALUES (3000003420, 'f4g', 'F4 admins', 1, 300, 1, '1');"
                + "MERGE INTO t_perm_useradmingroup (fid, fuserid, fadmingroupid) KEY (fid) VALUES (3422, 3422, 3000003420), (3423, 3423, 3000003420);"
                + "MERGE INTO t_perm_admingrouprole (fid, fadmingroupid, froleid, fismodifiable) KEY (fid) VALUES (3420, 3000003420, 'F4R1', '1');");
        // Selects F4R1 in the role list and runs the operation that opens the batch screen.
        String[] open = {RoleListPlugin.class.getName(), "formId=perm_role", "row", "billlistap:F4R1", "op", "donothing_batchassignperm"};
        CacheMrg.clearHasEnableOldAdmin();
        // The first open, as 3422, takes the lock; no step releases it before 3423 tries.
        RequestContext.get().setUserId("3422");
        String first = FormRunner.run(open);
        RequestContext.get().setUserId("3423");
        String second = FormRunner.run(open);
        // State is restored before the asserts, so a failing assert does not leave user 3422 or
        // the flag in place.
        RequestContext.get().setUserId("3420");
        Store.runScript("DELETE FROM t_perm_oldadminenable WHERE fid = 1;");
        CacheMrg.clearHasEnableOldAdmin();
        assertTrue(first.contains("opened: FormShowParameter perm_rolebatchassignperm"), first);
        // The second open must show the lock held by 3422 and must not open the screen.
        assertTrue(second.contains("tip: The data (perm_role F4R1) is locked by modify of user 3422.")
                && !second.contains("opened: FormShowParameter perm_rolebatchassignperm"), second);
    }

    @Test
    void nothingIsSavedWithoutChanges() {
        // Saves right after opening F4R2, with no action in between.
        String out = run("F4R2", "item", "toolbarap:bar_save");

        assertTrue(out.contains("success: 保存成功。"), out);
        // The one seeded detail must remain, neither removed nor doubled.
        assertEquals(1, (int) Store.query("select count(*) from t_perm_rolepermdetial where froleid = 'F4R2'", null, rs -> rs.next() ? rs.getInt(1) : -1));
    }
}
