/*
 * Loads one cloud, app, org and two business roles with Store, sets the current user, then runs
 * BizRolePermissionFormRpt with BizRolePermissionListDataRpt through FormRunner and checks the
 * printed rows. Role 1450 has a grant, a ban and a common role that carries its own grant, all on
 * entity g14_order. Role 1460 has only a grant, and its org entry does not include sub-orgs. Both
 * tests read the same seed, which is loaded once.
 */
package kd.bos.permission.formplugin.query;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.standin.FormRunner;
import kd.bos.standin.Store;

/** The business role report lists per org what the role grants, bans and gets from its common roles. */
class BizRolePermissionFormRptTest {

    /**
     * Runs once for the class, so both tests see the same rows and the same RequestContext.
     */
    @BeforeAll
    static void data() {
        // The MERGE gives g14_order a CtrlType whose dimension is DIM_ORG. The t_perm_bizroleorg
        // rows tie both roles to org 1451, with fisincludesuborg '1' for 1450 and '0' for 1460;
        // the expected rows show this as 是 and 否.
        Store.runScript("INSERT INTO t_meta_bizcloud (fid, fnumber, fname) VALUES ('G14BC', 'g14bc', 'G14 supply');"
                + "INSERT INTO t_meta_bizcloud_l (fpkid, fid, flocaleid, fname) VALUES ('G14BCL', 'G14BC', 'zh_CN', 'G14 supply');"
                + "INSERT INTO t_meta_bizapp (fid, fnumber, fname, fmasterid, fbizcloudid) VALUES ('G14BA', 'g14ba', 'G14 purchase', 'G14BA', 'G14BC');"
                + "INSERT INTO t_meta_bizapp_l (fpkid, fid, flocaleid, fname) VALUES ('G14BAL', 'G14BA', 'zh_CN', 'G14 purchase');"
                + "MERGE INTO t_meta_entity (fnumber, ftype, fkey, fdata) KEY (fnumber, ftype, fkey) VALUES ('g14_order', '2', 'CtrlType', '{\"dimension\":\"DIM_ORG\"}');"
                + "INSERT INTO t_org_org (fid, fnumber, fname, fenable) VALUES (1451, 'G14EAST', 'G14 east', '1');"
                + "INSERT INTO t_org_org_l (fpkid, fid, flocaleid, fname) VALUES ('G14O1', 1451, 'zh_CN', 'G14 east');"
                + "INSERT INTO t_perm_bizrole (fid, fnumber, fname, fenable) VALUES (1450, 'g14desk', 'G14 desk', '1');"
                + "INSERT INTO t_perm_bizrole_l (fpkid, fid, flocaleid, fname) VALUES ('G14B1', 1450, 'zh_CN', 'G14 desk');"
                + "INSERT INTO t_perm_bizroleorg (fentryid, fid, forgid, fisincludesuborg, fdimtype) VALUES (14501, 1450, 1451, '1', 'bos_org');"
                + "INSERT INTO t_perm_bizroleperm (fentryid, fid, fbizappid, fentitytypeid, fpermitemid) VALUES (14502, 1450, 'G14BA', 'g14_order', 'g14view');"
                + "INSERT INTO t_perm_bizroledisperm (fentryid, fid, fbizappid, fentitytypeid, fpermitemid) VALUES (14503, 1450, 'G14BA', 'g14_order', 'g14edit');"
                + "INSERT INTO t_perm_role (fid, fnumber, fname, fenable) VALUES ('G14CR', 'g14clerk', 'G14 clerk', '1');"
                + "INSERT INTO t_perm_role_l (fpkid, fid, flocaleid, fname) VALUES ('G14CRL', 'G14CR', 'zh_CN', 'G14 clerk');"
                + "INSERT INTO t_perm_bizrolecomrole (fentryid, fid, froleid) VALUES (14504, 1450, 'G14CR');"
                + "INSERT INTO t_perm_rolepermdetial (fentryid, fid, froleid, fbizappid, fentitytypeid, fpermitemid) VALUES ('G14CRE', 'G14CR', 'G14CR', 'G14BA', 'g14_order', 'g14new');"
                + "INSERT INTO t_perm_bizrole (fid, fnumber, fname, fenable) VALUES (1460, 'g14solo', 'G14 solo', '1');"
                + "INSERT INTO t_perm_bizrole_l (fpkid, fid, flocaleid, fname) VALUES ('G14B2', 1460, 'zh_CN', 'G14 solo');"
                + "INSERT INTO t_perm_bizroleorg (fentryid, fid, forgid, fisincludesuborg, fdimtype) VALUES (14601, 1460, 1451, '0', 'bos_org');"
                + "INSERT INTO t_perm_bizroleperm (fentryid, fid, fbizappid, fentitytypeid, fpermitemid) VALUES (14602, 1460, 'G14BA', 'g14_order', 'g14print');");
        // The report reads the thread's RequestContext, so a current user (id 1450) must be set
        // before FormRunner runs.
        RequestContext rc = new RequestContext();
        rc.setUserId("1450");
        RequestContext.set(rc);
    }

    @Test
    void listsGrantsBansAndCommonRolePermissionsPerOrg() {
        // The arguments are read in order: the plugin class, the form id and the data plugin. The
        // "set" step fills selectbizrole with the perm_bizrole record 1450, and "query" then runs
        // the report and returns its printed output.
        String out = FormRunner.run(new String[] {BizRolePermissionFormRpt.class.getName(), "formId=bizrole_perm_report",
                "dataPlugin=" + BizRolePermissionListDataRpt.class.getName(), "set", "selectbizrole=@perm_bizrole:1450", "query"});
        // This prefix is shared by every row of role 1450: role number and name, org number and
        // name, the include-sub-org flag, cloud, app and entity. Each row then goes on with the
        // permission item and its status.
        String row = "[g14desk, G14 desk, G14EAST, G14 east, 是, G14 supply, G14 purchase, g14_order, ";
        // Three rows are expected. g14view is the direct grant (有权) and g14edit is the ban (禁用).
        // g14new comes through common role G14 clerk, whose label must also appear. The trailing
        // comma ties each status to the column right after the item. Passing out as the message
        // prints the whole report if the check fails.
        assertTrue(out.contains("report rows (3)") && out.contains(row + "g14new, 有权,") && out.contains("通用角色——“G14 clerk”")
                && out.contains(row + "g14view, 有权,") && out.contains(row + "g14edit, 禁用,"), out);
    }

    @Test
    void withNoRoleChosenARoleWithoutCommonRolesStillShowsItsGrants() {
        // There is no "set" step, so no role filter is applied and role 1460 should appear among
        // the results.
        String out = FormRunner.run(new String[] {BizRolePermissionFormRpt.class.getName(), "formId=bizrole_perm_report",
                "dataPlugin=" + BizRolePermissionListDataRpt.class.getName(), "query"});
        // Role 1460 has no t_perm_bizrolecomrole rows, yet its direct grant g14print must still be
        // listed. It shows 否 because its org entry has fisincludesuborg '0'.
        assertTrue(out.contains("[g14solo, G14 solo, G14EAST, G14 east, 否, G14 supply, G14 purchase, g14_order, g14print, 有权,"), out);
    }
}
