/*
 * Loads two roles that grant the same permission item in the same app, differing only in entity.
 * It runs RolePermissionFormRpt with RolePermissionListDataRpt, with role F14R1 chosen, and checks
 * that only that role's row comes back, along with its app and cloud names.
 */
package kd.bos.permission.formplugin.query;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.standin.FormRunner;
import kd.bos.standin.Store;

/** The role permission report lists the functions of the chosen roles with their app and cloud. */
class RolePermissionFormRptTest {

    @BeforeAll
    static void data() {
        // F14R1 grants on bos_user and F14R2 on bos_org. App and item are identical, so the only
        // thing that can keep f14buyer out of the result is the role filter.
        Store.runScript("MERGE INTO t_sec_user (fid, fnumber, fusername, ftruename) KEY (fid) VALUES (3140, 'f14admin', 'f14admin', 'F14 Admin');"
                + "INSERT INTO t_meta_bizcloud (fid, fnumber, fname) VALUES ('F14C', 'f14c', 'F14 cloud');"
                + "INSERT INTO t_meta_bizcloud_l (fpkid, fid, flocaleid, fname) VALUES ('F14CL', 'F14C', 'zh_CN', 'F14 cloud');"
                + "INSERT INTO t_meta_bizapp (fid, fnumber, fname, fmasterid, fbizcloudid) VALUES ('F14A', 'f14a', 'F14 app', 'F14A', 'F14C');"
                + "INSERT INTO t_meta_bizapp_l (fpkid, fid, flocaleid, fname) VALUES ('F14AL', 'F14A', 'zh_CN', 'F14 app');"
                + "INSERT INTO t_perm_role (fid, fnumber, fname, fenable) VALUES ('F14R1', 'f14clerk', 'F14 clerk', '1'), ('F14R2', 'f14buyer', 'F14 buyer', '1');"
                + "INSERT INTO t_perm_role_l (fpkid, fid, flocaleid, fname) VALUES ('F14L1', 'F14R1', 'zh_CN', 'F14 clerk'), ('F14L2', 'F14R2', 'zh_CN', 'F14 buyer');"
                + "INSERT INTO t_perm_rolepermdetial (fentryid, fid, froleid, fbizappid, fentitytypeid, fpermitemid) VALUES"
                + " ('F14E1', 'F14R1', 'F14R1', 'F14A', 'bos_user', '47150e89000000ac'), ('F14E2', 'F14R2', 'F14R2', 'F14A', 'bos_org', '47150e89000000ac');");
        // The form runs as user 3140, seeded just above as f14admin.
        RequestContext rc = new RequestContext();
        rc.setUserId("3140");
        RequestContext.set(rc);
    }

    @Test
    void listsTheFunctionsOfTheChosenRole() {
        // The "set" step picks the perm_role record F14R1 before "query" runs.
        String out = FormRunner.run(new String[] {RolePermissionFormRpt.class.getName(), "formId=role_perm_report",
                "dataPlugin=" + RolePermissionListDataRpt.class.getName(), "set", "selectrole=@perm_role:F14R1", "query"});
        // The first check pins role number, role name, entity and item as the leading columns. The
        // second check ties the item to app and cloud names, resolved through
        // t_meta_bizapp.fbizcloudid. The last check confirms that f14buyer never appears.
        assertTrue(out.contains("report rows (1)") && out.contains("[f14clerk, F14 clerk, bos_user, 47150e89000000ac,")
                && out.contains("47150e89000000ac, F14 app, F14 cloud, ") && !out.contains("f14buyer"), out);
    }
}
