/*
 * Runs the role edit form as super user 300 against two seeded roles: RA, enabled and assigned to
 * user 301, and RB, disabled. Each test passes EDIT as the first runner argument and then form
 * actions, and checks the store with count(). The tests cover saving a new role together with its
 * name row and one t_perm_roleperm row, confirmed deletion of RA with its user assignment, refusal
 * to delete RB, and opening the screen as an admin of group 7. The group test switches the shared
 * request user to 307 and then, in finally, restores user 300 and the old-admin flag state, so the
 * other tests keep running as 300.
 */
package kd.bos.permission.formplugin.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.standin.FormRunner;
import kd.bos.standin.Store;

/** The role screens as the Host's form command runs them. */
class RoleEditPluginTest {

    /**
     * Every run starts with this plugin class name; the other tests pass no formId and name the
     * record only through id=.
     */
    private static final String EDIT = RoleEditPlugin.class.getName();

    @BeforeAll
    static void data() {
        Store.runScript("INSERT INTO t_sec_user (fid, fnumber, fusername) VALUES (300, 'adm', 'adm'), (301, 'u1', 'u1');"
                + "INSERT INTO t_perm_superuser (fid, fuserid) VALUES (300, 300);"
                + "INSERT INTO t_perm_role (fid, fnumber, fenable, fstatus, ftype) VALUES ('RA', 'RA', '1', 'C', '1'), ('RB', 'RB', '0', 'C', '1');"
                + "INSERT INTO t_perm_role_l (fpkid, fid, flocaleid, fname) VALUES ('la', 'RA', 'zh_CN', 'Clerk'), ('lb', 'RB', 'zh_CN', 'Old');"
                + "INSERT INTO t_perm_userrole (fid, fuserid, froleid, forgid) VALUES ('UA', 301, 'RA', 1);");
        RequestContext rc = new RequestContext();
        rc.setUserId("300");
        RequestContext.set(rc);
    }

    /**
     * Returns the first column of the first row; -1 appears only if the query returns no row,
     * which a count(*) query never does.
     */
    private static int count(String sql) {
        return Store.query(sql, null, rs -> rs.next() ? rs.getInt(1) : -1);
    }

    @Test
    void newRoleIsSavedWithItsNameAndFunctionPermissionHeader() {
        // The name is given as a locale-to-text JSON map and ends up in t_perm_role_l as 'Auditor'
        // for the role numbered RN. "保存成功" reads "saved successfully".
        String out = FormRunner.run(new String[] {EDIT, "set", "number=RN", "set", "name:={\"zh_CN\":\"Auditor\"}",
                "set", "datachangeflag:=false", "item", "tbmain:bar_save"});
        assertTrue(out.contains("保存成功"), out);
        assertEquals(1, count("select count(*) from t_perm_role r join t_perm_role_l l on l.fid = r.fid"
                + " where r.fnumber = 'RN' and r.fenable = '1' and l.fname = 'Auditor'"));
        // Exactly one function-permission header row must exist for the new role, joined back
        // through its fid.
        assertEquals(1, count("select count(*) from t_perm_roleperm p join t_perm_role r on r.fid = p.froleid where r.fnumber = 'RN'"));
    }

    @Test
    void deletingARoleAsksFirstAndRemovesItsAssignments() {
        // "yes" answers the YesNo confirm with callback id CallBackId_del. Only after that do RA
        // and its assignment UA disappear, as the two counts check.
        String out = FormRunner.run(new String[] {EDIT, "id=RA", "item", "tbmain:baritem_delete", "yes"});
        assertTrue(out.contains("confirm (YesNo, id CallBackId_del)"), out);
        assertEquals(0, count("select count(*) from t_perm_role where fid = 'RA'"));
        assertEquals(0, count("select count(*) from t_perm_userrole where froleid = 'RA'"));
    }

    @Test
    void anAdminOfAGroupWithASmallIdOpensTheScreen() {
        // User 307 is in admin group 7 of scheme 3071. The group's fid is a single digit, where
        // the other admin groups seeded in this package use far longer ids. App F1SAL is seeded so
        // it can show up among the apps the admin is in charge of.
        Store.runScript("INSERT INTO t_sec_user (fid, fnumber, fusername) VALUES (307, 'ga7', 'ga7');"
                + "MERGE INTO t_perm_oldadminenable (fid, fenable) KEY (fid) VALUES (1, '0');"
                + "INSERT INTO t_meta_bizapp (fid, fnumber, fname, fmasterid) VALUES ('F1SAL', 'f1sal', 'F1 Sales', 'F1SAL');"
                + "INSERT INTO t_perm_adminscheme (fid, fnumber, fname, fenable) VALUES (3071, 'AS307', 'Scheme', '1');"
                + "INSERT INTO t_perm_admingroup (fid, fnumber, fname, flevel, fadminscheme, fadmintype) VALUES (7, 'AG7', 'Sales admins', 1, 3071, 1);"
                + "INSERT INTO t_perm_useradmingroup (fid, fuserid, fadmingroupid) VALUES (3072, 307, 7);");
        CacheMrg.clearHasEnableOldAdmin();
        RequestContext.get().setUserId("307");
        // The finally block puts back user 300, deletes the flag row and clears the cache even
        // when the assertion fails, because the other tests in this class share that context and
        // store.
        try {
            String out = FormRunner.run(new String[] {EDIT, "formId=perm_role"});
            assertTrue(out.contains("pageCache_adminChargeApp = [") && out.contains("\"F1SAL\"") && !out.contains("failed:"), out);
        } finally {
            RequestContext.get().setUserId("300");
            Store.runScript("DELETE FROM t_perm_oldadminenable WHERE fid = 1");
            CacheMrg.clearHasEnableOldAdmin();
        }
    }

    @Test
    void aDisabledRoleIsNotDeleted() {
        // No "yes" step follows, so the refusal must come before any confirm is shown. The message
        // reads "The current role is disabled and cannot be deleted", and RB's count stays at 1.
        String out = FormRunner.run(new String[] {EDIT, "id=RB", "item", "tbmain:baritem_delete"});
        assertTrue(out.contains("当前角色已禁用，无法删除"), out);
        assertEquals(1, count("select count(*) from t_perm_role where fid = 'RB'"));
    }
}
