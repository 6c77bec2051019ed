/*
 * Round-trips permission data through SQL files. The code generates insert SQL for a role or a
 * business role, writes it under a JUnit temp dir, deletes the rows, imports the files and checks
 * that the rows came back. Setup stores role R1 with one user-role row and two detail rows, plus
 * business role 61, which contains R1 at position 1.
 */
package kd.bos.permission.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.context.RequestContext;
import kd.bos.standin.Store;

/** A role's permission data exported as SQL and imported again. */
class PermDataMigrationUtilsTest {

    @BeforeAll
    static void data() {
        Store.pool();
        Store.runScript("""
            INSERT INTO t_perm_role (fid, fnumber, fname, fenable) VALUES ('R1', 'buyer', 'Buyer', '1');
            INSERT INTO t_perm_userrole (fid, fuserid, froleid, forgid, fdimtype) VALUES ('UR1', 200, 'R1', 1, 'bos_org');
            INSERT INTO t_perm_rolepermdetial (fentryid, fid, froleid, fbizappid, fentitytypeid, fpermitemid) VALUES ('RD1', 'RP1', 'R1', 'APP1', 'pur_order', '47150e89000000ac'),
              ('RD2', 'RP1', 'R1', 'APP1', 'pur_order', '4715a0df000000ac');
            INSERT INTO t_perm_bizrole (fid, fnumber, fname, fenable) VALUES (61, 'desk', 'Sales desk', '1');
            INSERT INTO t_perm_bizrolecomrole (fentryid, fid, fseq, froleid, fenable) VALUES (62, 61, 1, 'R1', '1');
            """);
        RequestContext.set(new RequestContext());
    }

    /**
     * Returns the first column of the first row as text, or null when there is no row.
     */
    private static String one(String sql) {
        return Store.query(sql, null, rs -> rs.next() ? rs.getString(1) : null);
    }

    @Test
    void exportedRoleComesBackOnImport(@TempDir Path dir) {
        // The generated SQL for R1 is expected to cover its role, user-role and detail rows, as
        // the checks below show.
        StringBuilder sql = PermDataMigrationUtils.generateComRolesSql(Set.of("R1"));
        // This data is expected to export into a single file.
        List<String> files = PermDataMigrationUtils.exportDataBySqlFile(sql, dir.toString(), 0);
        assertEquals(1, files.size());

        // All three tables are emptied, so anything found afterwards came from the import.
        Store.runScript("DELETE FROM t_perm_role; DELETE FROM t_perm_userrole; DELETE FROM t_perm_rolepermdetial");
        assertTrue(PermDataMigrationUtils.importDataBySqlFile(files));
        assertEquals("buyer", one("select fnumber from t_perm_role where fid = 'R1'"));
        assertEquals("200", one("select fuserid from t_perm_userrole where froleid = 'R1'"));
        // listagg orders the entry ids, so both detail rows must be back for the joined string to
        // match.
        assertEquals("RD1,RD2", one("select listagg(fentryid, ',') within group (order by fentryid) from t_perm_rolepermdetial where froleid = 'R1' and fentitytypeid = 'pur_order'"));
    }

    @Test
    void exportedBusinessRoleComesBackOnImport(@TempDir Path dir) {
        List<String> files = PermDataMigrationUtils.exportDataBySqlFile(PermDataMigrationUtils.generateBizRolesSql(Set.of(61L)), dir.toString(), 0);
        // Only business role 61's rows are deleted; role R1 itself stays.
        Store.runScript("DELETE FROM t_perm_bizrole WHERE fid = 61; DELETE FROM t_perm_bizrolecomrole WHERE fid = 61");
        assertTrue(PermDataMigrationUtils.importDataBySqlFile(files));
        assertEquals("desk", one("select fnumber from t_perm_bizrole where fid = 61"));
        assertEquals("R1", one("select froleid from t_perm_bizrolecomrole where fid = 61"));
    }

    @Test
    void missingFileFailsTheImport(@TempDir Path dir) {
        // A path with no file behind it makes the import return false instead of throwing.
        assertFalse(PermDataMigrationUtils.importDataBySqlFile(List.of(dir.resolve("none.sql").toString())));
    }
}
