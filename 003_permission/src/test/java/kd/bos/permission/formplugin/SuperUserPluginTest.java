/*
 * Covers adding full-function users through SuperUserPlugin and removing them on the
 * SuperUserCardPlugin card. User 9500 is already a superuser, holds admin tag '1' and is the
 * acting user; scheme 586817719983145984 is merged as enabled with admin type 1. The tests add
 * 9501 twice, try an add while acting as 9501, and delete the first card row. Tests that switch
 * user set 9500 back before asserting.
 */
package kd.bos.permission.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.standin.FormRunner;
import kd.bos.standin.Store;

/** A full-function user added by the admin the enabled admin scheme allows. */
class SuperUserPluginTest {

    @BeforeAll
    static void data() {
        Store.runScript("INSERT INTO t_sec_user (fid, fnumber, fusername, ftruename) VALUES (9500, 'root9', 'root9', 'Root'), (9501, 'sam', 'sam', 'Sam');"
                + "INSERT INTO t_sec_user_l (fid, flocaleid, ftruename) VALUES (9500, 'zh_CN', 'Root'), (9501, 'zh_CN', 'Sam');"
                + "INSERT INTO t_perm_superuser (fid, fuserid) VALUES ('9500', 9500);"
                + "MERGE INTO t_perm_adminscheme (fid, fnumber, fname, fenable) KEY (fid) VALUES (586817719983145984, 'AS1', 'Default', '1');"
                + "INSERT INTO t_perm_adminschemeentry (fentryid, fid, fseq, fadmintype) VALUES (95001, 586817719983145984, 1, 1);"
                + "INSERT INTO t_perm_useradmintag (fid, fentryid, fuserid, fadmintag) VALUES (9500, 95002, 9500, '1');");
        RequestContext rc = new RequestContext();
        rc.setUserId("9500");
        RequestContext.set(rc);
    }

    /**
     * Sets the user field to the given bos_user id and clicks save.
     */
    private static String add(String user) {
        return FormRunner.run(new String[] {SuperUserPlugin.class.getName(), "formId=perm_superuser",
                "set", "user=@bos_user:" + user, "click", "btnsave"});
    }

    @Test
    void userSavedAsSuperUserOnceOnly() {
        String out = add("9501");
        // A successful add returns the user id and closes the form.
        assertTrue(out.contains("returned: 9501") && out.contains("closed"), out);
        assertEquals(1, (int) Store.query("select count(*) from t_perm_superuser where fuserid = 9501", null, rs -> rs.next() ? rs.getInt(1) : -1));
        // The second add of 9501 must be refused; the count was checked before it.
        assertTrue(add("9501").contains("已存在"));
    }

    @Test
    void openingRefusedToOthersRunsNoSave() {
        Store.runScript("INSERT INTO t_sec_user (fid, fnumber, fusername, ftruename) VALUES (9503, 'ivy', 'ivy', 'Ivy');");
        // Acting as 9501, who has no admin tag row, the screen must refuse to open.
        RequestContext.get().setUserId("9501");
        String out = add("9503");
        RequestContext.get().setUserId("9500");
        // The refusal happens at open, so nothing is returned.
        assertTrue(out.contains("open cancelled: 您无法使用该功能，只有“Root”才可以使用。") && !out.contains("returned"), out);
        assertEquals(0, (int) Store.query("select count(*) from t_perm_superuser where fuserid = 9503", null, rs -> rs.next() ? rs.getInt(1) : -1));
    }

    @Test
    void cardListsSuperUsersAndDeletesTheRemovedOne() {
        Store.runScript("INSERT INTO t_sec_user (fid, fnumber, fusername, ftruename) VALUES (9502, 'zed', 'zed', 'Zed');"
                + "INSERT INTO t_perm_superuser (fid, fuserid) VALUES ('9502', 9502);");
        // Counts before the delete, because the total depends on which other tests have already
        // added superusers.
        int before = Store.query("select count(*) from t_perm_superuser", null, rs -> rs.next() ? rs.getInt(1) : -1);
        // Deletes row 0 of the card's entry list; the assert expects that row to be user 9502.
        String out = FormRunner.run(new String[] {SuperUserCardPlugin.class.getName(), "formId=perm_superusercard",
                "row", "entryentity:0", "op", "deleteentry"});
        assertTrue(out.contains("userfnumber=zed") && out.contains("删除成功"), out);
        // Exactly one superuser row must be gone after the delete.
        assertEquals(before - 1, (int) Store.query("select count(*) from t_perm_superuser", null, rs -> rs.next() ? rs.getInt(1) : -1));
    }
}
