/*
 * Checks the admin-tag screens in new admin mode: user 10 ('cosmic') hands admin type 2, held by
 * user 2, to user 9701, and gives type 3, which has no tag row, to a new user. Setup seeds users,
 * admin types 2 and 3, scheme 9703 with one group per type, user 2's tag, group and admin rows,
 * and turns old admin mode off. Each call to open puts a fresh RequestContext for the acting user
 * before FormRunner drives the plugin. Afterwards the old-admin row is removed and the scheme
 * disabled, while the seeded users and moved rows stay.
 */
package kd.bos.permission.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.standin.FormRunner;
import kd.bos.standin.Store;

/** Cosmic hands the virtual auditor role over to a real user. */
class UserAdminTagEditPluginTest {

    @BeforeAll
    static void data() {
        Store.runScript("MERGE INTO t_sec_user (fid, fnumber, fusername, ftruename, fphone, femail) KEY (fid) VALUES (10, 'cosmic', 'cosmic', 'Cosmic', '', ''),"
                + " (2, 'auditor', 'auditor', 'Auditor', '100', ''), (9701, 'al', 'al', 'Al', '13800000001', 'al@x.test');"
                + "MERGE INTO t_perm_admintype (fid, fnumber, fname) KEY (fid) VALUES (2, 'auditor', 'auditor'), (3, 'security', 'security');"
                + "INSERT INTO t_perm_useradmintag (fid, fentryid, fuserid, fadmintag) VALUES (1, 9702, 2, '2');"
                + "INSERT INTO t_perm_adminscheme (fid, fnumber, fname, fenable, fisallowbizoperate) VALUES (9703, 'AS', 'Scheme', '1', '1');"
                + "INSERT INTO t_perm_admingroup (fid, fnumber, fname, flevel, fadminscheme, fadmintype) VALUES (9704, 'aud', 'Auditors', 1, 9703, 2);"
                + "INSERT INTO t_perm_useradmingroup (fid, fuserid, fadmingroupid) VALUES (9705, 2, 9704);"
                + "INSERT INTO t_perm_admin (fid, fuserid, ftype, fadmintype) VALUES ('9706', 2, '10', 2), ('9707', 3, '10', 3);"
                + "INSERT INTO t_perm_admingroup (fid, fnumber, fname, flevel, fadminscheme, fadmintype) VALUES (9708, 'sec', 'Security', 1, 9703, 3);"
                + "MERGE INTO t_perm_oldadminenable (fid, fenable) KEY (fid) VALUES (1, '0');");
        // The old-admin flag is read through CacheMrg, so it is cleared here so that the plugins
        // read the '0' merged just above and not a value cached by an earlier test class.
        CacheMrg.clearHasEnableOldAdmin();
    }

    @AfterAll
    static void back() {
        // Only the old-admin row and the scheme's enable flag are reset, so the moved tag, admin
        // and group rows stay in the store after the class.
        Store.runScript("DELETE FROM t_perm_oldadminenable WHERE fid = 1; UPDATE t_perm_adminscheme SET fenable = '0' WHERE fid = 9703;");
        CacheMrg.clearHasEnableOldAdmin();
    }

    private static int count(String sql) {
        // The callback reads the first column of the first row, or gives -1 when the query returns
        // no row, so a missing count fails the equality check instead of throwing.
        return Store.query(sql, null, rs -> rs.next() ? rs.getInt(1) : -1);
    }

    /**
     * The user must be set before FormRunner runs, because the plugins check the current user on
     * open. The argument array is the plugin class, the form perm_admintype in EDIT status on pkId
     * 2, then the actions in order. For example, two actions give 4 + 2 = 6 arguments.
     */
    private static String open(String user, Class<?> plugin, String... actions) {
        RequestContext rc = new RequestContext();
        rc.setUserId(user);
        RequestContext.set(rc);
        String[] args = new String[actions.length + 4];
        args[0] = plugin.getName();
        args[1] = "formId=perm_admintype";
        args[2] = "status=EDIT";
        args[3] = "pkId=2";
        System.arraycopy(actions, 0, args, 4, actions.length);
        return FormRunner.run(args);
    }

    @Test
    void auditorRoleMovesToTheChosenUser() {
        // User 10 is the seeded 'cosmic' user. It picks user 9701 in the user field and saves, and
        // the test expects the form to close.
        String out = open("10", UserAdminTagEditPlugin.class, "set", "user=@bos_user:9701", "click", "btnsave");
        assertTrue(out.contains("closed"), out);
        // The new tag row names user 10 in ftransferorid, so the acting user is recorded as the
        // one who made the hand-over.
        assertEquals(1, count("select count(*) from t_perm_useradmintag where fuserid = 9701 and fadmintag = '2' and ftransferorid = 10"));
        // Admin row '9706' belonged to user 2. After the save the same row points at 9701 instead
        // of a new row being made.
        assertEquals(1, count("select count(*) from t_perm_admin where fid = '9706' and fuserid = 9701"));
        assertEquals(1, count("select count(*) from t_perm_useradmingroup where fuserid = 9701 and fadmingroupid = 9704"));
        // The old holder, user 2, ends up disabled.
        assertEquals(1, count("select count(*) from t_sec_user where fid = 2 and fenable = '0'"));
    }

    @Test
    void aTypeWithoutTagRowGetsOneForTheChosenUser() {
        // User 9709 is merged here, not in setup. Setup seeds a tag row only for type '2', so type
        // 3 starts with no holder.
        Store.runScript("MERGE INTO t_sec_user (fid, fnumber, fusername, ftruename, fphone, femail) KEY (fid) VALUES (9709, 'bo', 'bo', 'Bo', '13800000002', '')");
        // "pkId=3" comes after the fixed "pkId=2" in the argument array. The checks below are for
        // tag '3' and group 9708 (type 3), so the test expects the later value to take effect.
        String out = open("10", UserAdminTagEditPlugin.class, "pkId=3", "set", "user=@bos_user:9709", "click", "btnsave");
        assertTrue(out.contains("closed"), out);
        assertEquals(1, count("select count(*) from t_perm_useradmintag where fuserid = 9709 and fadmintag = '3'"));
        // Group 9708 is the type-3 group of scheme 9703, so the chosen user also joins that group.
        assertEquals(1, count("select count(*) from t_perm_useradmingroup where fuserid = 9709 and fadmingroupid = 9708"));
    }

    @Test
    void onlyCosmicOrVirtualAdminsOpenTheScreens() {
        // User 9701 is neither 'cosmic' nor an admin of any kind, so each screen must cancel its
        // open with its own refusal text.
        assertTrue(open("9701", UserAdminTagEditPlugin.class).contains("open cancelled: 当前用户不是cosmic"));
        assertTrue(open("9701", UserAdminTagsPlugin.class).contains("open cancelled: 当前用户不是虚拟管理员，也不是全功能用户"));
    }
}
