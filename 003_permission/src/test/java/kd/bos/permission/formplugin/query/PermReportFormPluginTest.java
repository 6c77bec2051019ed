/*
 * Loads a user, an org, the DIM_ORG control type and a role assigned to that user in that org. It
 * then runs PermReportFormPlugin with UserPermOverviewListDataRpt through FormRunner, filtered to
 * that user, and checks the single printed row.
 */
package kd.bos.permission.formplugin.query;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.standin.FormRunner;
import kd.bos.standin.Store;

/** The user permission overview lists a user's roles per org, with a link to each role. */
class PermReportFormPluginTest {

    @BeforeAll
    static void data() {
        // MERGE ... KEY updates a row that already has the same key instead of adding a second
        // one, so the user and the DIM_ORG control type (mapped to bos_org) can also be seeded by
        // other classes.
        Store.runScript("MERGE INTO t_sec_user (fid, fnumber, fusername, ftruename, fenable) KEY (fid) VALUES (1491, 'g14qiu', 'g14qiu', 'G14 Qiu', '1');"
                + "INSERT INTO t_org_org (fid, fnumber, fname, fenable) VALUES (1492, 'G14SOUTH', 'G14 south', '1');"
                + "INSERT INTO t_org_org_l (fpkid, fid, flocaleid, fname) VALUES ('G14O4', 1492, 'zh_CN', 'G14 south');"
                + "MERGE INTO t_perm_ctrltype (fid, fnumber, fname, fbizobjectid) KEY (fnumber) VALUES (1490, 'DIM_ORG', 'Org', 'bos_org');"
                + "INSERT INTO t_perm_role (fid, fnumber, fname, fenable) VALUES ('G14OVR', 'g14auditor', 'G14 auditor', '1');"
                + "INSERT INTO t_perm_role_l (fpkid, fid, flocaleid, fname) VALUES ('G14OVRL', 'G14OVR', 'zh_CN', 'G14 auditor');"
                + "INSERT INTO t_perm_userrole (fid, fuserid, froleid, forgid, fdimtype, fisincludesuborg) VALUES ('G14OVUR', 1491, 'G14OVR', 1492, 'bos_org', '1');");
        RequestContext rc = new RequestContext();
        rc.setUserId("1491");
        RequestContext.set(rc);
    }

    @Test
    void theOverviewListsTheUsersRolesPerOrg() {
        // The "set" step puts the bos_user record 1491 into userfilter before "query" runs.
        String out = FormRunner.run(new String[] {PermReportFormPlugin.class.getName(), "formId=userperm_overview_report",
                "dataPlugin=" + UserPermOverviewListDataRpt.class.getName(), "set", "userfilter=@bos_user:1491", "query"});
        // One row is expected: user 1491, org G14SOUTH, 是 from fisincludesuborg '1', the
        // common-role label, the role name, and the link key role_G14OVR built from the role id.
        assertTrue(out.contains("report rows (1)")
                && out.contains("[1491, G14SOUTH, G14 south, 是, 通用角色--“G14 auditor”, G14 auditor, role_G14OVR,"), out);
    }
}
