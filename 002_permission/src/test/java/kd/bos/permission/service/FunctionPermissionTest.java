/*
 * Checks how function permissions resolve from roles, the super user, disabled functions and
 * entities with no bound item, and how a user's permitted orgs and hidden menus are derived. Most
 * checks go through PermissionServiceHelper and the rest through PermissionServiceImpl directly.
 * Setup adds a second form, pur_invoice in APP1, with the view item bound to it. It also gives
 * user 400 role R1 on org 1 with subordinates plus a disabled view on org 2, and adds menus M1 and
 * M2 whose forms both require the view item.
 */
package kd.bos.permission.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.UserMenuCache;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** Function permission checks and orgs holding a permission, through the registered PermissionService. */
class FunctionPermissionTest {
    private static final String VIEW = "47150e89000000ac";
    private static final String MODIFY = "4715a0df000000ac";

    @BeforeAll
    static void data() {
        PermData.base("""
            INSERT INTO t_perm_adminscheme (fid, fnumber, fname, fenable) VALUES (1, 'default', 'Default scheme', '1');
            INSERT INTO t_meta_formdesign (fid, fnumber, fname, fentityid, fbizappid) VALUES ('FD2', 'pur_invoice', 'Invoice', 'pur_invoice', 'APP1');
            INSERT INTO t_meta_mainentityinfo (fid, fdentityid, fbizappid) VALUES ('pur_invoice', 'pur_invoice', 'APP1');
            INSERT INTO t_perm_functionperm (fid, fentitytypeid, fpermitemid) VALUES ('F3', 'pur_invoice', '47150e89000000ac');
            INSERT INTO t_perm_userrole (fid, fuserid, froleid, forgid, fdimtype, fisincludesuborg) VALUES ('UR4', 400, 'R1', 1, 'bos_org', '1');
            INSERT INTO t_perm_disfunperm (fid, fuserid, forgid, fdimtype, fbizappid, fentitytypeid, fpermitemid) VALUES ('DF4', 400, 2, 'bos_org', 'APP1', 'pur_order', '47150e89000000ac');
            INSERT INTO t_meta_menuruntime (fid, fappid, fformid, fname, fseq, fparams, fpermission, fparentid)
              VALUES ('M1', 'pur', 'pur_order', 'Orders', 1, '{}', '47150e89000000ac', NULL), ('M2', 'pur', 'pur_invoice', 'Invoices', 2, '{}', '47150e89000000ac', NULL);
            """);
        PermData.user(100);
    }

    @Test
    void roleGrantsItsItemOnItsOrgOnly() {
        // User 200's role grants view on org 1 only; modify, another org or another user each fall
        // back to 0.
        assertEquals(1, PermissionServiceHelper.checkPermission(200L, 1L, "APP1", "pur_order", VIEW));
        assertEquals(0, PermissionServiceHelper.checkPermission(200L, 1L, "APP1", "pur_order", MODIFY));
        assertEquals(0, PermissionServiceHelper.checkPermission(200L, 2L, "APP1", "pur_order", VIEW));
        assertEquals(0, PermissionServiceHelper.checkPermission(300L, 1L, "APP1", "pur_order", VIEW));
    }

    @Test
    void superUserPassesEveryCheck() {
        // No role row here gives user 100 modify on org 2, so the super-user path is what passes
        // this check.
        assertEquals(1, PermissionServiceHelper.checkPermission(100L, 2L, "APP1", "pur_order", MODIFY));
    }

    @Test
    void unknownItemIsDeniedAndUnboundEntityIsFree() {
        PermissionServiceImpl service = new PermissionServiceImpl();
        // An item id unknown for pur_order is denied even to a user who holds the entity's view
        // item.
        assertEquals(0, service.checkPermission(200L, 1L, "APP1", "pur_order", "nosuchitem"));
        // The test expects pur_free to be open: user 300 holds no role, yet the check returns 1.
        assertEquals(1, service.checkPermission(300L, 1L, "APP1", "pur_free", VIEW));
    }

    @Test
    void specificPermFollowsTheRole() {
        assertTrue(PermissionServiceHelper.hasSpecificPerm(200L, "APP1", "pur_order", VIEW));
        assertFalse(PermissionServiceHelper.hasSpecificPerm(200L, "APP1", "pur_order", MODIFY));
    }

    @Test
    void permOrgsAreTheOrgsOfTheGrantingRole() {
        PermissionServiceImpl service = new PermissionServiceImpl();
        // User 200 gets exactly org 1, the org of the granting role, and no all-org flag.
        HasPermOrgResult clerk = service.getAllPermOrgs(200L, "APP1", "pur_order", VIEW);
        assertEquals(List.of(1L), clerk.getHasPermOrgs());
        assertFalse(clerk.hasAllOrgPerm());
        assertTrue(service.getAllPermOrgs(300L, "APP1", "pur_order", VIEW).getHasPermOrgs().isEmpty());
        // Super user 100 gets the all-org flag instead of a list.
        assertTrue(service.getAllPermOrgs(100L, "APP1", "pur_order", VIEW).hasAllOrgPerm());
    }

    @Test
    void deniedOrgStaysOutOfARootGrantWithSubordinates() {
        // User 400 holds R1 on org 1 with subordinates, but its disabled view on org 2 keeps the
        // result from becoming all orgs; only org 1 is listed.
        HasPermOrgResult orgs = new PermissionServiceImpl().getAllPermOrgs(400L, "APP1", "pur_order", VIEW);
        assertFalse(orgs.hasAllOrgPerm());
        assertEquals(List.of(1L), orgs.getHasPermOrgs());
    }

    @Test
    void menusOfFormsWithoutTheItemAreHidden() {
        PermissionServiceImpl service = new PermissionServiceImpl();
        // User 200 holds the view item for pur_order but not for pur_invoice, so only M2 is
        // hidden. User 300 holds neither, so both menus are hidden; they are compared as a set
        // because their order is not asserted.
        assertEquals(List.of("M2"), service.getAllNoPermMenuIdsByAppId(200L, "APP1"));
        assertEquals(Set.of("M1", "M2"), Set.copyOf(service.getAllNoPermMenuIdsByAppId(300L, "APP1")));
    }

    @Test
    void appWithoutHiddenMenusLeavesTheOtherAppsMenusHidden() {
        PermissionServiceImpl service = new PermissionServiceImpl();
        // An app with nothing hidden caches an empty list, not null.
        assertEquals(List.of(), UserMenuCache.getCache(200L, "APP2"));
        // APP2 having nothing hidden must not drop APP1's entry from the batch result.
        assertEquals(Set.of("M2"), service.getUserNoPermMenuByBatchApp(200L, new HashSet<>(Set.of("APP1", "APP2"))).get("APP1"));
    }
}
