/*
 * Loads a data rule that is assigned directly to user 1461 for entity g14_bin in org 1462. It runs
 * UserDataRuleFormRpt with UserDataRuleDataRpt filtered to that user and checks the single row.
 * Before the test, row 1 of t_perm_olddataruleenable is set to fenable '0'. After all tests, that
 * row is deleted again.
 */
package kd.bos.permission.formplugin.query;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.standin.FormRunner;
import kd.bos.standin.Store;

/** The data rule report lists the data rules a user holds, per org, with the rule's app, cloud and filter. */
class UserDataRuleFormRptTest {

    @BeforeAll
    static void data() {
        // The t_perm_userdatarule row links the user, app, entity, permission item, rule 1463 and
        // org 1462, with fisincludesub '0'. The final MERGE writes the old-data-rule switch for
        // this class.
        Store.runScript("MERGE INTO t_sec_user (fid, fnumber, fusername, ftruename, fenable) KEY (fid) VALUES (1461, 'g14lin', 'g14lin', 'G14 Lin', '1');"
                + "INSERT INTO t_meta_bizcloud (fid, fnumber, fname) VALUES ('G14DC', 'g14dc', 'G14 stock');"
                + "INSERT INTO t_meta_bizcloud_l (fpkid, fid, flocaleid, fname) VALUES ('G14DCL', 'G14DC', 'zh_CN', 'G14 stock');"
                + "INSERT INTO t_meta_bizapp (fid, fnumber, fname, fmasterid, fbizcloudid) VALUES ('G14DA', 'g14da', 'G14 store', 'G14DA', 'G14DC');"
                + "INSERT INTO t_meta_bizapp_l (fpkid, fid, flocaleid, fname) VALUES ('G14DAL', 'G14DA', 'zh_CN', 'G14 store');"
                + "MERGE INTO t_meta_entity (fnumber, ftype, fkey, fdata) KEY (fnumber, ftype, fkey) VALUES ('g14_bin', '2', 'CtrlType', '{\"dimension\":\"DIM_ORG\"}');"
                + "INSERT INTO t_org_org (fid, fnumber, fname, fenable) VALUES (1462, 'G14WEST', 'G14 west', '1');"
                + "INSERT INTO t_org_org_l (fpkid, fid, flocaleid, fname) VALUES ('G14O2', 1462, 'zh_CN', 'G14 west');"
                + "INSERT INTO t_perm_datarule (fid, fnumber, fname, fentitynum, frule, fisdetail, fenable) VALUES (1463, 'g14own', 'G14 own bins', 'g14_bin', 'creator = me', '1', '1');"
                + "INSERT INTO t_perm_datarule_l (fpkid, fid, flocaleid, fname) VALUES ('G14DR', 1463, 'zh_CN', 'G14 own bins');"
                + "INSERT INTO t_perm_userdatarule (fid, fuserid, fappid, fentitynum, fpermitemid, fdataruleid, fdimid, fdimtype, fisincludesub)"
                + " VALUES (1464, 1461, 'G14DA', 'g14_bin', '47150e89000000ac', 1463, 1462, 'bos_org', '0');"
                + "MERGE INTO t_perm_olddataruleenable (fid, fenable) KEY (fid) VALUES (1, '0');");
        RequestContext rc = new RequestContext();
        rc.setUserId("1461");
        RequestContext.set(rc);
    }

    /**
     * Runs after every test of the class, so later classes do not find the switch row this class
     * wrote.
     */
    @AfterAll
    static void oldDataRulesBack() {
        Store.runScript("DELETE FROM t_perm_olddataruleenable WHERE fid = 1");
    }

    @Test
    void listsTheUsersDataRulePerOrg() {
        // The "set" step fills users with the bos_user record 1461 before "query".
        String out = FormRunner.run(new String[] {UserDataRuleFormRpt.class.getName(), "formId=perm_datarule_report",
                "dataPlugin=" + UserDataRuleDataRpt.class.getName(), "set", "users=@bos_user:1461", "query"});
        // Expected columns: 否 from fisincludesub '0', then the source 直接授权 for this row taken from
        // t_perm_userdatarule, the item, an empty column, the user, org number and name, entity,
        // app, cloud, rule name and rule text.
        assertTrue(out.contains("report rows (1)")
                && out.contains("[否, 直接授权, 47150e89000000ac, , 1461, G14WEST, G14 west, g14_bin, G14 store, G14 stock, G14 own bins, creator = me,"), out);
    }
}
