/*
 * Tests the operation-rule assignment screen and the three exception screens, acting as user 3125,
 * who is in admin group 3000003125 of scheme 3125 while t_perm_oldadminenable is set to '0'. Rule
 * F12AR starts without a t_perm_operationruleobj row, and F12BR already has object F12BO. The
 * first test shows that enabling creates the object row. The second writes exception users,
 * groups, roles and directors under F12BO. Each screen is a separate FormRunner run, and results
 * are read back through Store.
 */
package kd.bos.permission.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.standin.FormRunner;
import kd.bos.standin.Store;

/** An entity's operation rules are listed under its tree node; enabling one applies it to the entity. */
class OperationRuleAssignPluginTest {

    /**
     * MERGE rows replace any row with the same key, so the user, old-admin flag, bos_user entity
     * and role hold these values whatever was stored before; the other rows are plain inserts.
     */
    @BeforeAll
    static void data() {
        Store.runScript("MERGE INTO t_sec_user (fid, fnumber, fusername, ftruename) KEY (fid) VALUES (3125, 'f12asg', 'f12asg', 'F12 Assigner');"
                + "MERGE INTO t_perm_oldadminenable (fid, fenable) KEY (fid) VALUES (1, '0');"
                + "INSERT INTO t_perm_adminscheme (fid, fnumber, fname, fenable) VALUES (3125, 'f12s', 'F12 scheme', '1');"
                + "INSERT INTO t_perm_admingroup (fid, fnumber, fname, flevel, fadminscheme, fadmintype) VALUES (3000003125, 'f12g', 'F12 g', 1, 3125, 1);"
                + "INSERT INTO t_perm_useradmingroup (fid, fuserid, fadmingroupid) VALUES (3125, 3125, 3000003125);"
                + "INSERT INTO t_meta_bizapp (fid, fnumber, fname, fmasterid) VALUES ('F12A', 'f12a', 'F12 app', 'F12A');"
                + "MERGE INTO t_meta_mainentityinfo (fid, fnumber, fname, fdentityid, fbizappid) KEY (fid) VALUES ('bos_user', 'bos_user', 'User', 'bos_user', 'F3C1');"
                + "INSERT INTO t_perm_operationrule (fid, fname, foperationtype, foperationkey, fentitytypeid, fbizappid, frule) VALUES ('F12AR',"
                + " 'F12 enabled only', 'disable', 'disable', 'bos_user', 'F12A', '{\"filterRow\":[{\"fieldName\":\"enable\",\"compareType\":\"=\",\"value\":[{\"value\":\"1\"}]}]}');"
                + "INSERT INTO t_perm_operationrule_l (fpkid, fid, flocaleid, fname) VALUES ('F12ARL', 'F12AR', 'zh_CN', 'F12 enabled only');"
                + "INSERT INTO t_perm_operationrule (fid, fname, foperationtype, foperationkey, fentitytypeid, fbizappid, frule) VALUES ('F12BR',"
                + " 'F12 other', 'delete', 'delete', 'bos_user', 'F12A', '{\"filterRow\":[]}');"
                + "INSERT INTO t_perm_operationruleobj (fid, foperationruleid, fentitytypeid, fbizappid, fobjenabled) VALUES ('F12BO', 'F12BR', 'bos_user', 'F12A', '1');"
                + "INSERT INTO t_sec_usergroup (fid, fnumber, fname) VALUES (3000003126, 'f12ug', 'F12 group');"
                + "INSERT INTO t_org_org (fid, fnumber, fname) VALUES (3126, 'f12org', 'F12 org');"
                + "INSERT INTO t_sec_userposition (fentryid, fid, fseq, fdptid, fposition, fisincharge) VALUES (3126, 3125, 1, 3126, 'Lead', '1');"
                + "MERGE INTO t_perm_role (fid, fnumber, fname, fenable) KEY (fid) VALUES ('F12R', 'f12role', 'F12 role', '1');");
        // The old-admin flag is cached, and clearing the cache makes the '0' just merged take
        // effect for these runs.
        CacheMrg.clearHasEnableOldAdmin();
        RequestContext rc = new RequestContext();
        rc.setUserId("3125");
        RequestContext.set(rc);
    }

