/*
 * Drives the assign-users form of a user group through FormRunner and then checks group membership
 * in the store. The first test runs as superuser 8100, picks user 8201 and confirms. The second
 * turns on settings that show only the orgs an admin is in charge of, runs as an admin whose org
 * has no users, and confirms that existing members stay. settingsAsBefore undoes those settings
 * and the cached flag, and resets the user both right after that run and after all tests, so no
 * later test sees them.
 */
package kd.bos.permission.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.param.ParameterOrgUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.standin.FormRunner;
import kd.bos.standin.Store;

/** Users added to a user group on its assign-users screen. */
class UsrGrpAssignUserPluginTest {

    @BeforeAll
    static void data() {
        // Admin 8100 is a superuser, group 8500 has member 8200, and user 8201 is the one picked
        // in the first test.
        Store.runScript("INSERT INTO t_sec_user (fid, fnumber, fusername, ftruename, fenable) VALUES (8100, 'ga', 'ga', 'Gil Admin', '1'),"
                + " (8200, 'gm', 'gm', 'Mia Member', '1'), (8201, 'gn', 'gn', 'Ned New', '1');"
                + "INSERT INTO t_perm_superuser (fid, fuserid) VALUES (8100, 8100);"
                + "INSERT INTO t_sec_usergroup (fid, fnumber, fname) VALUES (8500, 'G85', 'Buyers');"
                + "INSERT INTO t_sec_usergroupstaff (fid, fuserid, fusergroupid) VALUES (8501, 8200, 8500);");
        RequestContext rc = new RequestContext();
        rc.setUserId("8100");
        RequestContext.set(rc);
    }

    @AfterAll
    static void settingsAsBefore() {
        // Removes the rows the second test adds, by their fixed ids; the delete statements match
        // nothing if they were never inserted.
        Store.runScript("DELETE FROM t_perm_oldadminenable WHERE fid = 1;"
                + "DELETE FROM t_bas_sysparameter WHERE fid = 8600;DELETE FROM t_bas_sysparaconsole WHERE fid = 8600;");
        // The old-admin flag is cached, so it must be cleared or the next reader keeps the value
        // that was in force before.
        CacheMrg.clearHasEnableOldAdmin();
        RequestContext rc = new RequestContext();
        rc.setUserId("8100");
        RequestContext.set(rc);
    }

    @Test
    void pickedUsersJoinTheGroupBesideItsMembers() {
        // The arguments are the plugin class, then form parameters, then a callback as if the user
        // picker returned row 8201, then a click on btnok.
        String out = FormRunner.run(new String[] {UsrGrpAssignUserPlugin.class.getName(), "formId=perm_usrgrpassignuser", "usrgrpid=8500",
                "usrgrpnumber=G85", "usrgrpname=Buyers", "callback", "userAdd=rows:8201", "click", "btnok"});
        // The list shows the existing member and the picked user, and the form closes.
        assertTrue(out.contains("Mia Member") && out.contains("Ned New") && out.contains("closed"), out);
        // Both memberships are stored, so adding 8201 kept 8200.
        assertEquals(2, (int) Store.query("select count(*) from t_sec_usergroupstaff where fusergroupid = 8500 and fuserid in (8200, 8201)",
                null, rs -> rs.next() ? rs.getInt(1) : -1));
    }

    @Test
    void anAdminInChargeOfNoUsersCancelsNoMembers() {
        // Admin 8110 is in group 8610 under 8609, in charge only of org 8601, which has no users.
        // The old admin mode is switched off, and the root-org parameter shows only the orgs an
        // admin is in charge of. Group 8510 has member 8202.
        Store.runScript("INSERT INTO t_sec_user (fid, fnumber, fusername, ftruename, fenable) VALUES (8110, 'gl', 'gl', 'Lea Local', '1'),"
                + " (8202, 'go', 'go', 'Olga Other', '1');"
                + "INSERT INTO t_sec_usergroup (fid, fnumber, fname) VALUES (8510, 'G86', 'Sellers');"
                + "INSERT INTO t_sec_usergroupstaff (fid, fuserid, fusergroupid) VALUES (8511, 8202, 8510);"
                + "MERGE INTO t_perm_oldadminenable (fid, fenable) KEY (fid) VALUES (1, '0');"
                + "INSERT INTO t_perm_adminscheme (fid, fnumber, fname, fenable) VALUES (8600, 'AS86', 'Scheme', '1');"
                + "INSERT INTO t_org_org (fid, fnumber, fname, fenable) VALUES (8601, 'O86', 'Empty branch', '1');"
                + "INSERT INTO t_perm_admingroup (fid, fnumber, fname, flevel, fparentid, fadminscheme, fadmintype) VALUES (8609, 'AG85', 'Top admins', 1, 0, 8600, 1),"
                + " (8610, 'AG86', 'Local admins', 2, 8609, 8600, 1);"
                + "INSERT INTO t_perm_admingrouporg (fid, fusergroupid, forgid) VALUES (8610, 8610, 8601);"
                + "INSERT INTO t_perm_useradmingroup (fid, fuserid, fadmingroupid) VALUES (8620, 8110, 8610);"
                + "INSERT INTO t_bas_sysparaconsole (fid, fformid, fappid) VALUES (8600, 'perm_sysparam', '83bfebc8000037ac');"
                + "INSERT INTO t_bas_sysparameter (fid, fparamid, forgid, fviewtypeid, factbookid, fdata) VALUES (8600, 8600, "
                + ParameterOrgUtils.getParamRootOrgId() + ", '15', 0, '{\"enablejustshowchargedorg\":true}');");
        // Clears the cached flag so that the old admin mode set to 0 just above is read.
        CacheMrg.clearHasEnableOldAdmin();
        RequestContext rc = new RequestContext();
        rc.setUserId("8110");
        RequestContext.set(rc);
        String out;
        // The finally block undoes the settings even when the run throws, before the assertions
        // look at the output.
        try {
            out = FormRunner.run(new String[] {UsrGrpAssignUserPlugin.class.getName(), "formId=perm_usrgrpassignuser", "usrgrpid=8510",
                    "usrgrpnumber=G86", "usrgrpname=Sellers", "click", "btnok"});
        } finally {
            settingsAsBefore();
        }
        // Olga is not shown to this admin, yet confirming the form does not remove her.
        assertTrue(!out.contains("Olga Other") && out.contains("closed"), out);
        assertEquals(1, (int) Store.query("select count(*) from t_sec_usergroupstaff where fusergroupid = 8510 and fuserid = 8202",
                null, rs -> rs.next() ? rs.getInt(1) : -1));
    }
}
