/*
 * Drives the user-group edit, list and tree plugins through FormRunner, mostly as superuser 330,
 * checking results in Store. The save tests cover stored defaults and refusals for a duplicate
 * number or name. One checks the function-permission check, run as user 332 without the "new" item
 * and as 331, who has it through role RG3. The list test runs the assignrole operation as two
 * administrators in turn to show the lock taken by the first. Each test that switches users or the
 * old-admin flag puts them back before its assertions, so a failure does not leave another user or
 * mode for later tests.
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

/** A user group entered on its screen, as the Host's form command runs it. */
class UserGroupEditPluginTest {

    /**
     * Class name passed as the first FormRunner argument by the edit tests.
     */
    private static final String EDIT = UserGroupEditPlugin.class.getName();

    @BeforeAll
    static void data() {
        // Group 33 (number G33, name Buyers33) is what the duplicate tests collide with. Role RG3
        // links bos_usrgrp to the item with id 47156aff000000ac through t_perm_rolepermdetial, and
        // user 331 holds RG3 on org 1.
        Store.runScript("INSERT INTO t_sec_user (fid, fnumber, fusername, fenable) VALUES (330, 'ug0', 'ug0', '1');"
                + "INSERT INTO t_perm_superuser (fid, fuserid) VALUES ('330', 330);"
                + "INSERT INTO t_sec_usergroup (fid, fnumber, fname, fenable, fstatus, flevel, fisleaf) VALUES (33, 'G33', 'Buyers33', '1', 'C', 1, '1');"
                + "INSERT INTO t_sec_usergroup_l (fpkid, fid, flocaleid, fname) VALUES (33, 33, 'zh_CN', 'Buyers33');"
                // New groups are a controlled function; user 331 holds it through role RG3, user 332 does not
                + "INSERT INTO t_sec_user (fid, fnumber, fusername, fenable) VALUES (331, 'ug1', 'ug1', '1'), (332, 'ug2', 'ug2', '1');"
                + "INSERT INTO t_perm_permitem (fid, fnumber, fname) VALUES ('47156aff000000ac', 'new', 'New');"
                + "INSERT INTO t_perm_functionperm (fid, fentitytypeid, fpermitemid) VALUES ('FUG3', 'bos_usrgrp', '47156aff000000ac');"
                + "INSERT INTO t_perm_role (fid, fnumber, fname, fenable) VALUES ('RG3', 'grpkeeper3', 'Group keeper', '1');"
                + "INSERT INTO t_perm_userrole (fid, fuserid, froleid, forgid, fdimtype) VALUES ('URG3', 331, 'RG3', 1, 'bos_org');"
                + "INSERT INTO t_perm_rolepermdetial (fentryid, fid, froleid, fentitytypeid, fpermitemid) VALUES ('RDG3', 'RPG3', 'RG3', 'bos_usrgrp', '47156aff000000ac');");
        // 330 is a superuser, so the saves that run as 330 pass the permission check.
        RequestContext rc = new RequestContext();
        rc.setUserId("330");
        RequestContext.set(rc);
    }

    /**
     * Runs a single count query and returns -1 when it yields no row.
     */
    private static int count(String sql) {
        return Store.query(sql, null, rs -> rs.next() ? rs.getInt(1) : -1);
    }

    @Test
    void aNewGroupIsSavedWithItsName() {
        // name is set as a locale-keyed JSON value, here zh_CN only.
        String out = FormRunner.run(new String[] {EDIT, "formId=bos_usrgrp", "set", "number=G34", "set", "name:={\"zh_CN\":\"Sellers34\"}", "op", "save"});
        assertTrue(out.contains("operation save: success"), out);
        // The join proves the zh_CN name was stored in t_sec_usergroup_l for the new group.
        assertEquals(1, count("select count(*) from t_sec_usergroup g join t_sec_usergroup_l l on l.fid = g.fid"
                + " where g.fnumber = 'G34' and l.fname = 'Sellers34'"));
        // The test never sets enabled, status or fseted_usrsycrule, so '1', 'C' and '0' must come
        // from the save.
        assertEquals(1, count("select count(*) from t_sec_usergroup where fnumber = 'G34' and fenable = '1' and fstatus = 'C' and fseted_usrsycrule = '0'"));
    }

    @Test
    void aSaveAsksTheFormFacadeForTheNewItem() {
        // Opened under the tree list as parent. The same script runs twice, first as 332 and then
        // as 331.
        String[] save = {EDIT, "formId=bos_usrgrp", "parentFormId=bos_usergroup_treelist", "set", "number=G38", "set", "name:={\"zh_CN\":\"Planners38\"}", "op", "save"};
        // 332 holds no role with the "new" item on bos_usrgrp, so the save must be refused.
        RequestContext.get().setUserId("332");
        String out = FormRunner.run(save);
        // The refusal message names the entity and the item name "New".
        assertTrue(out.contains("operation save refused: 无“bos_usrgrp”的“New”权限，请联系管理员。"), out);
        assertEquals(0, count("select count(*) from t_sec_usergroup where fnumber = 'G38'"));
        // 331 gets the item through role RG3, so the same script now saves.
        RequestContext.get().setUserId("331");
        out = FormRunner.run(save);
        // Switched back before the assertions, so a failing assert still leaves 330 for the other
        // tests.
        RequestContext.get().setUserId("330");
        assertTrue(out.contains("operation save: success"), out);
        assertEquals(1, count("select count(*) from t_sec_usergroup where fnumber = 'G38'"));
    }

