/*
 * Covers the admin-group model with old admin mode switched off: the admin type given by group
 * level, adding users to a group, and removing an admin group's function permissions. Group 11 is
 * level 1 and holds user 110, group 12 is level 2 under it and holds user 120, and user 110 is the
 * current user.
 */
package kd.bos.permission.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** Administrators of the admin-group model. */
class AdminServiceTest {

    @BeforeAll
    static void data() {
        PermData.load("""
            INSERT INTO t_sec_user (fid, fnumber, fusername) VALUES (110, 'sysadm', 'sysadm'), (120, 'orgadm', 'orgadm'), (300, 'guest1', 'guest1'), (400, 'other', 'other');
            INSERT INTO t_perm_oldadminenable (fid, fenable) VALUES (1, '0');
            INSERT INTO t_perm_adminscheme (fid, fnumber, fname, fenable) VALUES (1, 'default', 'Default scheme', '1');
            INSERT INTO t_perm_admingroup (fid, fnumber, fname, flevel, fadminscheme, fadmintype, fisleaf) VALUES (11, 'top', 'Top admins', 1, 1, 1, '0');
            INSERT INTO t_perm_admingroup (fid, fnumber, fname, flevel, fadminscheme, fadmintype, fparentid) VALUES (12, 'org', 'Org admins', 2, 1, 1, 11);
            INSERT INTO t_perm_useradmingroup (fid, fuserid, fadmingroupid) VALUES (1, 110, 11), (2, 120, 12);
            """);
        PermData.user(110);
    }

    @Test
    void groupLevelGivesTheAdminRootType() {
        // A level 1 group answers type 10 and a level 2 group answers type 20; user 120, in the
        // level 2 group, is not a type 10 admin.
        assertTrue(PermissionServiceHelper.isAdminUser(110L, "10"));
        assertTrue(PermissionServiceHelper.isAdminUser(120L, "20"));
        assertFalse(PermissionServiceHelper.isAdminUser(120L, "10"));
        assertFalse(PermissionServiceHelper.isAdminUser(300L));
    }

    @Test
    void addedUserBecomesAdminButNotTheCurrentOne() {
        // The current user 110 is in the set next to 400; the save adds 400 to group 12 but leaves
        // 110 with its single row in group 11.
        Set<Long> users = new HashSet<>(Set.of(400L, 110L));
        assertTrue(AdminGroupService.saveUserAdminGroup(12L, users).isOk());
        assertEquals("12", PermData.one("select fadmingroupid from t_perm_useradmingroup where fuserid = 400"));
        assertEquals("1", PermData.one("select count(*) from t_perm_useradmingroup where fuserid = 110"));
        assertTrue(PermissionServiceHelper.isAdminUser(400L));
    }

    @Test
    void removedFunctionPermissionsLeaveTheOtherCombinations() {
        PermData.load("""
            INSERT INTO t_perm_admingroupfunperm (fid, fusergroupid, fappid, fentitynum, fpermitemid) VALUES
              (21, 11, 'APP1', 'pur_order', 'P1'), (22, 11, 'APP2', 'pur_invoice', 'P2'), (23, 11, 'APP1', 'pur_invoice', 'P2');
            """);
        // Keys read app|entity|item. Row 23 shares its app with row 21 and its entity and item
        // with row 22, yet no key matches all three parts, so it alone remains.
        assertTrue(AdminGroupService.saveAdminGroupPerm("SYS", 11L, Set.of(), Set.of("APP1|pur_order|P1", "APP2|pur_invoice|P2")).isOk());
        assertEquals("23", PermData.one("select listagg(fid, ',') within group (order by fid) from t_perm_admingroupfunperm where fusergroupid = 11"));
    }
}
