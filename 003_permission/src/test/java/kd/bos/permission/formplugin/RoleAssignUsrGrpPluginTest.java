/*
 * Exercises RoleAssignUsrGrpPlugin on role F3R1 as superuser 3410, with group 3411 already
 * assigned on org 3411. On form perm_roleorgusrgrp it adds org 3412, then group 3412 under that
 * org, and saves. On form perm_roleusrgrporg it only opens, to show the stored group with its org.
 * The same plugin class serves both form ids.
 */
package kd.bos.permission.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.standin.FormRunner;
import kd.bos.standin.Store;

/** User groups are assigned to a role per org on its screen; the save runs RoleAssignUsrGrpTask. */
class RoleAssignUsrGrpPluginTest {

    @BeforeAll
    static void data() {
        // The staff row puts user 3411 into group 3412; the usrgrprole row is the existing
        // assignment that both tests rely on.
        Store.runScript("MERGE INTO t_sec_user (fid, fnumber, fusername, ftruename, fenable) KEY (fid) VALUES (3410, 'f3adm', 'f3adm', 'F3 Admin', '1'),"
                + " (3411, 'f3u1', 'f3u1', 'Zhao Liu', '1');"
                + "MERGE INTO t_perm_superuser (fid, fuserid) KEY (fid) VALUES (3410, 3410);"
                + "MERGE INTO t_org_org (fid, fnumber, fname, fenable) KEY (fid) VALUES (3411, 'F3HQ', 'F3 head office', '1'), (3412, 'F3BR', 'F3 branch', '1');"
                + "MERGE INTO t_perm_ctrltype (fid, fnumber, fname, fbizobjectid) KEY (fnumber) VALUES (3410, 'DIM_ORG', 'Org', 'bos_org');"
                + "MERGE INTO t_perm_role (fid, fnumber, fname, fenable, fstatus) KEY (fid) VALUES ('F3R1', 'f3buyer', 'Buyer', '1', 'C');"
                + "MERGE INTO t_sec_usergroup (fid, fnumber, fname) KEY (fid) VALUES (3411, 'F3G1', 'Buyers'), (3412, 'F3G2', 'Sellers');"
                + "MERGE INTO t_sec_usergroupstaff (fid, fuserid, fusergroupid) KEY (fid) VALUES (3411, 3411, 3412);"
                + "MERGE INTO t_perm_usrgrprole (fid, fusrgrpid, froleid, fdimid, fdimtype, fincludesub) KEY (fid) VALUES (3411, 3411, 'F3R1', 3411, 'bos_org', '0');");
        RequestContext rc = new RequestContext();
        rc.setUserId("3410");
        RequestContext.set(rc);
    }

    @Test
    void aGroupAddedOnANewOrgIsSavedOnTheRole() {
        // The dim callback adds org 3412, the usrgrp callback adds group 3412 to it, and bar_save
        // then saves.
        String out = FormRunner.run(new String[] {RoleAssignUsrGrpPlugin.class.getName(), "formId=perm_roleorgusrgrp", "roleId=F3R1",
                "item", "toolbar_dim:dim_new", "callback", "closeCallBack_dimObj_Help=rows:3412",
                "item", "toolbar_usrgrp:usrgrp_new", "callback", "closeCallBack_usrGrpObj_Help=rows:3412", "item", "toolbarap:bar_save"});

        // The stored org 3411 must be shown before any change.
        assertTrue(out.contains("org_number={3411 F3HQ F3 head office}"), out);
        assertTrue(out.contains("success: 保存成功。"), out);
        // Counts the existing 3411/3411 row and the new 3412/3412 row, so 2 means the old one was
        // kept and the new one written.
        assertEquals(2, (int) Store.query("select count(*) from t_perm_usrgrprole where froleid = 'F3R1' and fdimtype = 'bos_org'"
                + " and ((fusrgrpid = 3411 and fdimid = 3411) or (fusrgrpid = 3412 and fdimid = 3412))", null, rs -> rs.next() ? rs.getInt(1) : -1));
    }

    @Test
    void theGroupsOnTheLeftShowTheirStoredOrgs() {
        // Opened with no actions, so the output is only the initial load.
        String out = FormRunner.run(new String[] {RoleAssignUsrGrpPlugin.class.getName(), "formId=perm_roleusrgrporg", "roleId=F3R1"});

        // The left-side row must show group 3411 with its stored org 3411.
        assertTrue(out.contains("usrgrp={3411 F3G1 Buyers}") && out.contains("org_number_visiable={3411 F3HQ F3 head office}"), out);
    }
}
