package kd.bos.permission.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** S1 function permission checks and S2 orgs holding a permission, through the registered PermissionService. */
class FunctionPermissionTest {
    private static final String VIEW = "47150e89000000ac";
    private static final String MODIFY = "4715a0df000000ac";

    @BeforeAll
    static void data() {
        PermData.base("");
        PermData.user(100);
    }

    @Test
    void roleGrantsItsItemOnItsOrgOnly() {
        assertEquals(1, PermissionServiceHelper.checkPermission(200L, 1L, "APP1", "pur_order", VIEW));
        assertEquals(0, PermissionServiceHelper.checkPermission(200L, 1L, "APP1", "pur_order", MODIFY));
        assertEquals(0, PermissionServiceHelper.checkPermission(200L, 2L, "APP1", "pur_order", VIEW));
        assertEquals(0, PermissionServiceHelper.checkPermission(300L, 1L, "APP1", "pur_order", VIEW));
    }

    @Test
    void superUserPassesEveryCheck() {
        assertEquals(1, PermissionServiceHelper.checkPermission(100L, 2L, "APP1", "pur_order", MODIFY));
    }

    @Test
    void unknownItemIsDeniedAndUnboundEntityIsFree() {
        PermissionServiceImpl service = new PermissionServiceImpl();
        assertEquals(0, service.checkPermission(200L, 1L, "APP1", "pur_order", "nosuchitem"));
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
        HasPermOrgResult clerk = service.getAllPermOrgs(200L, "APP1", "pur_order", VIEW);
        assertEquals(List.of(1L), clerk.getHasPermOrgs());
        assertFalse(clerk.hasAllOrgPerm());
        assertTrue(service.getAllPermOrgs(300L, "APP1", "pur_order", VIEW).getHasPermOrgs().isEmpty());
        assertTrue(service.getAllPermOrgs(100L, "APP1", "pur_order", VIEW).hasAllOrgPerm());
    }
}
