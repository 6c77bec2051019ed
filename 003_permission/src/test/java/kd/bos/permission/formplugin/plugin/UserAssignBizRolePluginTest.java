/*
 * Super user 7110 opens the business-role assignment form for user 7210, who already holds role
 * 7700, within app ubapp. The test simulates the role picker closing with 7701 chosen, saves, and
 * counts the bindings in t_perm_userbizrole. Both roles are seeded enabled with user type '1'.
 */
package kd.bos.permission.formplugin.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.standin.FormRunner;
import kd.bos.standin.Store;

/** Business roles of a user, one added on the screen; saving replaces the user's bindings. */
class UserAssignBizRolePluginTest {

    @BeforeAll
    static void data() {
        Store.runScript("INSERT INTO t_sec_user (fid, fnumber, fusername, ftruename, fenable) VALUES (7110, 'ua', 'ua', 'Uma Admin', '1'),"
                + " (7210, 'uc', 'uc', 'Ugo Clerk', '1');"
                + "INSERT INTO t_perm_superuser (fid, fuserid) VALUES (7110, 7110);"
                + "INSERT INTO t_meta_bizapp (fid, fnumber, fname, fbizcloudid) VALUES ('UBAPP', 'ubapp', 'Role app', 'SYS');"
                + "INSERT INTO t_perm_bizrole (fid, fnumber, fname, fenable, fusertype) VALUES (7700, 'ub1', 'Auditors', '1', '1'), (7701, 'ub2', 'Planners', '1', '1');"
                + "INSERT INTO t_perm_userbizrole (fid, fuserid, fbizroleid) VALUES (7800, 7210, 7700);");
        RequestContext rc = new RequestContext();
        rc.setUserId("7110");
        RequestContext.set(rc);
    }

    @Test
    void addedRoleIsBoundBesideTheHeldOne() {
        // "callback" with CloseCallBackId_addBizRole=rows:7701 stands for the add dialog closing
        // with row 7701 selected. The save is pressed after that on toolbar maintoolbar.
        String out = FormRunner.run(new String[] {UserAssignBizRolePlugin.class.getName(), "formId=perm_userassignbizrole", "appId=ubapp",
                "paramUserId=7210", "callback", "CloseCallBackId_addBizRole=rows:7701", "item", "maintoolbar:baritem_save"});
        // Both roles must be listed on the screen as {id number name}, the held one and the added
        // one, before the save reports success.
        assertTrue(out.contains("{7700 ub1 Auditors}") && out.contains("{7701 ub2 Planners}") && out.contains("保存成功"), out);
        // A count of 2 shows that saving kept the held role 7700 beside the new 7701 rather than
        // leaving only the newly added one.
        assertEquals(2, (int) Store.query("select count(*) from t_perm_userbizrole where fuserid = 7210 and fbizroleid in (7700, 7701)",
                null, rs -> rs.next() ? rs.getInt(1) : -1));
    }
}
