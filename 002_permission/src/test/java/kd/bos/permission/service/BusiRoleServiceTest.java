/*
 * Tests the business-role service against one fixture loaded once for the class, running as user
 * 100, who is listed as a superuser. It checks that assigned users come back split into direct and
 * group-based sets, and that a disabled permission reports its own entity. It also stores common
 * roles for a role with no users, and deletes a role only when no user holds it. Role 701 is
 * deleted by one test, while the others read roles 700 and 702, so the tests share no rows they
 * change.
 */
package kd.bos.permission.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.permission.api.BizRoleInfo;
import kd.bos.permission.factory.PermServiceFactory;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.PermItem;
import kd.bos.permission.model.perm.req.BusiRoleDelReq;
import kd.bos.permission.model.perm.req.BusiRoleSearchReq;
import kd.bos.permission.model.perm.resp.GetBusiRoleAssignedUserResp;

/** Business roles through BusiRoleService, as PermServiceFactory hands it out. */
class BusiRoleServiceTest {
    /**
     * The service under test is the instance the factory returns for the interface, not one built
     * here.
     */
    private final BusiRoleService service = PermServiceFactory.getService(BusiRoleService.class);

    @BeforeAll
    static void data() {
        // User 200 holds role 700 directly and user 201 holds it through group 500. Role 700
        // disables item BRVIEW on br_bentity in app BRAPP, which owns two entities. Roles 701 and
        // 702 are assigned to nobody.
        PermData.load("""
            INSERT INTO t_sec_user (fid, fnumber, fusername) VALUES (100, 'admin1', 'admin1'), (200, 'clerk1', 'clerk1'), (201, 'clerk2', 'clerk2');
            INSERT INTO t_perm_superuser (fid, fuserid) VALUES (1, 100);
            INSERT INTO t_perm_bizrole (fid, fnumber, fname, fenable) VALUES (700, 'auditors', 'Auditors', '1'), (701, 'spare', 'Spare', '1');
            INSERT INTO t_perm_bizrole (fid, fnumber, fname, fenable) VALUES (702, 'unused', 'Unused', '1');
            INSERT INTO t_perm_role (fid, fnumber, fname, fenable) VALUES ('CR1', 'checker', 'Checker', '1');
            INSERT INTO t_perm_userbizrole (fid, fuserid, fbizroleid) VALUES (1, 200, 700);
            INSERT INTO t_sec_usergroupstaff (fid, fuserid, fusergroupid) VALUES (1, 201, 500);
            INSERT INTO t_perm_usrgrpbizrole (fid, fusrgrpid, fbizroleid) VALUES (1, 500, 700);
            INSERT INTO t_meta_bizapp (fid, fnumber, fname) VALUES ('BRAPP', 'brapp', 'Bills');
            INSERT INTO t_meta_mainentityinfo (fid, fdentityid, fbizappid) VALUES ('br_aentity', 'DA', 'BRAPP'), ('br_bentity', 'DB', 'BRAPP');
            INSERT INTO t_meta_mainentityinfo_l (fid, flocaleid, fname) VALUES ('br_aentity', 'zh_CN', 'A bill'), ('br_bentity', 'zh_CN', 'B bill');
            INSERT INTO t_perm_permitem (fid, fnumber) VALUES ('BRVIEW', 'brview');
            INSERT INTO t_perm_permitem_l (fid, flocaleid, fname) VALUES ('BRVIEW', 'zh_CN', 'View');
            INSERT INTO t_perm_bizroledisperm (fentryid, fid, fbizappid, fentitytypeid, fpermitemid) VALUES (1, 700, 'BRAPP', 'br_bentity', 'BRVIEW');
            """);
        PermData.user(100);
    }

    /**
     * A delete request naming exactly one role id, so each call here removes or refuses a single
     * role.
     */
    private static BusiRoleDelReq del(long id) {
        BusiRoleDelReq req = new BusiRoleDelReq();
        req.setBusiRoleIdSet(Set.of(id));
        return req;
    }

    @Test
    void assignedUsersComeDirectlyAndThroughGroups() {
        BusiRoleSearchReq req = new BusiRoleSearchReq();
        req.setBusiRoleId(700L);
        // The two sets are kept apart: 200 appears only as a direct holder and 201 only through
        // group 500.
        GetBusiRoleAssignedUserResp resp = service.getAssignedUser(req);
        assertEquals(Set.of(200L), resp.getDirectAssignedUsers());
        assertEquals(Set.of(201L), resp.getAssignedByUserGroupUsers());
    }

    @Test
    void disabledPermCarriesItsOwnEntityOfAnAppWithSeveralEntities() {
        BusiRoleSearchReq req = new BusiRoleSearchReq();
        req.setBusiRoleId(700L);
        // The data of the result is a set of PermItem, hence the unchecked cast below; on failure
        // the assertion shows the result's message.
        PermResult result = service.getDisPerm(req);
        assertTrue(result.isOk(), result.getMsg());
        @SuppressWarnings("unchecked")
        Set<PermItem> items = (Set<PermItem>) result.getData();
        // App BRAPP owns br_aentity and br_bentity, yet the item carries br_bentity with its
        // entity id DB and its zh_CN name, taken from the disabled-permission row rather than from
        // the first entity of the app.
        assertEquals(1, items.size());
        PermItem item = items.iterator().next();
        assertEquals("br_bentity", item.getEntityNumber());
        assertEquals("DB", item.getEntityId());
        assertEquals("B bill", item.getEntityName());
    }

    @Test
    void commonRolesOfARoleWithoutUsersAreStored() {
        BizRoleInfo.CommonRole role = new BizRoleInfo.CommonRole();
        role.setCommroleId("CR1");
        StringBuilder info = new StringBuilder();
        // Role 702 has no users; the call returns true on success and writes any message into
        // info.
        assertTrue(new PermissionServiceImpl().modifyBizRoleCommRoles(702L, List.of(role), info), info.toString());
        assertEquals("CR1", PermData.one("select froleid from t_perm_bizrolecomrole where fid = 702"));
    }

    @Test
    void onlyAnUnusedRoleIsDeleted() {
        assertTrue(service.del(del(701L)).isOk());
        assertEquals("0", PermData.one("select count(*) from t_perm_bizrole where fid = 701"));
        // Role 700 still has holders, so deletion throws with a message that starts with the role
        // id, and its row remains.
        RuntimeException e = assertThrows(RuntimeException.class, () -> service.del(del(700L)));
        assertTrue(e.getMessage().startsWith("busiRole[700]"), e.getMessage());
        assertEquals("1", PermData.one("select count(*) from t_perm_bizrole where fid = 700"));
    }
}
