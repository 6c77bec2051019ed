/*
 * Seeds two apps in one preset cloud, with entity g14_doc designed and published in G14NA but
 * opened by a menu of app g14nb. It runs the report form with its list data plugin and expects
 * that entity as a row, together with the first-open flag.
 */
package kd.bos.permission.formplugin.plugin.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.standin.FormRunner;
import kd.bos.standin.Store;

/** On first open the report filters the preset clouds and lists the entities another app's menu shows without publishing them. */
class NotOriPublishAppEntReportFormPluginTest {

    @BeforeAll
    static void data() {
        // The cloud rows use MERGE because the other report test writes the same cloud id. The
        // app, entity and menu ids are unique to this class.
        Store.runScript("MERGE INTO t_meta_bizcloud (fid, fnumber, fname) KEY (fid) VALUES ('83bfebc800000bac', 'base', 'Base cloud');"
                + "MERGE INTO t_meta_bizcloud_l (fpkid, fid, flocaleid, fname) KEY (fid, flocaleid) VALUES ('G14NCL', '83bfebc800000bac', 'zh_CN', 'Base cloud');"
                + "INSERT INTO t_meta_bizapp (fid, fnumber, fname, fmasterid, fbizcloudid) VALUES ('G14NA', 'g14na', 'G14 docs', 'G14NA', '83bfebc800000bac'),"
                + " ('G14NB', 'g14nb', 'G14 office', 'G14NB', '83bfebc800000bac');"
                + "INSERT INTO t_meta_bizapp_l (fpkid, fid, flocaleid, fname) VALUES ('G14NAL', 'G14NA', 'zh_CN', 'G14 docs'), ('G14NBL', 'G14NB', 'zh_CN', 'G14 office');"
                + "INSERT INTO t_meta_entitydesign (fid, fnumber, fname, fbizappid, fmasterid, fmodeltype) VALUES ('G14NED', 'g14_doc', 'G14 doc', 'G14NA', 'G14NED', 'BillFormModel');"
                + "INSERT INTO t_meta_formdesign (fid, fnumber, fname, fentityid, fbizappid, fmasterid, fmodeltype) VALUES ('G14NED', 'g14_doc', 'G14 doc', 'G14NED', 'G14NA', 'G14NED', 'BillFormModel');"
                + "INSERT INTO t_meta_bizunitrelform (fid, fbizappid, fformid) VALUES ('G14NR', 'G14NA', 'G14NED');"
                + "INSERT INTO t_meta_menuruntime (fid, fappid, fformid, fname) VALUES ('G14NM', 'g14nb', 'g14_doc', 'Docs');");
        RequestContext rc = new RequestContext();
        rc.setUserId("1480");
        RequestContext.set(rc);
    }

    @Test
    void listsAnEntityShownInAnotherAppsMenu() {
        // The form plugin and the data plugin are both named in the arguments; "query" runs the
        // report.
        String out = FormRunner.run(new String[] {NotOriPublishAppEntReportFormPlugin.class.getName(), "formId=perm_notoripublishappent",
                "dataPlugin=" + NotOriPublishAppEntRptListDataPlugin.class.getName(), "query"});
        // "initPage = 1" marks the first open. The row lists the origin cloud and app, the entity,
        // then the cloud and app of the menu. The expected text ends at a comma, so columns after
        // the menu app are not checked.
        assertTrue(out.contains("initPage = 1")
                && out.contains("[83bfebc800000bac, base, Base cloud, G14NA, g14na, G14 docs, null, g14_doc, null, 83bfebc800000bac, base, Base cloud, G14NB, g14nb, G14 office,"), out);
    }
}
