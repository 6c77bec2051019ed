/*
 * Drives BusiRoleEditPlugin through FormRunner against rows seeded into Store, then checks the
 * saved tables with SQL counts. The seed makes user 7100 a superuser and sets it as the current
 * request user, and it supplies org 7001, the enabled roles BR1 and BR2, and the DIM_ORG control
 * type bound to bos_org. One test saves a complete role and checks its header, common-role and org
 * rows. The other leaves out common roles and expects the save to be cancelled with nothing
 * written.
 */
package kd.bos.permission.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.standin.FormRunner;
import kd.bos.standin.Store;

/** A business role made on its edit screen, with its common roles and org range. */
class BusiRoleEditPluginTest {

    /**
     * Runs once before both tests, so they share these rows and the request context set at the
     * end.
     */
    @BeforeAll
    static void data() {
        Store.runScript("INSERT INTO t_sec_user (fid, fnumber, fusername, ftruename, fenable) VALUES (7100, 'ba', 'ba', 'Bea Admin', '1');"
                + "INSERT INTO t_perm_superuser (fid, fuserid) VALUES (7100, 7100);"
                + "INSERT INTO t_org_org (fid, fnumber, fname, fenable) VALUES (7001, 'BO', 'Branch office', '1');"
                + "INSERT INTO t_meta_bizapp (fid, fnumber, fname, fbizcloudid) VALUES ('BRAPP', 'brapp', 'Role app', 'SYS');"
                + "INSERT INTO t_perm_ctrltype (fid, fnumber, fname, fbizobjectid) VALUES (7002, 'DIM_ORG', 'Org', 'bos_org');"
                + "INSERT INTO t_perm_ctrltype_l (fpkid, fid, flocaleid, fname) VALUES ('BCL', 7002, 'zh_CN', 'Org');"
                + "INSERT INTO t_meta_entitydesign (fid, fnumber, fname, fmodeltype) VALUES ('BED', 'bos_org', 'Org', 'BaseFormModel');"
                + "INSERT INTO t_perm_role (fid, fnumber, fname, fenable) VALUES ('BR1', 'br1', 'Buyer', '1'), ('BR2', 'br2', 'Seller', '1');");
        RequestContext rc = new RequestContext();
        rc.setUserId("7100");
        // Makes user 7100 the acting user for the form runs below; the superuser row inserted
        // above gives that user full rights.
        RequestContext.set(rc);
    }

    private static int count(String sql) {
        // Returns the first column of the first row, or -1 when the query yields no row, so a
        // missing result fails the equality checks rather than throwing.
        return Store.query(sql, null, rs -> rs.next() ? rs.getInt(1) : -1);
    }

    private static String edit(String... actions) {
        // Each run starts with the plugin class, the form id and the app number, and the caller's
        // actions follow in order.
        String[] head = {BusiRoleEditPlugin.class.getName(), "formId=perm_busirole", "appId=brapp"};
        String[] args = new String[head.length + actions.length];
        System.arraycopy(head, 0, args, 0, head.length);
        // Actions go after the three head entries; for example, the first "set" of a call lands at
        // index 3 and its value at index 4.
        System.arraycopy(actions, 0, args, head.length, actions.length);
        return FormRunner.run(args);
    }

    @Test
    void savedRoleHoldsItsCommonRolesAndOrgs() {
        // The := form passes a JSON array as the value: here the two role ids and the one org id.
        String out = edit("set", "number=BRN", "set", "name=Planners", "set", "rolef7:=[\"BR1\",\"BR2\"]", "set", "orgf7:=[7001]", "op", "save");
        assertTrue(out.contains("operation save: success"), out);
        // The header row must be stored with fusertype '1' and enabled; any other value makes the
        // count 0.
        assertEquals(1, count("select count(*) from t_perm_bizrole where fnumber = 'BRN' and fusertype = '1' and fenable = '1'"));
        // The role has one row per common role, so both BR1 and BR2 must be stored for the count
        // to reach 2.
        assertEquals(2, count("select count(*) from t_perm_bizrolecomrole c join t_perm_bizrole b on b.fid = c.fid"
                + " where b.fnumber = 'BRN' and c.froleid in ('BR1', 'BR2') and c.fenable = '1'"));
        // The org row must be on the bos_org dimension, with sub-orgs not included.
        assertEquals(1, count("select count(*) from t_perm_bizroleorg o join t_perm_bizrole b on b.fid = o.fid"
                + " where b.fnumber = 'BRN' and o.forgid = 7001 and o.fdimtype = 'bos_org' and o.fisincludesuborg = '0'"));
    }

    @Test
    void roleWithoutCommonRolesIsNotSaved() {
        String out = edit("set", "number=BRX", "set", "name=Empty", "set", "orgf7:=[7001]", "op", "save");
        // The validation message and the cancelled save must both appear in the same run.
        assertTrue(out.contains("请配置“通用角色”") && out.contains("save cancelled"), out);
        // Zero proves that the cancel happened before any header row was written.
        assertEquals(0, count("select count(*) from t_perm_bizrole where fnumber = 'BRX'"));
    }
}
