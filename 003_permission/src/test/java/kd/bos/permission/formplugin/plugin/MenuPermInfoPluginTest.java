/*
 * Seeds user 3135, cloud F13C (seq 99) with app F13A, and a chain of three menus, F13M1 under the
 * app, F13M2 under M1 and F13M3 under M2, with zh_CN names. Only F13M3 carries a form id. The test
 * drives MenuPermInfoPlugin twice. It expands the cloud and app and clicks the app, which must
 * show the app's number and name. It then searches a menu name, which must map that menu to a path
 * of node keys.
 */
package kd.bos.permission.formplugin.plugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.standin.FormRunner;
import kd.bos.standin.Store;

/** The menu tree lists clouds, their apps and menus; a search finds a menu under its app. */
class MenuPermInfoPluginTest {

    @BeforeAll
    static void data() {
        // Menus store the app number 'f13a' in fappid but the app id 'F13A' as the parent of the
        // top menu. Both links tie the chain to the app.
        Store.runScript("MERGE INTO t_sec_user (fid, fnumber, fusername, ftruename) KEY (fid) VALUES (3135, 'f13madm', 'f13madm', 'F13 Menu admin');"
                + "INSERT INTO t_meta_bizcloud (fid, fnumber, fname, fseq) VALUES ('F13C', 'f13c', 'F13 cloud', 99);"
                + "INSERT INTO t_meta_bizcloud_l (fpkid, fid, flocaleid, fname) VALUES ('F13CL', 'F13C', 'zh_CN', 'F13 cloud');"
                + "INSERT INTO t_meta_bizapp (fid, fnumber, fname, fmasterid, fbizcloudid) VALUES ('F13A', 'f13a', 'F13 app', 'F13A', 'F13C');"
                + "INSERT INTO t_meta_bizapp_l (fpkid, fid, flocaleid, fname) VALUES ('F13AL', 'F13A', 'zh_CN', 'F13 app');"
                + "INSERT INTO t_meta_menuruntime (fid, fappid, fformid, fparentid, fseq) VALUES ('F13M1', 'f13a', ' ', 'F13A', 1),"
                + " ('F13M2', 'f13a', ' ', 'F13M1', 1), ('F13M3', 'f13a', 'bos_user', 'F13M2', 1);"
                + "INSERT INTO t_meta_menuruntime_l (fpkid, fid, flocaleid, fname) VALUES ('F13L1', 'F13M1', 'zh_CN', 'F13 users'),"
                + " ('F13L2', 'F13M2', 'zh_CN', 'F13 user list'), ('F13L3', 'F13M3', 'zh_CN', 'F13 all users');");
        RequestContext rc = new RequestContext();
        rc.setUserId("3135");
        RequestContext.set(rc);
    }

    @Test
    void listsAppsAndMenusAndFindsAMenu() {
        // Node keys are an id, '#', and a kind: cloud, app or form. Clicking the app node fills
        // the app fields.
        String out = FormRunner.run(new String[] {MenuPermInfoPlugin.class.getName(), "formId=perm_menupermInfo",
                "expand", "menutree:F13C#cloud", "expand", "menutree:F13A#app", "node", "menutree:F13A#app"});
        // After expanding, the app's children include F13M1 keyed as "#form" even though it has a
        // blank form id. The click must show originappnum f13a and the app's name with no failure
        // line.
        assertTrue(out.contains("F13C#cloud F13 cloud") && out.contains("F13A#app F13 app") && out.contains("F13M1#form F13 users")
                && out.contains("originappnum = f13a") && out.contains("appname = F13 app") && !out.contains("failed"), out);
        // A second run searches "F13 all", which only F13M3's name contains.
        out = FormRunner.run(new String[] {MenuPermInfoPlugin.class.getName(), "formId=perm_menupermInfo", "search", "searchap=F13 all"});
        // The found menu maps to a '!'-joined key path. It goes straight from the app node to
        // F13M3, with no entries for F13M1 or F13M2 between them.
        assertTrue(out.contains("F13M3#form F13 all users") && out.contains("\"F13M3\":\"F13A#app!F13M3#form\""), out);
    }
}
