/*
 * Seeds an admin in an admin group with the old admin model off, an org, role F3UR1, and group
 * 3000003521, which holds no role. It adds the org through the dimension dialog, then the role
 * through the role dialog, and saves. One assignment row must result.
 */
package kd.bos.permission.formplugin.plugin.usergroup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.standin.FormRunner;
import kd.bos.standin.Store;

/** On the several-dimension screen a user group gets a role on an added org; UsrGrpAssignRoleMultiTask saves it. */
class UsrGrpAssignRoleMultiPluginTest {

    @BeforeAll
    static void data() {
        // The group has no t_perm_usrgrprole row, so the left dimension list starts empty and the
        // org must come from the add-dimension callback.
        Store.runScript("MERGE INTO t_sec_user (fid, fnumber, fusername, ftruename, fenable) KEY (fid) VALUES (3520, 'f3uadm', 'f3uadm', 'F3 Admin', '1');"
                + "MERGE INTO t_org_org (fid, fnumber, fname, fenable) KEY (fid) VALUES (3521, 'F3UHQ', 'F3U head office', '1');"
                + "MERGE INTO t_perm_ctrltype (fid, fnumber, fname, fbizobjectid) KEY (fnumber) VALUES (3520, 'DIM_ORG', 'Org', 'bos_org');"
                + "MERGE INTO t_perm_role (fid, fnumber, fname, fenable, fstatus) KEY (fid) VALUES ('F3UR1', 'f3uaudit', 'Auditor', '1', 'C');"
                + "MERGE INTO t_sec_usergroup (fid, fnumber, fname) KEY (fid) VALUES (3000003521, 'F3UG1', 'Auditors');"
                + "MERGE INTO t_perm_adminscheme (fid, fnumber, fname, fenable) KEY (fid) VALUES (300, 'AS', 'Scheme', '1');"
                + "MERGE INTO t_perm_admingroup (fid, fnumber, fname, flevel, fadminscheme, fadmintype, fisleaf) KEY (fid) VALUES (3000003520, 'F3UAG', 'Admins', 1, 300, 1, '0');"
                + "MERGE INTO t_perm_useradmingroup (fid, fuserid, fadmingroupid) KEY (fid) VALUES (3520, 3520, 3000003520);"
                + "MERGE INTO t_perm_oldadminenable (fid, fenable) KEY (fid) VALUES (1, '0');");
        RequestContext rc = new RequestContext();
        rc.setUserId("3520");
        RequestContext.set(rc);
    }

    @Test
    void aRoleOnAnAddedOrgIsSavedForTheGroup() {
        // The dimension is added first so that the role chosen next is assigned under org 3521.
        // The group is passed as usrgrpid.
        String out = FormRunner.run(new String[] {UsrGrpAssignRoleMultiPlugin.class.getName(), "formId=perm_usrgrpassignrole_multi", "usrgrpid:=3000003521",
                "item", "left_toolbar_dim:baritem_left_dim_add", "callback", "closeCallBack_addDim=rows:3521",
                "item", "right_toolbar_role:baritem_right_role_add", "callback", "closeCallBack_addRole=rows:F3UR1", "item", "toolbarap:baritem_save"});

        // The left list shows the org added through the callback.
        assertTrue(out.contains("left_dimnum={3521 F3UHQ F3U head office}") && out.contains("success: 保存成功。"), out);
        // Exactly one row is expected: the group, role F3UR1, dimension 3521 and type bos_org.
        assertEquals(1, (int) Store.query("select count(*) from t_perm_usrgrprole where fusrgrpid = 3000003521 and froleid = 'F3UR1'"
                + " and fdimid = 3521 and fdimtype = 'bos_org'", null, rs -> rs.next() ? rs.getInt(1) : -1));
    }
}