    @Test
    void aNumberOrNameInUseIsRefused() {
        // Number G33 is taken by group 33, so the save is refused with a number-exists message.
        String out = FormRunner.run(new String[] {EDIT, "formId=bos_usrgrp", "set", "number=G33", "set", "name:={\"zh_CN\":\"Other\"}", "op", "save"});
        assertTrue(out.contains("“编码”已存在。"), out);
        // Number G35 is new but the zh_CN name Buyers33 is taken, so the save is refused on the
        // name.
        out = FormRunner.run(new String[] {EDIT, "formId=bos_usrgrp", "set", "number=G35", "set", "name:={\"zh_CN\":\"Buyers33\"}", "op", "save"});
        assertTrue(out.contains("“名称”已存在。"), out);
        // The refused G35 must not have been stored.
        assertEquals(0, count("select count(*) from t_sec_usergroup where fnumber in ('G35')"));
    }

    /** The group list: a selected group's roles open under a lock on it; a second administrator gets the lock's message. */
    @Test
    void theListAssignsRolesToTheSelectedGroupUnderALock() {
        // Two admins share leaf admin group ugag. Standard 3380 holds groups North (3383) and
        // South (3384).
        Store.runScript("INSERT INTO t_sec_user (fid, fnumber, fusername, fenable) VALUES (3380, 'ugadm1', 'ugadm1', '1'), (3381, 'ugadm2', 'ugadm2', '1');"
                + "MERGE INTO t_perm_oldadminenable (fid, fenable) KEY (fid) VALUES (1, '0');"
                + "INSERT INTO t_perm_adminscheme (fid, fnumber, fname, fenable) VALUES (338, 'AS338', 'Scheme', '1');"
                + "INSERT INTO t_perm_admingroup (fid, fnumber, fname, flevel, fadminscheme, fadmintype, fisleaf) VALUES (3000003380, 'ugag', 'UG admins', 1, 338, 1, '1');"
                + "INSERT INTO t_perm_useradmingroup (fid, fuserid, fadmingroupid) VALUES (3380, 3380, 3000003380), (3381, 3381, 3000003380);"
                + "INSERT INTO t_perm_usrgrpstd (fid, fnumber, fname) VALUES (3380, 'STD338', 'Regions');"
                + "INSERT INTO t_sec_usergroup (fid, fnumber, fname, fusrgrpstdid) VALUES (3383, 'G3383', 'North', 3380), (3384, 'G3384', 'South', 3380);");
        // Selects the tab for standard 3380, selects row 1, then runs assignrole. The assertion
        // below shows that row 1 is South, 3384.
        String[] open = {UserGroupListNewPlugin.class.getName(), "formId=bos_usrgrplist", "tab", "tabap:3380", "row", "treeentryentity:1", "op", "assignrole"};
        // Clears the cached old-admin flag so the '0' merged above takes effect for both runs.
        CacheMrg.clearHasEnableOldAdmin();
        RequestContext.get().setUserId("3380");
        // The first run opens the role form and takes the lock on group 3384 as user 3380.
        String first = FormRunner.run(open);
        RequestContext.get().setUserId("3381");
        // The second run, as 3381, meets that lock, because the first run's form never closed.
        String second = FormRunner.run(open);
        // User and flag are restored before the assertions so a failure cannot leak them to other
        // tests.
        RequestContext.get().setUserId("330");
        Store.runScript("DELETE FROM t_perm_oldadminenable WHERE fid = 1;");
        CacheMrg.clearHasEnableOldAdmin();
        // The first run must open perm_usrgrpassignrole in a new main tab with usrgrpid 3384, and
        // show no lock message.
        assertTrue(first.contains("usrgrp={3384 G3384 South}") && first.contains("opened: FormShowParameter perm_usrgrpassignrole MainNewTabPage \"分配通用角色\" {usrgrpid=3384}")
                && !first.contains("is locked"), first);
        // The second administrator's message names the operation and the user 3380 holding the
        // lock.
        assertTrue(second.contains("message: The data (bos_usrgrp 3384) is locked by assignrole of user 3380."), second);
    }

    /** The group tree searched after another standard is picked lists only that standard's groups. */
    @Test
    void theTreeSearchesTheStandardPickedLast() {
        Store.runScript("INSERT INTO t_perm_usrgrpstd (fid, fnumber, fname) VALUES (3390, 'STD339', 'Sites'), (3391, 'STD3391', 'Teams');"
                + "INSERT INTO t_sec_usergroup (fid, fnumber, fname, fusrgrpstdid) VALUES (3392, 'G3392', 'Depot east', 3390), (3393, 'G3393', 'Depot west', 3391);"
                + "INSERT INTO t_sec_usergroup_l (fpkid, fid, flocaleid, fname) VALUES ('3392', 3392, 'zh_CN', 'Depot east'), ('3393', 3393, 'zh_CN', 'Depot west');");
        // The same screen id as the user-assign form, but run with UserGroupTemplateTreePlugin and
        // kind=list.
        String out = FormRunner.run(new String[] {UserGroupTemplateTreePlugin.class.getName(), "formId=bos_userassignusrgrp", "kind=list",
                "set", "usrgrpstd=3391", "search", "searchap=Depot"});
        // Only the Teams standard's group 3393 may appear after the search.
        assertTrue(out.contains("3393 Depot west") && !out.contains("Depot east") && !out.contains("failed"), out);
    }
}
