/*
 * Seeds one system cloud, app APPA with a small menu tree, two forms and entities, and a
 * three-admin scheme whose detail names only perm_role. It then clicks the unassigned-check button
 * and expects exactly one listed menu. Store.runScript writes the rows, RequestContext.set fixes
 * the current user, and FormRunner.run drives the plugin from an argument list. FormRunner.run
 * returns a text log that the assertion searches.
 */
package kd.bos.permission.formplugin.plugin.admin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.standin.FormRunner;
import kd.bos.standin.Store;

/** The check lists the menus of system apps whose entity the three-admin scheme detail leaves out. */
class AdminSchemeDataCheckPluginTest {

    @Test
    void menusOfEntitiesOutsideTheSchemeAreListed() {
        // Menu M0 has a blank form id and is the parent of M1 and M2. M1 opens f_user, whose form
        // design points to entity E1 numbered bos_user, and M2 opens f_role, which leads to
        // perm_role. The scheme detail lists only perm_role under APPA, so bos_user is the one
        // entity left out.
        Store.runScript(
                "INSERT INTO t_sec_user (fid, fnumber, fusername, ftruename) VALUES (10, 'cosmic', 'cosmic', 'Cosmic');"
                + "INSERT INTO t_meta_bizcloud (fid, fnumber, fname) VALUES ('83bfebc800000bac', 'SYS', 'System');"
                + "INSERT INTO t_meta_bizcloud_l (fid, flocaleid, fname) VALUES ('83bfebc800000bac', 'zh_CN', 'System cloud');"
                + "INSERT INTO t_meta_bizapp (fid, fnumber, fname, fbizcloudid, ftype) VALUES ('APPA', 'appa', 'App A', '83bfebc800000bac', '0');"
                + "INSERT INTO t_meta_bizapp_l (fid, flocaleid, fname) VALUES ('APPA', 'zh_CN', 'App A');"
                + "INSERT INTO t_meta_menuruntime (fid, fappid, fformid, fparentid, fname) VALUES ('M0', 'appa', ' ', ' ', 'Users'), ('M1', 'appa', 'f_user', 'M0', 'User list'), ('M2', 'appa', 'f_role', 'M0', 'Role list');"
                + "INSERT INTO t_meta_menuruntime_l (fid, flocaleid, fname) VALUES ('M0', 'zh_CN', 'Users'), ('M1', 'zh_CN', 'User list'), ('M2', 'zh_CN', 'Role list');"
                + "INSERT INTO t_meta_formdesign (fid, fnumber, fentityid) VALUES ('F1', 'f_user', 'E1'), ('F2', 'f_role', 'E2');"
                + "INSERT INTO t_meta_entitydesign (fid, fnumber, fbizappid) VALUES ('E1', 'bos_user', 'APPA'), ('E2', 'perm_role', 'APPA');"
                + "INSERT INTO t_meta_mainentityinfo_l (fid, flocaleid, fname) VALUES ('bos_user', 'zh_CN', 'User'), ('perm_role', 'zh_CN', 'Role');"
                + "INSERT INTO t_meta_bizunitrelform (fid, fbizappid, fformid) VALUES ('R1', 'APPA', 'E1'), ('R2', 'APPA', 'E2');"
                + "INSERT INTO t_perm_adminscheme (fid, fnumber, fname, fenable) VALUES (586840171824022528, 'THREE', 'Three admins', '1');"
                + "INSERT INTO t_perm_adminschemeentry (fentryid, fid, fseq, fadmintype) VALUES (9971, 586840171824022528, 1, 1);"
                + "INSERT INTO t_perm_adminschemedetail (fdetailid, fentryid, fseq, fbizappid, fentitynum, fpermitemid) VALUES (9972, 9971, 1, 'APPA', 'perm_role', 'P1');"
                + "INSERT INTO t_meta_mainentityinfo (fid, fnumber, fname) VALUES ('perm_role', 'perm_role', 'Role');");
        // User 10 matches the seeded cosmic row and must be on the context before the run starts.
        RequestContext rc = new RequestContext();
        rc.setUserId("10");
        RequestContext.set(rc);

        // The arguments are the plugin class, the form id, then the action "click" with the button
        // key.
        String out = FormRunner.run(new String[] {AdminSchemeDataCheckPlugin.class.getName(), "formId=perm_adminschemedatacheck",
                "click", "btn_threeadmin_unassigned"});

        // The menu path joins the parent and child names with two dashes, giving Users--User list.
        // The log is also the failure message, so a mismatch prints what the form produced.
        assertTrue(out.contains("entry_threeadmin_unassign: 1 rows") && out.contains("entitynum=bos_user, entityofapp=App A, menupath=Users--User list"), out);
    }
}
