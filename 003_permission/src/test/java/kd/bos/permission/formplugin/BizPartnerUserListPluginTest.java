/*
 * Tests the partner user list while logged in as super user 3157. Partner 3150 has two users:
 * 3158, flagged as admin, and 3159, not flagged. Deleting the admin user is refused with a tip.
 * Deleting the other user through the delete operation succeeds and leaves only 3158 in the table.
 * A second case checks that the admin is still protected when a different tree node is focused.
 */
package kd.bos.permission.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.standin.FormRunner;
import kd.bos.standin.Store;

/** A partner's users are listed under it; its admin user cannot be deleted, another user can. */
class BizPartnerUserListPluginTest {

    @BeforeAll
    static void data() {
        // MERGE with KEY (fid) inserts or replaces each user by id, so users already present do
        // not cause a duplicate-key failure.
        Store.runScript("MERGE INTO t_sec_user (fid, fnumber, fusername, ftruename) KEY (fid) VALUES (3157, 'f15puadm', 'f15puadm', 'F15 PU admin');"
                + "MERGE INTO t_sec_user (fid, fnumber, fusername, ftruename) KEY (fid) VALUES (3158, 'f15pu1', 'f15pu1', 'F15 partner admin');"
                + "MERGE INTO t_sec_user (fid, fnumber, fusername, ftruename) KEY (fid) VALUES (3159, 'f15pu2', 'f15pu2', 'F15 partner user');"
                + "INSERT INTO t_perm_superuser (fid, fuserid) VALUES (3157, 3157);"
                + "INSERT INTO t_bd_bizpartner (fid, fnumber, fname) VALUES (3150, 'f15p', 'F15 partner');"
                + "INSERT INTO t_sec_bizpartneruser (fid, fuserid, fbizpartnerid, forgid, fisadmin, fenable) VALUES"
                + " (3158, 3158, 3150, 1, '1', '1'), (3159, 3159, 3150, 1, '0', '1');");
        RequestContext rc = new RequestContext();
        rc.setUserId("3157");
        RequestContext.set(rc);
    }

    /**
     * Builds the steps to focus node 3150, select the given row and press tbldel. The extra steps
     * are appended by copying into a longer array.
     */
    private static String delete(String row, String... then) {
        String[] args = {BizPartnerUserListPlugin.class.getName(), "formId=bos_bizpartneruser", "node", "treeview:3150",
                "row", "billlistap:" + row, "item", "tbldel"};
        String[] all = java.util.Arrays.copyOf(args, args.length + then.length);
        System.arraycopy(then, 0, all, args.length, then.length);
        return FormRunner.run(all);
    }

    @Test
    void thePartnersAdminUserIsKept() {
        String out = delete("3158");
        // Both users must appear in the list, and trying to delete 3158 must produce the admin
        // tip.
        assertTrue(out.contains("{id=3158}") && out.contains("{id=3159}") && out.contains("tip: 管理员用户不能删除。"), out);
        // Deleting 3159 runs the "delete" operation, which must report success for exactly one
        // row.
        out = delete("3159", "op", "delete");
        assertTrue(!out.contains("管理员用户不能删除") && out.contains("operation delete on 1 rows: success [3159]"), out);
        // group_concat over the partner's rows must give just "3158", showing the admin row
        // survived.
        assertEquals("3158", Store.query("select group_concat(fid) from t_sec_bizpartneruser where fbizpartnerid = 3150", null,
                rs -> rs.next() ? rs.getString(1) : null));
    }

    @Test
    void theAdminUserIsKeptWithTheRootFocused() {
        // The same delete attempt on 3158, but with the tree focused on the node id given below
        // rather than on partner 3150.
        String out = FormRunner.run(new String[] {BizPartnerUserListPlugin.class.getName(), "formId=bos_bizpartneruser",
                "node", "treeview:8609760E-EF83-4775-A9FF-CCDEC7C0B689", "row", "billlistap:3158", "item", "tbldel"});
        assertTrue(out.contains("tip: 管理员用户不能删除。"), out);
    }
}
