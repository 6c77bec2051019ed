/*
 * Runs UserAssignDisFunPlugin through FormRunner against rows seeded in Store, logged in as user
 * 5100, who sits in an admin group while old-admin mode is set off. One test opens user 5200's
 * disabled-function tab, ticks include-sub-orgs on the first org row and saves. It then checks
 * both the rendered output and the stored row. The other test subclasses the plugin to leave org
 * ids in the page cache before initialize, and checks that the org picker is limited to them. The
 * setup and teardown write and remove the old-admin flag, clearing CacheMrg's copy each time so
 * the next reader goes back to the table.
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

/** A user's disabled functions shown per org and saved again through UserAssignDisFunTask. */
class UserAssignDisFunPluginTest {

    @BeforeAll
    static void data() {
        // Seeds admin 5100 in leaf admin group top5 and user 5200, who has one disabled function
        // on org 5001 for entity df_order under app DFAPP in cloud DFC. The disabled-function row
        // leaves fisincludesuborg unset, so a '1' found later can only come from the save. Rows in
        // shared tables such as t_perm_ctrltype and t_perm_permitem use MERGE ... KEY, so a row
        // another class already wrote under the same key is replaced rather than rejected as a
        // duplicate.
        Store.runScript("INSERT INTO t_sec_user (fid, fnumber, fusername, ftruename, fenable) VALUES (5100, 'da', 'da', 'Dan Admin', '1'),"
                + " (5200, 'dc', 'dc', 'Cleo Clerk', '1');"
                + "INSERT INTO t_org_org (fid, fnumber, fname, fenable) VALUES (5001, 'DO', 'Depot', '1');"
                + "MERGE INTO t_perm_oldadminenable (fid, fenable) KEY (fid) VALUES (1, '0');"
                + "INSERT INTO t_perm_adminscheme (fid, fnumber, fname, fenable) VALUES (5300, 'AS5', 'Scheme', '1');"
                + "INSERT INTO t_perm_admingroup (fid, fnumber, fname, flevel, fadminscheme, fadmintype, fisleaf, flongnumber)"
                + " VALUES (5500000000011, 'top5', 'Top admins', 1, 5300, 1, '1', 'top5');"
                + "INSERT INTO t_perm_useradmingroup (fid, fuserid, fadmingroupid) VALUES (5400, 5100, 5500000000011);"
                + "MERGE INTO t_perm_ctrltype (fid, fnumber, fname, fbizobjectid) KEY (fid) VALUES (5002, 'DIM_ORG', 'Org', 'bos_org');"
                + "MERGE INTO t_perm_ctrltype_l (fpkid, fid, flocaleid, fname) KEY (fid, flocaleid) VALUES ('DCL', 5002, 'zh_CN', 'Org');"
                + "INSERT INTO t_meta_bizcloud_l (fpkid, fid, flocaleid, fname) VALUES ('DC1', 'DFC', 'zh_CN', 'Supply chain');"
                + "INSERT INTO t_meta_bizapp (fid, fnumber, fname, fbizcloudid) VALUES ('DFAPP', 'dfapp', 'Purchase', 'DFC');"
                + "INSERT INTO t_meta_entitydesign (fid, fnumber, fname, fbizappid, fmodeltype) VALUES ('DED', 'df_order', 'Order', 'DFAPP', 'BillFormModel');"
                + "MERGE INTO t_perm_permitem (fid, fnumber, fname) KEY (fid) VALUES ('4715a0df000000ac', 'modify', 'Modify');"
                + "MERGE INTO t_perm_permitem_l (fpkid, fid, flocaleid, fname) KEY (fid, flocaleid) VALUES ('DPL', '4715a0df000000ac', 'zh_CN', 'Modify');"
                + "INSERT INTO t_perm_disfunperm (fid, fuserid, forgid, fdimtype, fbizappid, fentitytypeid, fpermitemid)"
                + " VALUES ('DDF1', 5200, 5001, 'bos_org', 'DFAPP', 'df_order', '4715a0df000000ac');");
        // CacheMrg keeps the old-admin setting; clearing it after the MERGE makes the plugin read
        // the '0' just written instead of an earlier cached value.
        CacheMrg.clearHasEnableOldAdmin();
        // The plugins take the current user from the thread's RequestContext, so every run in this
        // class acts as admin 5100.
        RequestContext rc = new RequestContext();
        rc.setUserId("5100");
        RequestContext.set(rc);
    }

    @AfterAll
    static void oldAdminModeBack() {
        // Drops the flag row this class wrote and clears the cache again, so later classes read
        // the table afresh.
        Store.runScript("DELETE FROM t_perm_oldadminenable WHERE fid = 1");
        CacheMrg.clearHasEnableOldAdmin();
    }

    @Test
    void includingSubOrgsIsSavedWithTheDisabledFunctions() {
        // Steps in order: pick the disable tab, select row 0 of list_org, set org_include_sub on
        // row 0 to true, then press save.
        String out = FormRunner.run(new String[] {UserAssignDisFunPlugin.class.getName(), "formId=perm_userassigndisfun", "paramUserId=5200",
                "tab", "tab_assign_roleperm:tabpage_disable", "row", "list_org:0", "set", "org_include_sub@0:=true",
                "item", "toolbarap:baritem_save"});
        // The org grid must show org 5001, the function tree must show cloud DFC, and the save
        // must report success.
        assertTrue(out.contains("org_number={5001 DO Depot}") && out.contains("DFC#cloud Supply chain") && out.contains("保存成功"), out);
        // Exactly one stored row must carry fisincludesuborg '1' with the same entity and item.
        // The lambda yields -1 when the result set is empty, which also fails the check.
        assertEquals(1, (int) Store.query("select count(*) from t_perm_disfunperm where fuserid = 5200 and forgid = 5001"
                + " and fisincludesuborg = '1' and fentitytypeid = 'df_order' and fpermitemid = '4715a0df000000ac'", null,
                rs -> rs.next() ? rs.getInt(1) : -1));
    }

    /** The assignment query conditions leave their org ids in the page cache, as an extension of the screen does. */
    public static class WithQueryOrgIds extends UserAssignDisFunPlugin {
        /**
         * The id goes into the page cache before super.initialize, so the plugin already finds it
         * while it sets itself up.
         */
        @Override
        public void initialize() {
            getPageCache().put("CustomFilter_OrgIds", "[\"5002\"]");
            super.initialize();
        }
    }

    @Test
    void theOrgPickerOffersOnlyTheOrgsOfTheQueryConditions() {
        String out = FormRunner.run(new String[] {WithQueryOrgIds.class.getName(), "formId=perm_userassigndisfun", "paramUserId=5200",
                "tab", "tab_assign_roleperm:tabpage_disable", "item", "toolbar_org:baritem_org_add"});
        // The picker must open as a list whose filter contains only the cached id 5002.
        assertTrue(out.contains("opened: ListShowParameter") && out.contains("id in [5002]"), out);
    }
}
