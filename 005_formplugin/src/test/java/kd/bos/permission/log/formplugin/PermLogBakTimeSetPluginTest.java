/*
 * Drives the archive-period form through FormRunner as different users and checks the stored
 * business-type rows. A super user saves a period, and the value and modifier are read back. A
 * user who is not a super user gets the period field disabled.
 */
package kd.bos.permission.log.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.standin.FormRunner;
import kd.bos.standin.Store;

/** The archive period of a business type is saved and read back; only super users may change it. */
class PermLogBakTimeSetPluginTest {

    /**
     * User 300 is a super user; 301 is not.
     */
    @BeforeAll
    static void data() {
        Store.runScript("INSERT INTO t_sec_user (fid, fnumber, fusername, ftruename) VALUES (300, 'admin3', 'admin3', 'Admin'), (301, 'u3', 'u3', 'Li Si');"
                + "INSERT INTO t_perm_superuser (fid, fuserid) VALUES (3, 300);");
    }

    @Test
    void archivePeriodIsSavedAndReadBack() {
        // As 300: sets row 0's period to 30, selects two business types, then clicks query.
        String out = run("300", "set", "archivea_period@0=30", "set", "busitypeselect=admin_add,admin_del", "item", "toolbarap:query");

        // The output must show both selected types in the entry grid, with the period 30 on
        // admin_add.
        assertTrue(out.contains("entryentity: 2 rows") && out.contains("{archivea_period=30, busitype=admin_add"), out);
        // The period must reach t_permlog_busitype, with user 300 recorded as modifier below.
        assertEquals(30, (int) Store.query("select farchivea_period from t_permlog_busitype where fbusitype = 'admin_add'",
                new Object[0], rs -> rs.next() ? rs.getInt(1) : -1));
        assertEquals(300L, (long) Store.query("select fmodifierid from t_permlog_busitype where fbusitype = 'admin_add'",
                new Object[0], rs -> rs.next() ? rs.getLong(1) : -1));
    }

    @Test
    void periodIsLockedForUsersWhoAreNoSuperUsers() {
        // User 301 only opens the form, with no actions.
        String out = run("301");

        // The whole archivea_period column (row -1) must be disabled.
        assertTrue(out.contains("archivea_period[-1].enable=false"), out);
    }

    /**
     * Sets the current user, then passes FormRunner the plugin class, the form id and the actions,
     * in that order.
     */
    private static String run(String userId, String... actions) {
        RequestContext rc = new RequestContext();
        rc.setUserId(userId);
        RequestContext.set(rc);
        String[] args = new String[actions.length + 2];
        args[0] = PermLogBakTimeSetPlugin.class.getName();
        args[1] = "formId=permlog_baktime_set";
        System.arraycopy(actions, 0, args, 2, actions.length);
        return FormRunner.run(args);
    }
}
