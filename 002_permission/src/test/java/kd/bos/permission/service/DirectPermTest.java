/*
 * Exercises direct grants, disabled functions, deleting and copying a user's permissions, and the
 * permission caches through PermissionServiceImpl and PermissionServiceHelper. Each write is
 * checked twice: once by querying the Store with PermData.one, and once by the answer of
 * checkPermission. The data is loaded once for the class and several tests write to it. A new test
 * must therefore not rely on the rows of users 200, 300, 400 and 500 staying as loaded.
 */
package kd.bos.permission.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.standin.Store;

/** Direct permissions and disabled functions, copying and deleting a user's permissions, clearing the caches. */
class DirectPermTest {
    /**
     * Item id that the checks below treat as the view item; checkPermission compares it as given,
     * so it must match the item held by role R1.
     */
    private static final String VIEW = "47150e89000000ac";
    private static final String MODIFY = "4715a0df000000ac";
    private final PermissionServiceImpl service = new PermissionServiceImpl();

    @BeforeAll
    static void data() {
        // The shared base rows come first, then user 400 holding role R1 on org 1 and user 500
        // with no roles, who is the copy target.
        PermData.base("""
            INSERT INTO t_sec_user (fid, fnumber, fusername) VALUES (400, 'clerk4', 'clerk4'), (500, 'clerk5', 'clerk5');
            INSERT INTO t_perm_userrole (fid, fuserid, froleid, forgid, fdimtype) VALUES ('UR4', 400, 'R1', 1, 'bos_org');
            """);
        // Runs after the load so every service call in the tests sees user 100 as the current user
        // in RequestContext.
        PermData.user(100);
    }

    @Test
    void directGrantAllowsAndDisabledFunctionDenies() {
        Map<String, Map<String, List<String>>> modify = Map.of("APP1", Map.of("pur_order", List.of(MODIFY)));
        // The nested map reads app id, then entity, then item ids; here user 300 gets MODIFY on
        // org 1 of dimension bos_org.
        assertTrue(service.userDirectAssignPerm(300L, "bos_org", 1L, modify, true));
        // The grant is stored as a detail row for the item, not as a role row.
        assertEquals("300", PermData.one("select fuserid from t_perm_userpermdetail where fpermitemid = '" + MODIFY + "'"));
        assertEquals(1, service.checkPermission(300L, 1L, "APP1", "pur_order", MODIFY));

        Map<String, Map<String, List<String>>> view = Map.of("APP1", Map.of("pur_order", List.of(VIEW)));
        // A disabled view on org 1 must outweigh user 200's role grant of the same item, so the
        // check drops to 0.
        assertTrue(service.userDisFuncPerm(200L, "bos_org", List.of(1L), view, true));
        assertEquals(0, service.checkPermission(200L, 1L, "APP1", "pur_order", VIEW));
    }

    @Test
    void disabledFunctionNeedsADimension() {
        // An empty dimension list is refused with false.
        assertFalse(service.userDisFuncPerm(200L, "bos_org", List.of(), Map.of(), true));
    }

    @Test
    void deletedUserLosesRolesAndAccess() {
        StringBuilder error = new StringBuilder();
        assertTrue(PermissionServiceHelper.deleteUserPermission(List.of(400L), error), error.toString());
        // PermData.one returns count(*) as text, hence the quoted zero.
        assertEquals("0", PermData.one("select count(*) from t_perm_userrole where fuserid = 400"));
        assertEquals(0, service.checkPermission(400L, 1L, "APP1", "pur_order", VIEW));
    }

    @Test
    void copiedRolesGrantTheTargetToo() {
        // Of the four flags only the second is set; the assertions expect user 200's role rows to
        // reach user 500, with fsource 2 on the copy.
        PermissionServiceHelper.copyUserPermission(200L, List.of(500L), false, true, false, false, new StringBuilder());
        assertEquals("2", PermData.one("select fsource from t_perm_userrole where fuserid = 500 and froleid = 'R1'"));
        assertEquals(1, service.checkPermission(500L, 1L, "APP1", "pur_order", VIEW));
    }

    @Test
    void cachedAnswerHoldsUntilTheCachesAreCleared() {
        // Adds a grant on org 2 by writing the Store directly, so no service call sees the change.
        Store.update("INSERT INTO t_perm_userrole (fid, fuserid, froleid, forgid, fdimtype) VALUES ('UR5', 300, 'R1', 2, 'bos_org')", null);
        assertEquals(1, service.checkPermission(300L, 2L, "APP1", "pur_order", VIEW));
        Store.update("DELETE FROM t_perm_userrole WHERE fid = 'UR5'", null);
        // Still 1 after the row is deleted, because the first answer is served from the cache.
        assertEquals(1, service.checkPermission(300L, 2L, "APP1", "pur_order", VIEW));
        assertTrue(PermissionServiceHelper.clearAllCache());
        // Only after clearAllCache does the check see that the role row is gone.
        assertEquals(0, service.checkPermission(300L, 2L, "APP1", "pur_order", VIEW));
    }
}
