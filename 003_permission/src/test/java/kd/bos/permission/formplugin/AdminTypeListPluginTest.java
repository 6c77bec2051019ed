/*
 * Checks the admin type list for two users. User 9600 carries admin tag '10'. User 9601 carries
 * tag '9611 ', with a trailing space. The list is opened once for each user.
 */
package kd.bos.permission.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.standin.FormRunner;
import kd.bos.standin.Store;

/** The admin type list, open to the cosmic admin only, shows each type's user name as its number. */
class AdminTypeListPluginTest {

    @BeforeAll
    static void data() {
        // Admin type 9611 is tied to user 9601 only through that user's tag row, and the test
        // expects the list to show 9601's user name "sysadm" as that type's number.
        Store.runScript("INSERT INTO t_sec_user (fid, fnumber, fusername, ftruename) VALUES (9600, 'cosmic', 'cosmic', 'Cosmic'), (9601, 'sys', 'sysadm', 'Sys');"
                + "INSERT INTO t_sec_user_u (fid, fusername) VALUES (9600, 'cosmic'), (9601, 'sysadm');"
                + "INSERT INTO t_perm_admintype (fid, fnumber, fname) VALUES (9610, '10', 'cosmic admin'), (9611, '1', 'system admin');"
                + "INSERT INTO t_perm_useradmintag (fid, fentryid, fuserid, fadmintag) VALUES (9600, 96001, 9600, '10'), (9601, 96002, 9601, '9611 ');");
    }

    /**
     * Sets the current user, then runs the list form and returns its output.
     */
    private static String open(String user) {
        RequestContext rc = new RequestContext();
        rc.setUserId(user);
        RequestContext.set(rc);
        return FormRunner.run(new String[] {AdminTypeListPlugin.class.getName(), "formId=perm_admintype", "kind=list"});
    }

    @Test
    void cosmicAdminSeesUserNamesOthersAreTurnedAway() {
        String out = open("9600");
        // The listed row for type 9611 must carry number sysadm.
        assertTrue(out.contains("{id=9611, number=sysadm}"), out);
        // Opening as 9601, whose tag is not '10', must be cancelled with the not-a-cosmic-admin
        // message.
        assertTrue(open("9601").contains("open cancelled: 当前用户非cosmic管理员"));
    }
}
