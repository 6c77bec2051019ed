/*
 * Seeds admin 3460, users 3461 and 3462, and password strategies 3461 ('Strong') and 3462
 * ('Weak'). It then drives AssignUserPlugin from the strategy list. One selected row opens a user
 * picker, and the picked users get that strategy. Two selected rows are refused before any picker
 * opens. Strategy ids happen to equal two user ids, so each check must be read as strategy id
 * against user id.
 */
package kd.bos.permission.formplugin.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.standin.FormRunner;
import kd.bos.standin.Store;

/** The password strategy selected in the list is given to the users picked for it; two strategies at once are refused. */
class AssignUserPluginTest {

    @BeforeAll
    static void data() {
        Store.runScript("MERGE INTO t_sec_user (fid, fnumber, fusername, ftruename, fenable) KEY (fid) VALUES (3460, 'f2padm', 'f2padm', 'F2 Admin', '1'),"
                + " (3461, 'f2pu1', 'f2pu1', 'Sun Ba', '1'), (3462, 'f2pu2', 'f2pu2', 'Zhou Jiu', '1');"
                + "MERGE INTO t_perm_pswstrategy (fid, fnumber, fname) KEY (fid) VALUES (3461, 'f2strong', 'Strong'), (3462, 'f2weak', 'Weak');");
        RequestContext rc = new RequestContext();
        rc.setUserId("3460");
        RequestContext.set(rc);
    }

    private static long strategyOf(long userId) {
        // This gives the strategy id stored on the user, or -1 when the user row is missing.
        return Store.query("select fpswstrategyid from t_sec_user where fid = ?", new Object[] {userId}, rs -> rs.next() ? rs.getLong(1) : -1L);
    }

    @Test
    void theSelectedStrategyIsGivenToThePickedUsers() {
        // Row 3461 selects the 'Strong' strategy. The toolbar button opens the user picker, and
        // its callback returns users 3461 and 3462.
        String out = FormRunner.run(new String[] {AssignUserPlugin.class.getName(), "formId=perm_pswstrategy", "row", "billlistap:3461",
                "item", "toolbar:bt_assign_member", "callback", "showUserF7TreeList=rows:3461,3462"});

        assertTrue(out.contains("callback=showUserF7TreeList list=bos_user") && out.contains("success: 分配成功。"), out);
        // The expected 3461 is the strategy id. Both picked users must carry it.
        assertEquals(3461L, strategyOf(3461));
        assertEquals(3461L, strategyOf(3462));
    }

    @Test
    void onlyOneStrategyAtATime() {
        // Selecting strategies 3461 and 3462 together must stop the assignment before the picker
        // opens. That is why the output may contain no "opened:" line.
        String out = FormRunner.run(new String[] {AssignUserPlugin.class.getName(), "formId=perm_pswstrategy", "row", "billlistap:3461,3462",
                "item", "toolbar:bt_assign_member"});

        // The refusal text must appear, and no picker may open.
        assertTrue(out.contains("只能选择一条密码策略分配成员。") && !out.contains("opened:"), out);
    }
}
