/*
 * Admin 5110, a member of admin group 5510000000011 of admin type 1, opens the direct-permission
 * form for clerk 5210. The clerk holds one t_perm_userperm header for org 5011 and one detail row
 * granting item 47150e89000000ac on entity pd_ship in app PDAPP of cloud PDC. The test ticks
 * include-sub-org on entry row 0 and saves, then checks the flag on both the header and the detail
 * row. The old-admin flag row is set and the cache cleared before the run, and both are undone
 * after all tests.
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

/** A user's direct permissions shown per org and saved again through UserDirectAssignPermTask. */
class UserDirectAssignPermPluginTest {

    @BeforeAll
    static void data() {
        // The ctrltype DIM_ORG is bound to bos_org, and its zh_CN name, like those of cloud PDC
        // and the permission item, gives the screen text it shows for them. The detail row stores
        // fdimtype 'bos_org' while the header stores 'DIM_ORG'.
        Store.runScript("INSERT INTO t_sec_user (fid, fnumber, fusername, ftruename, fenable) VALUES (5110, 'pa', 'pa', 'Pat Admin', '1'),"
                + " (5210, 'pc', 'pc', 'Pia Clerk', '1');"
                + "INSERT INTO t_org_org (fid, fnumber, fname, fenable) VALUES (5011, 'PO', 'Port office', '1');"
                + "MERGE INTO t_perm_oldadminenable (fid, fenable) KEY (fid) VALUES (1, '0');"
                + "INSERT INTO t_perm_adminscheme (fid, fnumber, fname, fenable) VALUES (5310, 'AS51', 'Scheme', '1');"
                + "INSERT INTO t_perm_admingroup (fid, fnumber, fname, flevel, fadminscheme, fadmintype, fisleaf, flongnumber)"
                + " VALUES (5510000000011, 'top51', 'Top admins', 1, 5310, 1, '1', 'top51');"
                + "INSERT INTO t_perm_useradmingroup (fid, fuserid, fadmingroupid) VALUES (5410, 5110, 5510000000011);"
                + "MERGE INTO t_perm_ctrltype (fid, fnumber, fname, fbizobjectid) KEY (fid) VALUES (5002, 'DIM_ORG', 'Org', 'bos_org');"
                + "MERGE INTO t_perm_ctrltype_l (fpkid, fid, flocaleid, fname) KEY (fid, flocaleid) VALUES ('DCL', 5002, 'zh_CN', 'Org');"
                + "INSERT INTO t_meta_bizcloud_l (fpkid, fid, flocaleid, fname) VALUES ('PC1', 'PDC', 'zh_CN', 'Logistics');"
                + "INSERT INTO t_meta_bizapp (fid, fnumber, fname, fbizcloudid) VALUES ('PDAPP', 'pdapp', 'Shipping', 'PDC');"
                + "INSERT INTO t_meta_entitydesign (fid, fnumber, fname, fbizappid, fmodeltype) VALUES ('PED', 'pd_ship', 'Shipment', 'PDAPP', 'BillFormModel');"
                + "MERGE INTO t_perm_permitem (fid, fnumber, fname) KEY (fid) VALUES ('47150e89000000ac', 'view', 'View');"
                + "MERGE INTO t_perm_permitem_l (fpkid, fid, flocaleid, fname) KEY (fid, flocaleid) VALUES ('PPL', '47150e89000000ac', 'zh_CN', 'View');"
                + "INSERT INTO t_perm_userperm (fid, fuserid, forgid, fdimtype) VALUES ('PUP1', 5210, 5011, 'DIM_ORG');"
                + "INSERT INTO t_perm_userpermdetail (fentryid, fid, fuserid, fdimid, fdimtype, fbizappid, fentitytypeid, fpermitemid)"
                + " VALUES ('PUD1', 'PUP1', 5210, 5011, 'bos_org', 'PDAPP', 'pd_ship', '47150e89000000ac');");
        // The cache is cleared after the flag row changes, so the admin check reads the merged
        // value rather than one cached by an earlier class.
        CacheMrg.clearHasEnableOldAdmin();
        RequestContext rc = new RequestContext();
        rc.setUserId("5110");
        RequestContext.set(rc);
    }

    @AfterAll
    static void oldAdminModeBack() {
        // The flag row is removed and the cache cleared so later classes start without this row.
        Store.runScript("DELETE FROM t_perm_oldadminenable WHERE fid = 1");
        CacheMrg.clearHasEnableOldAdmin();
    }

    private static int count(String sql) {
        // Returns the first column of the first row, or -1 only when the query yields no row.
        return Store.query(sql, null, rs -> rs.next() ? rs.getInt(1) : -1);
    }

    @Test
    void includingSubOrgsIsSavedWithTheGrantedFunctions() {
        // "org_include_sub_org@0:=true" sets the checkbox on the first org entry, here org 5011.
        // The save is then pressed on toolbar tbmain.
        String out = FormRunner.run(new String[] {UserDirectAssignPermPlugin.class.getName(), "formId=perm_userdirectassignperm",
                "paramUserId=5210", "set", "org_include_sub_org@0:=true", "item", "tbmain:baritem_save"});
        // The org cell shows base data as {id number name}, and the cloud appears as "PDC#cloud
        // Logistics", which joins its id with its zh_CN name.
        assertTrue(out.contains("org_number={5011 PO Port office}") && out.contains("PDC#cloud Logistics") && out.contains("保存成功"), out);
        // The header row for org 5011 must carry fisincludesuborg '1' after the save.
        assertEquals(1, count("select count(*) from t_perm_userperm where fuserid = 5210 and forgid = 5011 and fisincludesuborg = '1'"));
        // The detail row must be written again with fisincludesub '1' while keeping the same
        // entity and permission item, so the granted function survives the save.
        assertEquals(1, count("select count(*) from t_perm_userpermdetail where fuserid = 5210 and fdimid = 5011 and fisincludesub = '1'"
                + " and fentitytypeid = 'pd_ship' and fpermitemid = '47150e89000000ac'"));
    }
}
