/*
 * Loads a reporting user, 3141, as the current user, and a clerk, 3142, who holds role F14UR in
 * org 3140. The role grants one permission item on bos_user in app F14UA. The test runs
 * UserPermissionFormRpt with UserPermissionNewListDataRpt, filtered to the clerk and the org, and
 * checks that exactly one row shows the role's grant.
 */
package kd.bos.permission.formplugin.query;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.standin.FormRunner;
import kd.bos.standin.Store;

/** The user permission report shows what a user holds through a role, in the org of the assignment. */
class UserPermissionFormRptTest {

    @BeforeAll
    static void data() {
        // bos_user gets a CtrlType with dimension DIM_ORG, so its permission is held per org. The
        // t_perm_userrole row has no fisincludesuborg value, and the expected row carries no
        // include-sub column.
        Store.runScript("MERGE INTO t_sec_user (fid, fnumber, fusername, ftruename) KEY (fid) VALUES (3141, 'f14rpt', 'f14rpt', 'F14 Reporter');"
                + "MERGE INTO t_sec_user (fid, fnumber, fusername, ftruename) KEY (fid) VALUES (3142, 'f14clerk', 'f14clerk', 'F14 Clerk');"
                + "INSERT INTO t_org_org (fid, fnumber, fname) VALUES (3140, 'f14org', 'F14 org');"
                + "INSERT INTO t_org_org_l (fpkid, fid, flocaleid, fname) VALUES ('F14OL', 3140, 'zh_CN', 'F14 org');"
                + "INSERT INTO t_meta_bizcloud (fid, fnumber, fname) VALUES ('F14UC', 'f14uc', 'F14U cloud');"
                + "INSERT INTO t_meta_bizcloud_l (fpkid, fid, flocaleid, fname) VALUES ('F14UCL', 'F14UC', 'zh_CN', 'F14U cloud');"
                + "INSERT INTO t_meta_bizapp (fid, fnumber, fname, fmasterid, fbizcloudid) VALUES ('F14UA', 'f14ua', 'F14U app', 'F14UA', 'F14UC');"
                + "INSERT INTO t_meta_bizapp_l (fpkid, fid, flocaleid, fname) VALUES ('F14UAL', 'F14UA', 'zh_CN', 'F14U app');"
                + "MERGE INTO t_meta_entity (fnumber, ftype, fkey, fdata) KEY (fnumber, ftype, fkey) VALUES ('bos_user', '2', 'CtrlType', '{\"dimension\": \"DIM_ORG\"}');"
                + "INSERT INTO t_perm_role (fid, fnumber, fname, fenable) VALUES ('F14UR', 'f14urole', 'F14 user role', '1');"
                + "INSERT INTO t_perm_role_l (fpkid, fid, flocaleid, fname) VALUES ('F14URL', 'F14UR', 'zh_CN', 'F14 user role');"
                + "INSERT INTO t_perm_rolepermdetial (fentryid, fid, froleid, fbizappid, fentitytypeid, fpermitemid)"
                + " VALUES ('F14UE', 'F14UR', 'F14UR', 'F14UA', 'bos_user', '47150e89000000ac');"
                + "INSERT INTO t_perm_userrole (fid, fuserid, froleid, forgid, fdimtype) VALUES ('F14UUR', 3142, 'F14UR', 3140, 'bos_org');");
        // The current user, 3141, is not the one queried, 3142, so the report shows another user's
        // permissions.
        RequestContext rc = new RequestContext();
        rc.setUserId("3141");
        RequestContext.set(rc);
    }

    @Test
    void showsARolesFunctionForTheUserInItsOrg() {
        // Both "set" steps run before "query": users gets bos_user 3142 and orgs gets bos_org
        // 3140.
        String out = FormRunner.run(new String[] {UserPermissionFormRpt.class.getName(), "formId=userspermreport",
                "dataPlugin=" + UserPermissionNewListDataRpt.class.getName(), "set", "users=@bos_user:3142", "set", "orgs=@bos_org:3140", "query"});
        // The row reads: role label, 有权, item, user id, org number and name, entity, app and
        // cloud. The app and cloud are resolved through t_meta_bizapp.fbizcloudid.
        assertTrue(out.contains("report rows (1)") && out.contains("通用角色--“F14 user role”, 有权, 47150e89000000ac, 3142, f14org, F14 org,"
                + " bos_user, F14U app, F14U cloud"), out);
    }
}
