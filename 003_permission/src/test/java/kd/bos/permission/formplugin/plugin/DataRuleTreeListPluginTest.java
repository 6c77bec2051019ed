/*
 * Seeds lister 3105 as an admin of scheme 3105's group with old admin mode off, cloud F10C with
 * apps F10A and F10B, and the bos_user entity design linked to both apps. F10B is named in the
 * run-mode app blacklist parameter, and F10A holds one detail rule (3101) and one summary rule
 * (3102). Expanding the cloud node must list F10A but not F10B, and the list must filter to detail
 * rules only.
 */
package kd.bos.permission.formplugin.plugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.standin.FormRunner;
import kd.bos.standin.Store;

/** The data rule list shows detail rules only, under a tree of clouds and their apps (but those the run mode hides). */
class DataRuleTreeListPluginTest {

    @BeforeAll
    static void data() {
        // Both apps link form F10ED, so F10B has an entity too. The only reason for it to be
        // missing from the tree is the blacklist row.
        Store.runScript("MERGE INTO t_sec_user (fid, fnumber, fusername, ftruename) KEY (fid) VALUES (3105, 'f10list', 'f10list', 'F10 Lister');"
                + "MERGE INTO t_perm_oldadminenable (fid, fenable) KEY (fid) VALUES (1, '0');"
                + "INSERT INTO t_perm_adminscheme (fid, fnumber, fname, fenable) VALUES (3105, 'f10s', 'F10 scheme', '1');"
                + "INSERT INTO t_perm_admingroup (fid, fnumber, fname, flevel, fadminscheme, fadmintype) VALUES (3000003105, 'f10g', 'F10 g', 1, 3105, 1);"
                + "INSERT INTO t_perm_useradmingroup (fid, fuserid, fadmingroupid) VALUES (3105, 3105, 3000003105);"
                + "INSERT INTO t_meta_bizcloud (fid, fnumber, fname) VALUES ('F10C', 'f10c', 'F10 cloud');"
                + "INSERT INTO t_meta_bizcloud_l (fpkid, fid, flocaleid, fname) VALUES ('F10CL', 'F10C', 'zh_CN', 'F10 cloud');"
                + "INSERT INTO t_meta_bizapp (fid, fnumber, fname, fmasterid, fbizcloudid) VALUES ('F10A', 'f10a', 'F10 app', 'F10A', 'F10C');"
                + "INSERT INTO t_meta_bizapp (fid, fnumber, fname, fmasterid, fbizcloudid) VALUES ('F10B', 'f10b', 'F10 hidden', 'F10B', 'F10C');"
                + "INSERT INTO t_standin_param (fkey, fvalue) VALUES ('runmode.blacklist.app', 'F10B');"
                + "INSERT INTO t_meta_bizapp_l (fpkid, fid, flocaleid, fname) VALUES ('F10AL', 'F10A', 'zh_CN', 'F10 app'), ('F10BL', 'F10B', 'zh_CN', 'F10 hidden');"
                + "INSERT INTO t_meta_entitydesign (fid, fnumber, fname, fbizappid, fmodeltype) VALUES ('F10ED', 'bos_user', 'User', 'F10A', 'BaseFormModel');"
                + "INSERT INTO t_meta_bizunitrelform (fid, fbizappid, fformid) VALUES ('F10BR', 'F10A', 'F10ED'), ('F10BR2', 'F10B', 'F10ED');"
                + "INSERT INTO t_perm_datarule (fid, fnumber, fbizappid, fentitynum, fisdetail, fenable) VALUES"
                + " (3101, 'f10detail', 'F10A', 'bos_user', '1', '1'), (3102, 'f10summary', 'F10A', 'bos_user', '0', '1');");
        // The cached old-admin flag is cleared so that the '0' merged above is read by the tree.
        CacheMrg.clearHasEnableOldAdmin();
        RequestContext rc = new RequestContext();
        rc.setUserId("3105");
        RequestContext.set(rc);
    }

    @AfterAll
    static void oldAdminModelAsBefore() {
        // Only the old-admin row is removed. The seeded clouds, apps and rules stay in the store.
        Store.runScript("DELETE FROM t_perm_oldadminenable WHERE fid = 1;");
        CacheMrg.clearHasEnableOldAdmin();
    }

    @Test
    void listsDetailRulesUnderCloudsAndApps() {
        // Tree keys join a level number and an id with "_split_": 1 for the cloud node and 2 for
        // app nodes, as the output checked below shows.
        String out = FormRunner.run(new String[] {DataRuleTreeListPlugin.class.getName(), "formId=perm_datarule", "expand", "treeview:1_split_F10C"});
        // Any "F10B" in the output fails the test, so the hidden app may appear neither as a node
        // nor anywhere else.
        assertTrue(out.contains("1_split_F10C F10 cloud") && out.contains("2_split_F10A F10 app") && !out.contains("F10B"), out);
        // The list filter is printed as "isdetail = 1, id != -1". Rule 3101 (detail '1') is listed
        // and 3102 (detail '0') is not.
        assertTrue(out.contains("filter [isdetail = 1, id != -1]") && out.contains("{id=3101}") && !out.contains("{id=3102}"), out);
    }
}
