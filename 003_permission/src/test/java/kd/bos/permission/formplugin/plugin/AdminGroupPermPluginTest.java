/*
 * Seeds admin 9210 as a member of top group 9910000000011 in scheme 9310, a leaf sub group
 * 9910000000012 under it, extra user 9211, and old admin mode off. The current user is set once in
 * setup and shared by the test. The test first opens the admin group tree to learn its page id,
 * because the detail page takes it as oriPageId. It then saves an extra user on the sub group's
 * detail page and tries the same on the admin's own group.
 */
package kd.bos.permission.formplugin.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.standin.FormRunner;
import kd.bos.standin.Store;

/** An extra user given to a sub admin group on its detail page, opened from the admin group tree. */
class AdminGroupPermPluginTest {

    @BeforeAll
    static void data() {
        Store.runScript("INSERT INTO t_sec_user (fid, fnumber, fusername, ftruename, fenable) VALUES (9210, 'ab', 'ab', 'Abe Admin', '1'),"
                + " (9211, 'ae', 'ae', 'Eve Extra', '1');"
                + "MERGE INTO t_perm_oldadminenable (fid, fenable) KEY (fid) VALUES (1, '0');"
                + "INSERT INTO t_perm_adminscheme (fid, fnumber, fname, fenable) VALUES (9310, 'AS91', 'Scheme', '1');"
                + "INSERT INTO t_perm_admingroup (fid, fnumber, fname, flevel, fparentid, fadminscheme, fadmintype, fisleaf, flongnumber)"
                + " VALUES (9910000000011, 'top91', 'Top admins', 1, 0, 9310, 1, '0', 'top91'),"
                + " (9910000000012, 'sub91', 'Branch admins', 2, 9910000000011, 9310, 1, '1', 'top91.sub91');"
                + "INSERT INTO t_perm_useradmingroup (fid, fuserid, fadmingroupid) VALUES (9410, 9210, 9910000000011);");
        // The cached old-admin flag is cleared so that the '0' merged above is what the plugins
        // read.
        CacheMrg.clearHasEnableOldAdmin();
        RequestContext rc = new RequestContext();
        rc.setUserId("9210");
        RequestContext.set(rc);
    }

    @AfterAll
    static void oldAdminModeBack() {
        // Only the old-admin row is removed. The clear below drops the cached flag so later
        // classes do not read this class's value.
        Store.runScript("DELETE FROM t_perm_oldadminenable WHERE fid = 1");
        CacheMrg.clearHasEnableOldAdmin();
    }

    /**
     * Builds six head arguments (plugin, form, tree page id, group, parent and level), then
     * appends the actions. Two actions make eight arguments.
     */
    private static String detail(String treePage, String group, String parent, String level, String... actions) {
        String[] head = {AdminGroupPermPlugin.class.getName(), "formId=perm_admin_group_detail", "oriPageId=" + treePage,
                "adminGroupId=" + group, "adminGroupParentId=" + parent, "level=" + level};
        String[] args = new String[head.length + actions.length];
        System.arraycopy(head, 0, args, 0, head.length);
        System.arraycopy(actions, 0, args, head.length, actions.length);
        return FormRunner.run(args);
    }

    @Test
    void extraUserIsSavedForASubGroupOnly() {
        String tree = FormRunner.run(new String[] {AdminGroupTreeListPlugin.class.getName(), "formId=perm_useradmingroup"});
        // The tree output names the page it would open for a new group. The regex takes the page
        // id from it, e.g. "ADDNEW, page page7)" gives "page7", which is passed on as oriPageId.
        Matcher m = Pattern.compile("ADDNEW, page (page\\d+)\\)").matcher(tree);
        assertTrue(m.find(), tree);
        // The sub group is at level 2 under the top group. The actions switch to the admin-org
        // tab, answer the addUser picker with user 9211 and click save.
        String out = detail(m.group(1), "9910000000012", "9910000000011", "2",
                "tab", "tabap:tabpage_adminorg", "callback", "addUser=rows:9211", "item", "btn_save");
        assertTrue(out.contains("{9211 ae Eve Extra}") && out.contains("保存成功"), out);
        // The saved pair sits in t_perm_admingroupadduser, keyed by the group in fusergroupid.
        assertEquals(1, (int) Store.query("select count(*) from t_perm_admingroupadduser where fusergroupid = 9910000000012 and fuserid = 9211",
                null, rs -> rs.next() ? rs.getInt(1) : -1));

        // This time the target is the top group itself (parent 0, level 1), the group admin 9210
        // belongs to. The page must refuse access and not save.
        out = detail(m.group(1), "9910000000011", "0", "1", "tab", "tabap:tabpage_adminorg", "callback", "addUser=rows:9211", "item", "btn_save");
        assertTrue(out.contains("您无权访问该管理员组分组授权信息"), "an admin does not edit the group it belongs to: " + out);
    }
}
