/*
 * Seeds an admin user and role F4IR1, then feeds one role-permission record as JSON to the import
 * action. It checks the reported success and the stored detail rows.
 */
package kd.bos.permission.formplugin.plugin.impexp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.standin.FormRunner;
import kd.bos.standin.Store;

/** Imported function permissions of a role are stored, their detail rows carrying the role. */
class RolePermImportPluginTest {

    @BeforeAll
    static void data() {
        // Role F4IR1 is enabled with status C and is the role the imported record points to.
        Store.runScript("MERGE INTO t_sec_user (fid, fnumber, fusername, ftruename, fenable) KEY (fid) VALUES (3480, 'f4iadm', 'f4iadm', 'F4 Admin', '1');"
                + "MERGE INTO t_perm_role (fid, fnumber, fname, fenable, fstatus) KEY (fid) VALUES ('F4IR1', 'f4ibuyer', 'Buyer', '1', 'C');");
        RequestContext rc = new RequestContext();
        rc.setUserId("3480");
        RequestContext.set(rc);
    }

    @Test
    void importedDetailRowsCarryTheRole() {
        // importdata is a JSON array holding one record numbered f4irp for role F4IR1, with two
        // permission items on pur_order. BillFormId names the form the rows are imported into.
        String out = FormRunner.run(new String[] {RolePermImportPlugin.class.getName(), "formId=perm_roleperm", "BillFormId=perm_roleperm",
                "importdata=[{\"roleid\":\"F4IR1\",\"number\":\"f4irp\",\"roleperm\":[{\"entity\":\"pur_order\",\"permitem\":\"47150e89000000ac\"},"
                        + "{\"entity\":\"pur_order\",\"permitem\":\"4715a0df000000ac\"}]}]",
                "import"});

        assertTrue(out.contains("\"success\":true"), out);
        // The join to the header requires both header and detail to carry F4IR1. Exactly two rows
        // must match, one per imported item, and -1 stands for an empty result.
        assertEquals(2, (int) Store.query("select count(*) from t_perm_rolepermdetial d join t_perm_roleperm p on p.fid = d.fid"
                + " where p.fnumber = 'f4irp' and p.froleid = 'F4IR1' and d.froleid = 'F4IR1' and d.fentitytypeid = 'pur_order'",
                null, rs -> rs.next() ? rs.getInt(1) : -1));
    }
}
