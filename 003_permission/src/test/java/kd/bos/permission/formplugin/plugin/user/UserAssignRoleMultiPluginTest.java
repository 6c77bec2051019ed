/*
 * Seeds an admin in an admin group with the old admin model off, an org, two roles, and user 3511
 * holding F2UR1 on that org. It opens the screen for that user, adds role F2UR2 through the
 * add-role dialog and saves. Both roles must then be stored on the same org.
 */
package kd.bos.permission.formplugin.plugin.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.standin.FormRunner;
import kd.bos.standin.Store;

/** On the several-dimension screen a role added to a user on its org is saved by UserAssignRoleMultiTask. */
class UserAssignRoleMultiPluginTest {

    @BeforeAll
    static void data() {
        // User 3511 and org 3511 share an id but sit in different tables. F2UR2 is enabled with
        // status C like F2UR1, yet is not assigned at the start.
        Store.runScript("MERGE INTO t_sec_user (fid, fnumber, fusername, ftruename, fenable) KEY (fid) VALUES (3510, 'f2uadm', 'f2uadm', 'F2 Admin', '1'),"
                + " (3511, 'f2uu1', 'f2uu1', 'Chu Si', '1');"
                + "MERGE INTO t_org_org (fid, fnumber, fname, fenable) KEY (fid) VALUES (3511, 'F2UHQ', 'F2U head office', '1');"
                + "MERGE INTO t_perm_ctrltype (fid, fnumber, fname, fbizobjectid) KEY (fnumber) VALUES (3510, 'DIM_ORG', 'Org', 'bos_org');"
                + "MERGE INTO t_perm_role (fid, fnumber, fname, fenable, fstatus) KEY (fid) VALUES ('F2UR1', 'f2ubuyer', 'Buyer', '1', 'C'), ('F2UR2', 'f2useller', 'Seller', '1', 'C');"
                + "MERGE INTO t_perm_userrole (fid, fuserid, froleid, forgid, fdimtype) KEY (fid) VALUES ('F2UUR1', 3511, 'F2UR1', 3511, 'bos_org');"
                + "MERGE INTO t_perm_adminscheme (fid, fnumber, fname, fenable) KEY (fid) VALUES (300, 'AS', 'Scheme', '1');"
                + "MERGE INTO t_perm_admingroup (fid, fnumber, fname, flevel, fadminscheme, fadmintype, fisleaf) KEY (fid) VALUES (3000003510, 'F2UAG', 'Admins', 1, 300, 1, '0');"
                + "MERGE INTO t_perm_useradmingroup (fid, fuserid, fadmingroupid) KEY (fid) VALUES (3510, 3510, 3000003510);"
                + "MERGE INTO t_perm_oldadminenable (fid, fenable) KEY (fid) VALUES (1, '0');");
        RequestContext rc = new RequestContext();
        rc.setUserId("3510");
        RequestContext.set(rc);
    }

    @Test
    void aRoleAddedOnTheUsersOrgIsSaved() {
        // paramUserId picks the user whose roles are edited. The callback returns F2UR2 from the
        // add-role dialog, then the save item runs.
        String out = FormRunner.run(new String[] {UserAssignRoleMultiPlugin.class.getName(), "formId=perm_userassignrole_multi", "paramUserId=3511",
                "item", "right_toolbar_role:baritem_right_role_add", "callback", "closeCallBack_addRole=rows:F2UR2", "item", "toolbarap:baritem_save"});

        // The right list shows the role held before the addition.
        assertTrue(out.contains("right_role={F2UR1 f2ubuyer Buyer}") && out.contains("success: 保存成功。"), out);
        // Two rows are expected, F2UR1 and F2UR2, for user 3511 on org 3511 with dimension type
        // bos_org.
        assertEquals(2, (int) Store.query("select count(*) from t_perm_userrole where fuserid = 3511 and forgid = 3511 and fdimtype = 'bos_org'"
                + " and froleid in ('F2UR1', 'F2UR2')", null, rs -> rs.next() ? rs.getInt(1) : -1));
    }
}
