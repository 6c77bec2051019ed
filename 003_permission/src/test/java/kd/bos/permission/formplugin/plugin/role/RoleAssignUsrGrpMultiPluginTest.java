/*
 * Seeds an admin in an admin group with the old admin model off, an org, role F3MR1, and group
 * 3501 already holding that role on the org without subordinates. It then adds group 3502 through
 * the add-group dialog and saves. Saving must keep the existing row and add one for the new group
 * on the same org.
 */
package kd.bos.permission.formplugin.plugin.role;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.standin.FormRunner;
import kd.bos.standin.Store;

/** On the several-dimension screen a user group added under the role's org is saved by RoleAssignUsrGrpMultiTask. */
class RoleAssignUsrGrpMultiPluginTest {

    @BeforeAll
    static void data() {
        // Org 3501 and group 3501 share an id, but they are different tables. Groups 3501 and 3502
        // both exist, and only 3501 starts with the role. MERGE keeps the shared scheme 300 and
        // the old-admin row from failing on a rerun.
        Store.runScript("MERGE INTO t_sec_user (fid, fnumber, fusername, ftruename, fenable) KEY (fid) VALUES (3500, 'f3madm', 'f3madm', 'F3 Admin', '1');"
                + "MERGE INTO t_org_org (fid, fnumber, fname, fenable) KEY (fid) VALUES (3501, 'F3MHQ', 'F3M head office', '1');"
                + "MERGE INTO t_perm_ctrltype (fid, fnumber, fname, fbizobjectid) KEY (fnumber) VALUES (3500, 'DIM_ORG', 'Org', 'bos_org');"
                + "MERGE INTO t_perm_role (fid, fnumber, fname, fenable, fstatus) KEY (fid) VALUES ('F3MR1', 'f3mbuyer', 'Buyer', '1', 'C');"
                + "MERGE INTO t_sec_usergroup (fid, fnumber, fname) KEY (fid) VALUES (3501, 'F3MG1', 'Buyers'), (3502, 'F3MG2', 'Sellers');"
                + "MERGE INTO t_perm_usrgrprole (fid, fusrgrpid, froleid, fdimid, fdimtype, fincludesub) KEY (fid) VALUES (3501, 3501, 'F3MR1', 3501, 'bos_org', '0');"
                + "MERGE INTO t_perm_adminscheme (fid, fnumber, fname, fenable) KEY (fid) VALUES (300, 'AS', 'Scheme', '1');"
                + "MERGE INTO t_perm_admingroup (fid, fnumber, fname, flevel, fadminscheme, fadmintype, fisleaf) KEY (fid) VALUES (3000003500, 'F3MAG', 'Admins', 1, 300, 1, '0');"
                + "MERGE INTO t_perm_useradmingroup (fid, fuserid, fadmingroupid) KEY (fid) VALUES (3500, 3500, 3000003500);"
                + "MERGE INTO t_perm_oldadminenable (fid, fenable) KEY (fid) VALUES (1, '0');");
        RequestContext rc = new RequestContext();
        rc.setUserId("3500");
        RequestContext.set(rc);
    }

    @Test
    void aGroupAddedUnderTheOrgIsSaved() {
        // roleId opens the screen for F3MR1. The add item opens the group dialog, whose callback
        // returns 3502 before the save item runs.
        String out = FormRunner.run(new String[] {RoleAssignUsrGrpMultiPlugin.class.getName(), "formId=perm_roleassignusrgrp_multi", "roleId=F3MR1",
                "item", "right_toolbar_usrgrp:baritem_right_usrgrp_add", "callback", "closeCallBack_addUsrGrp=rows:3502", "item", "toolbarap:baritem_save"});

        // The right list shows the group already assigned before the addition.
        assertTrue(out.contains("right_usrgrp={3501 F3MG1 Buyers}") && out.contains("success: 保存成功。"), out);
        // Two rows are expected, the existing group 3501 and the added 3502, both on dimension
        // 3501 of type bos_org.
        assertEquals(2, (int) Store.query("select count(*) from t_perm_usrgrprole where froleid = 'F3MR1' and fdimid = 3501 and fdimtype = 'bos_org'"
                + " and fusrgrpid in (3501, 3502)", null, rs -> rs.next() ? rs.getInt(1) : -1));
    }
}
