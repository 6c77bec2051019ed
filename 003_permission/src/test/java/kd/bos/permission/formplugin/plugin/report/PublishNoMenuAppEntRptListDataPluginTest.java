/*
 * Seeds two apps in the preset cloud, with entity g14_pub originating in G14PA and published to
 * G14PB through t_perm_bizobjapp, and no menu rows at all. It runs the report with the
 * publish-without-menu data plugin and expects that entity.
 */
package kd.bos.permission.formplugin.plugin.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.standin.FormRunner;
import kd.bos.standin.Store;

/** The report lists an entity published to another app that no menu of that app shows. */
class PublishNoMenuAppEntRptListDataPluginTest {

    @BeforeAll
    static void data() {
        // G14PB gets the entity only through t_perm_bizobjapp, and no t_meta_menuruntime row is
        // written. That missing menu is what puts g14_pub into this report.
        Store.runScript("MERGE INTO t_meta_bizcloud (fid, fnumber, fname) KEY (fid) VALUES ('83bfebc800000bac', 'base', 'Base cloud');"
                + "MERGE INTO t_meta_bizcloud_l (fpkid, fid, flocaleid, fname) KEY (fid, flocaleid) VALUES ('G14NCL', '83bfebc800000bac', 'zh_CN', 'Base cloud');"
                + "INSERT INTO t_meta_bizapp (fid, fnumber, fname, fmasterid, fbizcloudid) VALUES ('G14PA', 'g14pa', 'G14 forms', 'G14PA', '83bfebc800000bac'),"
                + " ('G14PB', 'g14pb', 'G14 desk', 'G14PB', '83bfebc800000bac');"
                + "INSERT INTO t_meta_bizapp_l (fpkid, fid, flocaleid, fname) VALUES ('G14PAL', 'G14PA', 'zh_CN', 'G14 forms'), ('G14PBL', 'G14PB', 'zh_CN', 'G14 desk');"
                + "INSERT INTO t_meta_entitydesign (fid, fnumber, fname, fbizappid, fmasterid, fmodeltype) VALUES ('G14PED', 'g14_pub', 'G14 pub', 'G14PA', 'G14PED', 'BillFormModel');"
                + "INSERT INTO t_meta_bizunitrelform (fid, fbizappid, fformid) VALUES ('G14PR', 'G14PA', 'G14PED');"
                + "INSERT INTO t_perm_bizobjapp (fid, fbizappid, fbizobjid, fentitynum) VALUES ('G14PP', 'G14PB', 'g14_pub', 'g14_pub');");
        RequestContext rc = new RequestContext();
        rc.setUserId("1481");
        RequestContext.set(rc);
    }

    @Test
    void listsAnEntityPublishedWithoutMenu() {
        // The same form plugin as the other report is reused, with a different formId and data
        // plugin.
        String out = FormRunner.run(new String[] {NotOriPublishAppEntReportFormPlugin.class.getName(), "formId=perm_publishnomenuappent",
                "dataPlugin=" + PublishNoMenuAppEntRptListDataPlugin.class.getName(), "query"});
        // Here the expected row ends with the closing bracket, so the row holds exactly the origin
        // cloud and app, the entity, and the target cloud and app.
        assertTrue(out.contains("[83bfebc800000bac, base, Base cloud, G14PA, g14pa, G14 forms, null, g14_pub, null, 83bfebc800000bac, base, Base cloud, G14PB, g14pb, G14 desk]"), out);
    }
}