    @AfterAll
    static void oldAdminModelAsBefore() {
        // Deletes the flag row and clears the cache again, so later classes read the state without
        // this row instead of a cached '0'.
        Store.runScript("DELETE FROM t_perm_oldadminenable WHERE fid = 1;");
        CacheMrg.clearHasEnableOldAdmin();
    }

    @Test
    void enablingARuleAppliesItToTheEntity() {
        // Opens the bos_user node under app F12A, sets enable on list row 0, then opens the same
        // node again so the list is reloaded after the change.
        String out = FormRunner.run(new String[] {OperationRuleAssignPlugin.class.getName(), "formId=perm_operationruleassign",
                "node", "operationrule_tree:bos_user|bos_user@F12A#entity", "set", "enable@0:=true", "node", "operationrule_tree:bos_user|bos_user@F12A#entity"});
        // The first listing must show F12AR by name and id, and the enable must report success.
        assertTrue(out.contains("name=F12 enabled only") && out.contains("operationrule_id=F12AR") && out.contains("success: 启用成功。"), out);
        // the list reopens after the enable, the rule shown as enabled
        assertTrue(out.contains("{enable=true, exceptrole=") && !out.contains("failed"), out);
        // Joins entity, app and enabled flag of the object row now stored for F12AR; the result is
        // null when no row exists.
        assertEquals("bos_user|F12A|1", Store.query("select fentitytypeid || '|' || fbizappid || '|' || fobjenabled from t_perm_operationruleobj"
                + " where foperationruleid = ?", new Object[] {"F12AR"}, rs -> rs.next() ? rs.getString(1) : null));
    }

    @Test
    void exceptionUsersRolesAndDirectorsAreSavedOnTheirScreens() {
        // All three screens get the same custom parameter, so their rows are stored under object
        // F12BO.
        String obj = "CustParam_OperationRuleObjId=F12BO";
        // Sets user 3125, adds group 3000003126 through the btnnew_usrgrp lookup callback, then
        // confirms with btnok.
        FormRunner.run(new String[] {OperationRuleExcUserEditPlugin.class.getName(), "formId=perm_exceptuser_edit", obj,
                "set", "userref=@bos_user:3125", "item", "btnnew_usrgrp", "callback", "btnnew_usrgrp=rows:3000003126", "click", "btnok"});
        // The btnnew lookup returns role F12R as the exception role.
        FormRunner.run(new String[] {OperationRuleExcRoleEditPlugin.class.getName(), "formId=perm_exceptrole_edit", obj,
                "item", "btnnew", "callback", "btnnew=rows:F12R", "click", "btnok"});
        // Only the user is set here; the expected org 3126 matches the department of the seeded
        // position row for user 3125.
        FormRunner.run(new String[] {OperationRuleDirectorEditPlugin.class.getName(), "formId=perm_director_edit", obj,
                "set", "userref=@bos_user:3125", "click", "btnok"});
        // Each scalar subquery must find exactly one row; the expected shape is
        // user|group|role|director@org.
        assertEquals("3125|3000003126|F12R|3125@3126", Store.query("select (select fuserid from t_perm_exceptuser where foperationruleobjid = 'F12BO')"
                + " || '|' || (select fusergroupid from t_perm_oprexusrgrp where foperationruleobjid = 'F12BO')"
                + " || '|' || (select froleid from t_perm_oprexrole where foperationruleobjid = 'F12BO')"
                + " || '|' || (select fdirectorid || '@' || forgid from t_perm_director where foperationruleobjid = 'F12BO')",
                null, rs -> rs.next() ? rs.getString(1) : null));
    }
}
