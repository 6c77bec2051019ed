/*
 * Seeds an admin in an admin group with the old admin model off, an org, role F2MR1, and user 3491
 * already holding that role on the org. It then adds user 3492 through the add-user dialog and
 * saves. Saving must keep the existing assignment and add the new one under the same org.
 */
package kd.bos.permission.formplugin.plugin.role;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.standin.FormRunner;
import kd.bos.standin.Store;

/** On the several-dimension screen a user added under the role's org is saved by RoleAssignUserMultiTask. */
class RoleAssignUserMultiPluginTest {

    @BeforeAll
    static void data() {
        // DIM_ORG maps the control type to bos_org. Scheme 300 and the old-admin row are also
        // written by the other multi-dimension tests, so MERGE keeps a rerun from failing. Admin
        // 3490 is the only member of admin group 3000003490.
        Store.runScript("MERGE INTO t_sec_user (fid, fnumber, fusername, ftruename, fenable) KEY (fid) VALUES (3490, 'f2madm', 'f2madm', 'F2 Admin', '1'),"
                + " (3491, 'f2mu1', 'f2mu1', 'Feng Er', '1'), (3492, 'f2mu2', 'f2mu2', 'Chen San', '1');"
                + "MERGE INTO t_org_org (fid, fnumber, fname, fenable) KEY (fid) VALUES (3491, 'F2MHQ', 'F2M head office', '1');"
                + "MERGE INTO t_perm_ctrltype (fid, fnumber, fname, fbizobjectid) KEY (fnumber) VALUES (3490, 'DIM_ORG', 'Org', 'bos_org');"
                + "MERGE INTO t_perm_role (fid, fnumber, fname, fenable, fstatus) KEY (fid) VALUES ('F2MR1', 'f2mbuyer', 'Buyer', '1', 'C');"
                + "MERGE INTO t_perm_userrole (fid, fuserid, froleid, forgid, fdimtype) KEY (fid) VALUES ('F2MUR1', 3491, 'F2MR1', 3491, 'bos_org');"
                + "MERGE INTO t_perm_adminscheme (fid, fnumber, fname, fenable) KEY (fid) VALUES (300, 'AS', 'Scheme', '1');"
                + "MERGE INTO t_perm_admingroup (fid, fnumber, fname, flevel, fadminscheme, fadmintype, fisleaf) KEY (fid) VALUES (3000003490, 'F2MAG', 'Admins', 1, 300, 1, '0');"
                + "MERGE INTO t_perm_useradmingroup (fid, fuserid, fadmingroupid) KEY (fid) VALUES (3490, 3490, 3000003490);"
                + "MERGE INTO t_perm_oldadminenable (fid, fenable) KEY (fid) VALUES (1, '0');");
        RequestContext rc = new RequestContext();
        rc.setUserId("3490");
        RequestContext.set(rc);
    }

    @Test
    void aUserAddedUnderTheOrgIsSaved() {
        // "item" clicks a toolbar item given as toolbar:item. The callback returns user 3492 from
        // the add-user dialog, and the final item saves.
        String out = FormRunner.run(new String[] {RoleAssignUserMultiPlugin.class.getName(), "formId=perm_roleassignuser_multi", "roleId=F2MR1",
                "item", "right_toolbar_user:baritem_right_user_add", "callback", "closeCallBack_addUser=rows:3492", "item", "toolbarap:baritem_save"});

        // The left list shows org 3491 from the existing assignment, which is why the new user
        // lands under it.
        assertTrue(out.contains("left_dimnum={3491 F2MHQ F2M head office}") && out.contains("success: 保存成功。"), out);
        // Two rows are expected: the existing 3491 and the new 3492, on the same role, org 3491
        // and bos_org dimension.
        assertEquals(2, (int) Store.query("select count(*) from t_perm_userrole where froleid = 'F2MR1' and forgid = 3491 and fdimtype = 'bos_org'"
                + " and fuserid in (3491, 3492)", null, rs -> rs.next() ? rs.getInt(1) : -1));
    }
}
