/*
 * Opens the perm_rolegroup list twice in one test, first as clerk 3137 and then as 3136, who has a
 * row in t_perm_superuser. Only the user in the shared request context changes between the two
 * runs; the seeded rows stay the same.
 */
package kd.bos.permission.formplugin.plugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.standin.FormRunner;
import kd.bos.standin.Store;

/** A list reserved to super users does not open for another user; a super user opens it. */
class UrlCheckPermPluginTest {

    @Test
    void aRestrictedListOpensForSuperUsersOnly() {
        Store.runScript("MERGE INTO t_sec_user (fid, fnumber, fusername, ftruename) KEY (fid) VALUES (3136, 'f13su', 'f13su', 'F13 Super');"
                + "MERGE INTO t_sec_user (fid, fnumber, fusername, ftruename) KEY (fid) VALUES (3137, 'f13cl', 'f13cl', 'F13 Clerk');"
                + "INSERT INTO t_perm_superuser (fid, fuserid) VALUES (3136, 3136);");
        RequestContext.set(new RequestContext());
        RequestContext.get().setUserId("3137");
        String out = FormRunner.run(new String[] {UrlCheckPermPlugin.class.getName(), "formId=perm_rolegroup", "kind=list"});
        // The expected refusal reads "The current user is not a full-function user and has no
        // access."
        assertTrue(out.contains("open cancelled: 当前用户不是全功能用户，无权访问。"), out);
        // The same context object is reused, so setting the user id is enough to switch identity
        // for the second run.
        RequestContext.get().setUserId("3136");
        out = FormRunner.run(new String[] {UrlCheckPermPlugin.class.getName(), "formId=perm_rolegroup", "kind=list"});
        assertTrue(!out.contains("open cancelled"), out);
    }
}
