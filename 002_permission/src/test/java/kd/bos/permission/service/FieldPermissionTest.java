package kd.bos.permission.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** S4/S10: a user's field permission assignments copied to another user. */
class FieldPermissionTest {

    @BeforeAll
    static void data() {
        PermData.load("""
            INSERT INTO t_sec_user (fid, fnumber, fusername) VALUES (200, 'clerk1', 'clerk1'), (300, 'guest1', 'guest1'), (400, 'other', 'other');
            INSERT INTO t_meta_bizapp (fid, fnumber, fname, fmasterid) VALUES ('APP1', 'pur', 'Purchase', 'APP1');
            INSERT INTO t_meta_mainentityinfo (fid, fdentityid, fbizappid) VALUES ('pur_order', 'pur_order', 'APP1');
            INSERT INTO t_perm_fieldperm (fid, fnumber, fname) VALUES ('FP1', 'hideprice', 'Hide price'), ('FP2', 'lockqty', 'Lock quantity');
            INSERT INTO t_perm_userfieldperm (fid, fuserid, forgid, fdimtype, ffieldpermid) VALUES ('UF1', 200, 1, 'bos_org', 'FP1'), ('UF2', 200, 2, 'bos_org', 'FP2'), ('UF3', 300, 2, 'bos_org', 'FP2');
            """);
        PermData.user(200);
    }

    @Test
    void copyAddsOnlyTheAssignmentsTheTargetLacks() {
        FieldPermission.copyUserFieldPerm(200L, 300L);
        FieldPermission.copyUserFieldPerm(200L, 300L);
        assertEquals("2", PermData.one("select count(*) from t_perm_userfieldperm where fuserid = 300"));
        assertEquals("FP1", PermData.one("select ffieldpermid from t_perm_userfieldperm where fuserid = 300 and forgid = 1"));
    }
}
