package kd.bos.permission.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.standin.FormRunner;
import kd.bos.standin.Store;

/** F8: a user group's members as the Host's form command edits them. */
class UsrGrpAssignUserPluginTest {

    @BeforeAll
    static void data() {
        Store.runScript("INSERT INTO t_sec_user (fid, fnumber, fusername, ftruename, fenable) VALUES (310, 'ga', 'ga', 'Admin', '1'),"
                + " (311, 'g1', 'g1', 'Zhang San', '1'), (312, 'g2', 'g2', 'Li Si', '1');"
                + "INSERT INTO t_perm_superuser (fid, fuserid) VALUES (310, 310);"
                + "INSERT INTO t_sec_usergroup (fid, fnumber, fname, fenable, fstatus, flevel, fisleaf) VALUES (31, 'G31', 'Buyers', '1', 'C', 1, '1');"
                + "INSERT INTO t_sec_usergroupstaff (fid, fuserid, fusergroupid, ffromtype) VALUES (311, 311, 31, '1'), (312, 312, 31, '1');"
                + "INSERT INTO t_meta_entity (fnumber, ftype, fkey, fdata) VALUES ('perm_usrgrpassignuser', 'entitymap', 'perm_usrgrpassignuser',"
                + " '{\"fields\": {}, \"entries\": {\"entryentity\": {\"fields\": {\"user\": {\"column\": \"fuserid\", \"ref\": \"bos_user\"},"
                + " \"department\": {\"column\": \"fdeptid\", \"ref\": \"bos_org\"}, \"job\": \"fjob\"}}}}');");
        RequestContext rc = new RequestContext();
        rc.setUserId("310");
        RequestContext.set(rc);
    }

    @Test
    void aMemberDeletedOnTheScreenLeavesTheGroupOnOk() {
        String out = FormRunner.run(new String[] {UsrGrpAssignUserPlugin.class.getName(), "formId=perm_usrgrpassignuser", "usrgrpid=31",
                "usrgrpnumber=G31", "usrgrpname=Buyers", "row", "entryentity:1", "op", "deleteentry", "click", "btnok"});
        assertTrue(out.contains("closed"), out);
        String left = Store.query("select fuserid from t_sec_usergroupstaff where fusergroupid = 31", null,
                rs -> rs.next() && !rs.isLast() ? null : rs.getString(1));
        assertTrue(out.contains("[0] {department=null, id=0, job=null, user={" + left + " "), out);
    }
}
