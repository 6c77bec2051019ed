/*
 * Loads a field permission scheme, G14FP, that is assigned to user 1471 in org 1472 and covers
 * field price of entity g14_quote. It runs UserFieldPermFormRpt with UserFieldPermDataRpt,
 * filtered by user and control mode, and checks the single row with its app and cloud.
 */
package kd.bos.permission.formplugin.query;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.standin.FormRunner;
import kd.bos.standin.Store;

/** The field permission report lists the fields a user may not read, per org, with app and cloud. */
class UserFieldPermFormRptTest {

    @BeforeAll
    static void data() {
        // t_perm_userfieldperm binds the user and org (dimension DIM_ORG, include sub-orgs '1') to
        // scheme G14FP. The detail row gives field price control mode '10', which the report
        // prints as 禁止查看.
        Store.runScript("MERGE INTO t_sec_user (fid, fnumber, fusername, ftruename, fenable) KEY (fid) VALUES (1471, 'g14mei', 'g14mei', 'G14 Mei', '1');"
                + "INSERT INTO t_meta_bizcloud (fid, fnumber, fname) VALUES ('G14FC', 'g14fc', 'G14 sales');"
                + "INSERT INTO t_meta_bizcloud_l (fpkid, fid, flocaleid, fname) VALUES ('G14FCL', 'G14FC', 'zh_CN', 'G14 sales');"
                + "INSERT INTO t_meta_bizapp (fid, fnumber, fname, fmasterid, fbizcloudid) VALUES ('G14FA', 'g14fa', 'G14 quotes', 'G14FA', 'G14FC');"
                + "INSERT INTO t_meta_bizapp_l (fpkid, fid, flocaleid, fname) VALUES ('G14FAL', 'G14FA', 'zh_CN', 'G14 quotes');"
                + "MERGE INTO t_meta_entity (fnumber, ftype, fkey, fdata) KEY (fnumber, ftype, fkey) VALUES ('g14_quote', '2', 'CtrlType', '{\"dimension\":\"DIM_ORG\"}');"
                + "INSERT INTO t_org_org (fid, fnumber, fname, fenable) VALUES (1472, 'G14NORTH', 'G14 north', '1');"
                + "INSERT INTO t_org_org_l (fpkid, fid, flocaleid, fname) VALUES ('G14O3', 1472, 'zh_CN', 'G14 north');"
                + "MERGE INTO t_perm_ctrltype (fid, fnumber, fname, fbizobjectid) KEY (fnumber) VALUES (1470, 'DIM_ORG', 'Org', 'bos_org');"
                + "INSERT INTO t_perm_userfieldperm (fid, fuserid, forgid, fdimtype, fisincludesuborg, ffieldpermid) VALUES ('G14UFP', 1471, 1472, 'DIM_ORG', '1', 'G14FP');"
                + "INSERT INTO t_perm_fieldpermdetail (fentryid, fid, fbizappid, fentitytypeid, ffieldname, fcontrolmode) VALUES ('G14FPD', 'G14FP', 'G14FA', 'g14_quote', 'price', '10');");
        RequestContext rc = new RequestContext();
        rc.setUserId("1471");
        RequestContext.set(rc);
    }

    @Test
    void listsTheFieldsTheUserMayNotRead() {
        // Two "set" steps run before "query": users gets the bos_user record 1471 and controlmode
        // gets 1. The row with detail mode '10' is the one expected to pass that filter.
        String out = FormRunner.run(new String[] {UserFieldPermFormRpt.class.getName(), "formId=perm_fieldperm_report",
                "dataPlugin=" + UserFieldPermDataRpt.class.getName(), "set", "users=@bos_user:1471", "set", "controlmode=1", "query"});
        // 是 reflects fisincludesuborg '1'. The row then gives the source, the user, the org,
        // entity, app, cloud, field name and the control-mode text.
        assertTrue(out.contains("report rows (1)")
                && out.contains("[是, 直接授权, 1471, G14NORTH, G14 north, g14_quote, G14 quotes, G14 sales, price, 禁止查看,"), out);
    }
}
