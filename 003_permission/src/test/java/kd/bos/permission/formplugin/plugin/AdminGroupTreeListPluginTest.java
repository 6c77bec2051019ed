/*
 * Seeds admin 9200 in top group 9900000000011 (a leaf of scheme 9300), user 9201, and old admin
 * mode off, then sets 9200 as the current user for both tests. The first test drives
 * AdminGroupTreeListPlugin to add a picked user to the focused group. The second saves a new group
 * through AdminGroupEditPlugin under that group. The two tests touch different rows, so neither
 * depends on the other's result.
 */
package kd.bos.permission.formplugin.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.standin.FormRunner;
import kd.bos.standin.Store;

/** The admin group tree of an admin, an admin added to a group, and a group made under it. */
class AdminGroupTreeListPluginTest {

    @BeforeAll
    static void data() {
        Store.runScript("INSERT INTO t_sec_user (fid, fnumber, fusername, ftruename, fenable) VALUES (9200, 'aa', 'aa', 'Ada Admin', '1'),"
                + " (9201, 'an', 'an', 'Nia New', '1');"
                + "MERGE INTO t_perm_oldadminenable (fid, fenable) KEY (fid) VALUES (1, '0');"
                + "INSERT INTO t_perm_adminscheme (fid, fnumber, fname, fenable) VALUES (9300, 'AS9', 'Scheme', '1');"
                + "INSERT INTO t_perm_admingroup (fid, fnumber, fname, flevel, fadminscheme, fadmintype, fisleaf, flongnumber)"
                + " VALUES (9900000000011, 'top9', 'Top admins', 1, 9300, 1, '1', 'top9');"
                + "INSERT INTO t_perm_useradmingroup (fid, fuserid, fadmingroupid) VALUES (9400, 9200, 9900000000011);");
        // The cached old-admin flag is cleared so that the '0' merged above takes effect for this
        // class.
        CacheMrg.clearHasEnableOldAdmin();
        RequestContext rc = new RequestContext();
        rc.setUserId("9200");
        RequestContext.set(rc);
    }

    @AfterAll
    static void oldAdminModeBack() {
        Store.runScript("DELETE FROM t_perm_oldadminenable WHERE fid = 1");
        CacheMrg.clearHasEnableOldAdmin();
    }

    private static int count(String sql) {
        // The callback gives the first column of the first row, or -1 when no row comes back.
        return Store.query(sql, null, rs -> rs.next() ? rs.getInt(1) : -1);
    }

    @Test
    void adminPickedOnTheTreeJoinsTheFocusedGroup() {
        // Tree node keys are the group id followed by "_1", as the output line "9900000000011_1
        // Top admins" shows. Focusing it, then answering the bos_usertreelistf7 picker with user
        // 9201, adds that user to the group.
        String out = FormRunner.run(new String[] {AdminGroupTreeListPlugin.class.getName(), "formId=perm_useradmingroup",
                "adminScheme=9300", "node", "treeview:9900000000011_1", "callback", "bos_usertreelistf7=rows:9201"});
        assertTrue(out.contains("9900000000011_1 Top admins") && out.contains("添加成功"), out);
        assertEquals(1, count("select count(*) from t_perm_useradmingroup where fuserid = 9201 and fadmingroupid = 9900000000011"));
    }

    @Test
    void groupMadeOnTheEditScreenSitsUnderItsParent() {
        // focusNodeToBeParent makes 9900000000011 the new group's parent. The actions fill number
        // and name and run the save operation.
        String out = FormRunner.run(new String[] {AdminGroupEditPlugin.class.getName(), "formId=perm_admingroup", "adminScheme=9300",
                "adminType=1", "focusNodeToBeParent=9900000000011", "set", "number=sub9", "set", "name=Branch admins", "op", "save"});
        assertTrue(out.contains("operation save: success"), out);
        // The new group gets level 1 + 1 = 2. Its long number is the parent's 'top9' plus '.' plus
        // its own 'sub9'. It starts as a leaf and takes the admin type passed in.
        assertEquals(1, count("select count(*) from t_perm_admingroup where fnumber = 'sub9' and fparentid = 9900000000011"
                + " and flevel = 2 and flongnumber = 'top9.sub9' and fisleaf = '1' and fadmintype = 1"));
        // The parent was seeded as a leaf ('1'), so it must be marked '0' once it has a child.
        assertEquals(1, count("select count(*) from t_perm_admingroup where fid = 9900000000011 and fisleaf = '0'"));
    }
}
