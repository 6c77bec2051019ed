/*
 * Covers assigning roles to users per dimension with UserRoleService, giving items to a role and
 * roles to users with PermissionServiceImpl, and listing a user's direct permissions with
 * UserDirectPermService. Setup adds user 600 without roles and sets the old admin switch off. It
 * also puts user 100 in top admin group 11 of the enabled default scheme and gives user 200 a
 * direct modify grant on org 1. Results are checked through checkPermission or with PermData.one
 * queries on the stored rows.
 */
package kd.bos.permission.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.permission.model.perm.UserFuncPerm;
import kd.bos.permission.model.perm.req.DimRoleReq;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.UserAssignDimRoleReq;
import kd.bos.permission.model.perm.req.UserDirectPermReq;

/** Items to roles and roles to users (PermissionService, UserRoleService); a user's direct permissions (UserDirectPermService). */
class UserRoleServiceTest {

    @BeforeAll
    static void data() {
        PermData.base("""
            INSERT INTO t_sec_user (fid, fnumber, fusername) VALUES (600, 'clerk6', 'clerk6');
            INSERT INTO t_perm_oldadminenable (fid, fenable) VALUES (1, '0');
            INSERT INTO t_perm_adminscheme (fid, fnumber, fname, fenable) VALUES (1, 'default', 'Default scheme', '1');
            INSERT INTO t_perm_admingroup (fid, fnumber, fname, flevel, fadminscheme, fadmintype, fisleaf) VALUES (11, 'top', 'Top admins', 1, 1, 1, '0');
            INSERT INTO t_perm_useradmingroup (fid, fuserid, fadmingroupid) VALUES (1, 100, 11);
            INSERT INTO t_perm_userperm (fid, fuserid, forgid, fdimtype) VALUES ('UP1', 200, 1, 'bos_org');
            INSERT INTO t_perm_userpermdetail (fentryid, fid, fuserid, fdimid, fdimtype, fbizappid, fentitytypeid, fpermitemid)
              VALUES ('UD1', 'UP1', 200, 1, 'bos_org', 'APP1', 'pur_order', '4715a0df000000ac');
            """);
        PermData.user(100);
    }

    @Test
    void roleAssignedOnAnOrgGrantsThere() {
        // Role R1 on org 2 only, without subordinates.
        DimRoleReq role = new DimRoleReq();
        role.setRoleId("R1");
        role.setDimId(2L);
        role.setIncludeSub(false);
        UserAssignDimRoleReq req = new UserAssignDimRoleReq();
        req.setUserId(300L);
        req.setDimType("bos_org");
        req.setAddList(List.of(role));
        req.setDelList(List.of());
        PermLogReq log = new PermLogReq();
        // Permission logging is turned off for both calls.
        log.setSignPermLog(false);
        // After the add, user 300's R1 row sits on org 2 and grants view there.
        assertTrue(UserRoleService.userAssignDimRole(List.of(req), log).isOk());
        assertEquals("2", PermData.one("select forgid from t_perm_userrole where fuserid = 300 and froleid = 'R1'"));
        assertEquals(1, new PermissionServiceImpl().checkPermission(300L, 2L, "APP1", "pur_order", "47150e89000000ac"));

        // The same request is reused with its lists swapped, so the second call only deletes.
        req.setAddList(List.of());
        req.setDelList(List.of(role));
        assertTrue(UserRoleService.userAssignDimRole(List.of(req), log).isOk());
        // Deleting the pair removes the role row entirely, not just its org.
        assertEquals("0", PermData.one("select count(*) from t_perm_userrole where fuserid = 300 and froleid = 'R1'"));
    }

    @Test
    void itemGivenToTheRoleAndRoleGivenToAUserGrant() {
        PermissionServiceImpl service = new PermissionServiceImpl();
        // Gives user 600 role R1 on org 1, with subordinates included because of the true in the
        // second map.
        assertTrue(service.userAssignRole(600L, Map.of(1L, List.of("R1")), Map.of(1L, true), true));
        // Org 2 still denies modify, because R1 does not yet carry that item.
        assertEquals(0, service.checkPermission(600L, 2L, "APP1", "pur_order", "4715a0df000000ac"));
        // Adding modify to R1 makes it count wherever R1 is held.
        assertTrue(service.roleAssignFuncPerm("R1", Map.of("APP1", Map.of("pur_order", List.of("4715a0df000000ac"))), true, new StringBuilder()));
        // The include-subordinates flag is stored as the text 1.
        assertEquals("1", PermData.one("select fisincludesuborg from t_perm_userrole where fuserid = 600"));
        // Org 2 now grants modify through the org 1 assignment that includes subordinates.
        assertEquals(1, service.checkPermission(600L, 2L, "APP1", "pur_order", "4715a0df000000ac"));
    }

    @Test
    void directPermissionsOfAUserAreListedPerOrg() {
        UserDirectPermReq req = new UserDirectPermReq();
        req.setUserId(200L);
        req.setDimType("bos_org");
        req.setDimIds(List.of(1L));
        // Direct grant UD1 comes back as one entry whose item number is modify.
        List<UserFuncPerm> perms = new UserDirectPermService().getUserFunctionPerm(req).getFuncPerms();
        assertEquals(1, perms.size());
        assertEquals("modify", perms.get(0).getFuncPermSet().iterator().next().getPermItemNumber());
    }

    @Test
    void userOutsideTheAdminsChargeIsRefused() {
        // Switches to user 300, who the test expects to have no admin charge over user 200.
        PermData.user(300);
        UserDirectPermReq req = new UserDirectPermReq();
        req.setUserId(200L);
        req.setDimType("bos_org");
        req.setDimIds(List.of(1L));
        // The service throws rather than returning an empty list, with the exact message asserted
        // below.
        RuntimeException e = assertThrows(RuntimeException.class, () -> new UserDirectPermService().getUserFunctionPerm(req));
        assertEquals("该用户不在你的人员管辖范围内。", e.getMessage());
        // Restores user 100 for the other tests; it is not reached if an assertion above fails.
        PermData.user(100);
    }
}
