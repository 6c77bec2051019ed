/*
 * Seeds users, roles, a business role and an admin group into the store, then runs the enable,
 * disable and delete operations on perm_role through OperationServiceHelper. It checks each
 * outcome against the stored t_perm_role rows. The test runs as user 100 first, then as user 102,
 * to show that an admin-group restriction blocks a change. as installs the acting user before each
 * batch of operations, and enable reads fenable back from the table.
 */
package kd.bos.permission.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Store;

/** The role operations as the platform runs them, with the plug-ins the entity map registers. */
class RoleOperationTest {

    /**
     * R1 starts disabled and R2 is enabled with no references. R3 is assigned to user 101 (Zhang
     * San), and R4 is used by business role BR01. User 102 sits in admin group 20, whose R1 row
     * has fismodifiable '0'. These references cause the delete errors and the refusal checked
     * below.
     */
    private static final String DATA = String.join("\n",
            "INSERT INTO t_sec_user (fid, fnumber, fusername, ftruename) VALUES (100, 'admin', 'admin', 'Admin'), (101, 'u1', 'u1', 'Zhang San'), (102, 'adm2', 'adm2', 'Li Si');",
            "INSERT INTO t_perm_role (fid, fnumber, fname, fenable) VALUES ('R1', 'R1', 'Clerk', '0'), ('R2', 'R2', 'Unused', '1'), ('R3', 'R3', 'Sales', '1'), ('R4', 'R4', 'Buyer', '1');",
            "INSERT INTO t_perm_userrole (fid, fuserid, froleid, forgid) VALUES ('UR1', 101, 'R3', 1);",
            "INSERT INTO t_perm_bizrole (fid, fnumber, fname) VALUES (500, 'BR01', 'Purchasing');",
            "INSERT INTO t_perm_bizrolecomrole (fentryid, fid, fseq, froleid) VALUES (501, 500, 1, 'R4');",
            "INSERT INTO t_perm_adminscheme (fid, fnumber, fname, fenable) VALUES (1, 'AS01', 'Admin scheme', '1');",
            "INSERT INTO t_perm_admingroup (fid, fnumber, fname, fadminscheme) VALUES (20, 'AG01', 'Branch admins', 1);",
            "INSERT INTO t_perm_useradmingroup (fid, fuserid, fadmingroupid) VALUES (21, 102, 20);",
            "INSERT INTO t_perm_admingrouprole (fid, fadmingroupid, froleid, fismodifiable) VALUES (22, 20, 'R1', '0');");

    @Test
    void enableDisableAndDeleteCheck() {
        Store.pool();
        Store.runScript(DATA);
        as("100");
        // R1 goes from '0' to '1' and R3 from '1' to '0'; the next two assertions read the stored
        // flags, not the result.
        assertTrue(OperationServiceHelper.executeOperate("enable", "perm_role", new Object[] {"R1"}, null).isSuccess());
        assertTrue(OperationServiceHelper.executeOperate("disable", "perm_role", new Object[] {"R3"}, null).isSuccess());
        assertEquals("1", enable("R1"));
        assertEquals("0", enable("R3"));

        // Only R2 has no references, so the batch partly succeeds: isSuccess is false, yet R2 is
        // deleted and listed in getSuccessPkIds.
        OperationResult del = OperationServiceHelper.executeOperate("delete", "perm_role", new Object[] {"R2", "R3", "R4"}, null);
        assertFalse(del.isSuccess());
        assertEquals(List.of("R2"), del.getSuccessPkIds());
        // Each error becomes "pk message", and the list is sorted so the assertion does not depend
        // on the order the errors were reported in.
        List<String> errors = del.getAllErrorOrValidateInfo().stream().map(i -> i.getPkValue() + " " + i.getMessage()).sorted().collect(Collectors.toList());
        assertEquals(List.of("R3 存在引用不能被删除。该通用角色已分配给用户:“Zhang San”。",
                "R4 存在引用不能被删除。该通用角色被业务角色（编码：BR01）所引用。"), errors);
        // R2 is gone but the refused R3 and R4 remain, so a failure on some rows does not undo the
        // deletion of the others.
        assertEquals(List.of("R1", "R3", "R4"), Store.query("select fid from t_perm_role order by fid", null,
                rs -> Store.rows(rs).stream().map(r -> (String) r[0]).collect(Collectors.toList())));

        // An administrator whose admin group may not modify R1 cannot disable it.
        as("102");
        // Admin group 20 holds R1 as not modifiable, so user 102's disable is refused.
        OperationResult refused = OperationServiceHelper.executeOperate("disable", "perm_role", new Object[] {"R1"}, null);
        assertFalse(refused.isSuccess());
        // get(0) needs at least one error entry; the refusal must supply it.
        IOperateInfo error = refused.getAllErrorOrValidateInfo().get(0);
        assertEquals("当前管理员不允许修改该通用角色。", error.getMessage());
        // R1 keeps the '1' set by the earlier enable, so the refused disable wrote nothing.
        assertEquals("1", enable("R1"));
    }

    /**
     * Builds a new RequestContext carrying only the user id and sets it as current; later calls
     * act as that user until as is called again.
     */
    private static void as(String userId) {
        RequestContext rc = new RequestContext();
        rc.setUserId(userId);
        RequestContext.set(rc);
    }

    /**
     * Returns the first row's fenable for the role id, or null when no row matches.
     */
    private static String enable(String roleId) {
        return Store.query("select fenable from t_perm_role where fid = ?", new Object[] {roleId}, rs -> rs.next() ? rs.getString(1) : null);
    }
}
