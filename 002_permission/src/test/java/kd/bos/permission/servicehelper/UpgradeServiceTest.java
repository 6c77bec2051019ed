package kd.bos.permission.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.standin.Store;

/** S20: upgrade services run through IUpgradeService. */
class UpgradeServiceTest {

    @BeforeAll
    static void data() {
        Store.pool();
        Store.runScript("""
            INSERT INTO t_sec_user (fid, fnumber, fusername) VALUES (110, 'sysadm', 'sysadm');
            INSERT INTO t_perm_role (fid, fnumber, fname, fenable) VALUES ('R1', 'secadm', 'Security admin', '1');
            INSERT INTO t_perm_rolepermdetial (fentryid, fid, froleid, fbizappid, fentitytypeid, fpermitemid) VALUES ('RD1', 'RP1', 'R1', 'PERMAPP', 'perm_busirole', '4715a0df000000ac');
            """);
        RequestContext rc = new RequestContext();
        rc.setUserId("110");
        RequestContext.set(rc);
    }

    private static String one(String sql) {
        return Store.query(sql, null, rs -> rs.next() ? rs.getString(1) : null);
    }

    @Test
    void holdersOfTheOldItemGetTheNewOneOnce() {
        IUpgradeService upgrade = new AppendBusiRoleAssignPermItemUpgradeService();
        assertTrue(upgrade.afterExecuteSqlWithResult("1.0", "1", "sys", "x.sql").isSuccess());
        assertTrue(upgrade.afterExecuteSqlWithResult("1.0", "1", "sys", "x.sql").isSuccess());
        assertEquals("1", one("select count(*) from t_perm_rolepermdetial where froleid = 'R1' and fpermitemid = '80513208000000ac'"));
    }

    @Test
    void standardSchemesArePreset() {
        assertTrue(new StandardEncryptSchemeUpgradeServiceImpl().afterExecuteSqlWithResult("1.0", "1", "sys", "x.sql").isSuccess());
        assertEquals("SM4/GCM/NoPadding", one("select falgorithm from t_perm_encryptionscheme where fnumber = 'STANDARD-SM4-128'"));
    }
}
