/*
 * Runs upgrade services through IUpgradeService as user 110, and reruns some of them to show that
 * a second run does not duplicate rows. It checks that holders of an old permission item get a new
 * one, and that a mapped data rule and operation-rule objects are copied to another app with each
 * object keeping its own rule. It also checks that a role's pending data permissions are upgraded,
 * and that a standard encryption scheme is preset.
 */
package kd.bos.permission.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.standin.Store;

/** Upgrade services run through IUpgradeService. */
class UpgradeServiceTest {

    @BeforeAll
    static void data() {
        Store.pool();
        // Role R1 holds item 4715a0df000000ac on perm_busirole, which is the item the first test
        // upgrades from.
        Store.runScript("""
            INSERT INTO t_sec_user (fid, fnumber, fusername) VALUES (110, 'sysadm', 'sysadm');
            INSERT INTO t_perm_role (fid, fnumber, fname, fenable) VALUES ('R1', 'secadm', 'Security admin', '1');
            INSERT INTO t_perm_rolepermdetial (fentryid, fid, froleid, fbizappid, fentitytypeid, fpermitemid) VALUES ('RD1', 'RP1', 'R1', 'PERMAPP', 'perm_busirole', '4715a0df000000ac');
            """);
        RequestContext rc = new RequestContext();
        rc.setUserId("110");
        RequestContext.set(rc);
    }

    /**
     * Returns the first column of the first row, or null when the query gives no row.
     */
    private static String one(String sql) {
        return Store.query(sql, null, rs -> rs.next() ? rs.getString(1) : null);
    }

    @Test
    void holdersOfTheOldItemGetTheNewOneOnce() {
        IUpgradeService upgrade = new AppendBusiRoleAssignPermItemUpgradeService();
        assertTrue(upgrade.afterExecuteSqlWithResult("1.0", "1", "sys", "x.sql").isSuccess());
        // The second run must also succeed and add nothing.
        assertTrue(upgrade.afterExecuteSqlWithResult("1.0", "1", "sys", "x.sql").isSuccess());
        // R1 now holds the new item, and exactly once despite two runs.
        assertEquals("1", one("select count(*) from t_perm_rolepermdetial where froleid = 'R1' and fpermitemid = '80513208000000ac'"));
    }

    @Test
    void mappedDataRuleIsCopiedOnceOverReruns() {
        // Data rule 9102 is mapped under app 83bfebc8000037ac for entity perm_datarule; the
        // upgrade copies it to app 0XWTKVOQW+ML.
        Store.runScript("""
            INSERT INTO t_perm_datarules_entry (fentryid, fid, fseq, fbizappid, fentitynum, fdataruleid) VALUES (9101, 9100, 1, '83bfebc8000037ac', 'perm_datarule', 9102);
            INSERT INTO t_perm_datarule (fid, fnumber, fname, fbizappid, fentitynum, frule, fisdetail) VALUES (9102, 'DR9102', 'DR9102', '83bfebc8000037ac', 'perm_datarule', '{}', '0');
            """);
        IUpgradeService upgrade = new AppendPermByAppEntNumMapAuthorizeUpgradeService();
        assertTrue(upgrade.afterExecuteSqlWithResult("1.0", "1", "sys", "x.sql").isSuccess());
        // The copy is renamed before the rerun, so the name cannot be how the rerun finds it.
        Store.runScript("UPDATE t_perm_datarule SET fname = 'Renamed' WHERE fbizappid = '0XWTKVOQW+ML';");
        assertTrue(upgrade.afterExecuteSqlWithResult("1.0", "1", "sys", "x.sql").isSuccess());
        // After two runs and a rename there is still a single copy for that app and entity.
        assertEquals("1", one("select count(*) from t_perm_datarule where fbizappid = '0XWTKVOQW+ML' and fentitynum = 'perm_datarule'"));
    }

    @Test
    void copiedRuleObjectsKeepTheirOwnRule() {
        // Objects OB1 and OB2, at seq 1 and 2, point to rules OR1 (save) and OR2 (delete).
        Store.runScript("""
            INSERT INTO t_perm_operationrule (fid, fname, foperationkey, fentitytypeid, fbizappid, frule) VALUES ('OR1', 'Save rule', 'save', 'perm_role', '83bfebc8000037ac', '{}'), ('OR2', 'Delete rule', 'delete', 'perm_role', '83bfebc8000037ac', '{}');
            INSERT INTO t_perm_operationruleobj (fid, foperationruleid, fseq, fentitytypeid, fbizappid) VALUES ('OB1', 'OR1', 1, 'perm_role', '83bfebc8000037ac'), ('OB2', 'OR2', 2, 'perm_role', '83bfebc8000037ac');
            """);
        assertTrue(new AppendPermByAppEntNumMapAuthorizeUpgradeService().afterExecuteSqlWithResult("1.0", "1", "sys", "x.sql").isSuccess());
        String copiedRuleKey = "select r.foperationkey from t_perm_operationruleobj o inner join t_perm_operationrule r on r.fid = o.foperationruleid"
                + " where o.fbizappid = '0XWTKVOQW+ML' and o.fseq = ";
        // Each copied object, found by its seq, joins to a rule with its own original key, not to
        // one shared rule.
        assertEquals("save", one(copiedRuleKey + 1));
        assertEquals("delete", one(copiedRuleKey + 2));
    }

    @Test
    void roleWithSeveralPendingDataPermissionsIsUpgraded() {
        // Role R9 has two data permissions still marked not updated, each with one entry on a
        // different entity.
        Store.runScript("""
            INSERT INTO t_perm_role (fid, fnumber, fname, fenable) VALUES ('R9', 'buyer9', 'Buyer', '1');
            INSERT INTO t_perm_dataperm (fid, fnumber) VALUES ('DP1', 'dp1'), ('DP2', 'dp2');
            INSERT INTO t_perm_roledataperm (fid, froleid, fdatapermid, fisupdate) VALUES ('RDP1', 'R9', 'DP1', '0'), ('RDP2', 'R9', 'DP2', '0');
            INSERT INTO t_perm_datapermentry (fentryid, fid, fbizappid, fentitytypeid, frule) VALUES
              ('DPE1', 'DP1', 'APP9', 'pur_order', '{"filterRow":[{"fieldName":"price","compareType":">","value":[{"value":"1000"}]}]}'),
              ('DPE2', 'DP2', 'APP9', 'pur_req', '{"filterRow":[{"fieldName":"qty","compareType":">","value":[{"value":"1"}]}]}');
            """);
        assertTrue(new NewDataRuleForceUpgradeServiceImpl().afterExecuteSqlWithResult("1.0", "1", "sys", "x.sql").isSuccess());
        // No pending row remains for R9, and each of the two permissions became one data-rules
        // entry.
        assertEquals("0", one("select count(*) from t_perm_roledataperm where froleid = 'R9' and fisupdate = '0'"));
        assertEquals("2", one("select count(*) from t_perm_roledatarules r inner join t_perm_datarules_entry e on e.fid = r.fdatarulesid where r.froleid = 'R9'"));
    }

    @Test
    void standardSchemesArePreset() {
        assertTrue(new StandardEncryptSchemeUpgradeServiceImpl().afterExecuteSqlWithResult("1.0", "1", "sys", "x.sql").isSuccess());
        // The standard SM4 scheme is present with its algorithm string.
        assertEquals("SM4/GCM/NoPadding", one("select falgorithm from t_perm_encryptionscheme where fnumber = 'STANDARD-SM4-128'"));
    }
}
