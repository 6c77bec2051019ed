/*
 * Runs UserAssignUsrGrpPlugin through FormRunner as superuser 8110 for user 8310, who already
 * belongs to group 8510. One test selects group 8511 on the tree, adds and saves it, then checks
 * the shown groups, the closed form and both stored memberships. The other test adds two group
 * standards that each have a group named "Depot". It picks one standard and then searches,
 * checking that the tree shows only that standard's group.
 */
package kd.bos.permission.formplugin.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.standin.FormRunner;
import kd.bos.standin.Store;

/** A user's groups shown, one picked on the group tree and added; saving keeps the user in both. */
class UserAssignUsrGrpPluginTest {

    @BeforeAll
    static void data() {
        // 8110 is a superuser, which is the only admin right seeded. Group 8511 has no members,
        // and 8310's single membership is in 8510.
        Store.runScript("INSERT INTO t_sec_user (fid, fnumber, fusername, ftruename, fenable) VALUES (8110, 'ha', 'ha', 'Hal Admin', '1'),"
                + " (8310, 'hc', 'hc', 'Hana Clerk', '1');"
                + "INSERT INTO t_perm_superuser (fid, fuserid) VALUES (8110, 8110);"
                + "INSERT INTO t_sec_usergroup (fid, fnumber, fname) VALUES (8510, 'G851', 'Buyers'), (8511, 'G852', 'Sellers');"
                + "INSERT INTO t_sec_usergroupstaff (fid, fuserid, fusergroupid) VALUES (8520, 8310, 8510);");
        RequestContext rc = new RequestContext();
        rc.setUserId("8110");
        RequestContext.set(rc);
    }

    @Test
    void groupPickedOnTheTreeIsAddedToTheUser() {
        // The user ids, names and numbers are passed as form parameters. The steps then select
        // tree node 8511, press btnadd and press btnsave.
        String out = FormRunner.run(new String[] {UserAssignUsrGrpPlugin.class.getName(), "formId=bos_userassignusrgrp", "userIds=8310",
                "userNames=Hana", "userNumbers=hc", "node", "usergrouptree:8511", "click", "btnadd", "click", "btnsave"});
        // Both groups must appear and the form must close after the save.
        assertTrue(out.contains("{8510 G851 Buyers}") && out.contains("{8511 G852 Sellers}") && out.contains("closed"), out);
        // A count of 2 means the existing 8510 membership was kept and 8511 was added.
        assertEquals(2, (int) Store.query("select count(*) from t_sec_usergroupstaff where fuserid = 8310 and fusergroupid in (8510, 8511)",
                null, rs -> rs.next() ? rs.getInt(1) : -1));
    }

    @Test
    void theTreeSearchesTheStandardPickedLast() {
        // Each standard gets one group whose name contains "Depot", and the _l rows give both
        // groups a zh_CN name.
        Store.runScript("INSERT INTO t_perm_usrgrpstd (fid, fnumber, fname) VALUES (8530, 'STD853', 'Sites'), (8531, 'STD8531', 'Teams');"
                + "INSERT INTO t_sec_usergroup (fid, fnumber, fname, fusrgrpstdid) VALUES (8532, 'G8532', 'Depot east', 8530), (8533, 'G8533', 'Depot west', 8531);"
                + "INSERT INTO t_sec_usergroup_l (fpkid, fid, flocaleid, fname) VALUES ('8532', 8532, 'zh_CN', 'Depot east'), ('8533', 8533, 'zh_CN', 'Depot west');");
        // The standard is set to 8531 (Teams) before the keyword search runs.
        String out = FormRunner.run(new String[] {UserAssignUsrGrpPlugin.class.getName(), "formId=bos_userassignusrgrp", "userIds=8310",
                "set", "usrgrpstd=8531", "search", "searchap=Depot"});
        // Only the Teams group 8533 may appear, and no failure may be reported.
        assertTrue(out.contains("8533 Depot west") && !out.contains("Depot east") && !out.contains("failed"), out);
    }
}
