package kd.bos.permission.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.standin.FormRunner;
import kd.bos.standin.Store;

/** Users added to a user group on its assign-users screen. */
class UsrGrpAssignUserPluginTest {

    @BeforeAll
    static void data() {
        // 8200 is already a member of group 8500; 8201 is not.
        Store.runScript("INSERT INTO t_sec_user (fid, fnumber, fusername, ftruename, fenable) VALUES (8100, 'ga', 'ga', 'Gil Admin', '1'),"
                + " (8200, 'gm', 'gm', 'Mia Member', '1'), (8201, 'gn', 'gn', 'Ned New', '1');"
                + "INSERT INTO t_perm_superuser (fid, fuserid) VALUES (8100, 8100);"
                + "INSERT INTO t_sec_usergroup (fid, fnumber, fname) VALUES (8500, 'G85', 'Buyers');"
                + "INSERT INTO t_sec_usergroupstaff (fid, fuserid, fusergroupid) VALUES (8501, 8200, 8500);");
        RequestContext rc = new RequestContext();
        rc.setUserId("8100");
        RequestContext.set(rc);
    }

    @Test
    void pickedUsersJoinTheGroupBesideItsMembers() {
        // Group id, number and name come in as screen parameters; 8201 comes back from the user
        // picker and OK saves both.
        String out = FormRunner.run(new String[] {UsrGrpAssignUserPlugin.class.getName(), "formId=perm_usrgrpassignuser", "usrgrpid=8500",
                "usrgrpnumber=G85", "usrgrpname=Buyers", "callback", "userAdd=rows:8201", "click", "btnok"});
        assertTrue(out.contains("Mia Member") && out.contains("Ned New") && out.contains("closed"), out);
        assertEquals(2, (int) Store.query("select count(*) from t_sec_usergroupstaff where fusergroupid = 8500 and fuserid in (8200, 8201)",
                null, rs -> rs.next() ? rs.getInt(1) : -1));
    }
}
