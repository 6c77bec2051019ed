/*
 * Drives UserGroupService's static methods for adding users to user group 500 and for user-group
 * inheritance, and checks the results in the Store. Setup stores a perm_sysparam parameter row
 * whose data has enablepermlog set to true. It also stores the perm_usergroup form in app PERMAPP,
 * which the logged assignment is expected to record as its app. User 200 is already in group 500
 * and user 201 is not.
 */
package kd.bos.permission.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.permission.enums.AssignModEnum;
import kd.bos.permission.enums.GrpUsrFromTypeEnum;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.UserAssignUserGroupReq;

/** Users into user groups, with the permission log. */
class UserGroupServiceTest {

    @BeforeAll
    static void data() {
        PermData.load("""
            INSERT INTO t_sec_user (fid, fnumber, fusername) VALUES (100, 'admin1', 'admin1'), (200, 'clerk1', 'clerk1'), (201, 'clerk2', 'clerk2');
            INSERT INTO t_sec_usergroup (fid, fnumber, fname) VALUES (500, 'buyers', 'Buyers');
            INSERT INTO t_sec_usergroupstaff (fid, fuserid, fusergroupid) VALUES (1, 200, 500);
            INSERT INTO t_org_org (fid, fnumber, fname) VALUES (1, 'HQ', 'Head office');
            INSERT INTO t_org_structure (fid, forgid, fviewid, fparentid, flongnumber) VALUES (1, 1, 1, 0, 'HQ');
            INSERT INTO t_bas_sysparaconsole (fid, fformid, fappid) VALUES (1, 'perm_sysparam', '83bfebc8000037ac');
            INSERT INTO t_bas_sysparameter (fid, fparamid, forgid, fviewtypeid, factbookid, fdata) VALUES (1, 1, 1, '15', 0, '{"enablepermlog":true}');
            INSERT INTO t_meta_bizapp (fid, fnumber, fname, fbizcloudid, fmasterid) VALUES ('PERMAPP', 'perm', 'Permission', 'SYS', 'PERMAPP');
            INSERT INTO t_meta_formdesign (fid, fnumber, fname, fentityid, fbizappid) VALUES ('FDU', 'perm_usergroup', 'User groups', 'perm_usergroup', 'PERMAPP');
            """);
        PermData.user(100);
    }

    /**
     * Maps one user to group 500 only, always as a hand-added member; the mode may be null so the
     * refusal path can be tested.
     */
    private static UserAssignUserGroupReq req(long userId, AssignModEnum mode) {
        UserAssignUserGroupReq req = new UserAssignUserGroupReq();
        req.setUserIdAndGroupIdsMap(Map.of(userId, Set.of(500L)));
        req.setMode(mode);
        req.setGrpUsrFromTypeEnum(GrpUsrFromTypeEnum.HAND_ADD);
        return req;
    }

    @Test
    void assignedUserJoinsTheGroupAndTheChangeIsLogged() {
        // Every log field is filled in; the form identity matches the perm_usergroup form row,
        // whose app PERMAPP the log row is expected to carry.
        PermLogReq log = new PermLogReq();
        log.setBusiFrom("test");
        log.setBusiType("usrgrp");
        log.setFormIdentity("perm_usergroup");
        log.setOp("assign");
        log.setOpbtn("assign");
        log.setInterfaceMethod("test");
        log.setOpItemId("1");
        log.setOpItemNumber("1");
        log.setOpItemName("assign");
        // Increment mode with the log request, for user 201, who is not yet in the group.
        PermResult result = UserGroupService.userAssignUserGroupWithPermLog(List.of(req(201L, AssignModEnum.ASSIGNMODE_INCREMENT)), log);
        assertTrue(result.isOk(), result.getMsg());
        // Success also comes with an empty message, not null.
        assertEquals("", result.getMsg());
        assertEquals("500", PermData.one("select fusergroupid from t_sec_usergroupstaff where fuserid = 201"));
        // The log row is found by its op, assign, and must name PERMAPP as its app.
        assertEquals("PERMAPP", PermData.one("select fapp_id from t_perm_log where fop = 'assign'"));
    }

    @Test
    void missingModeIsRefused() {
        // A null mode is reported in the result rather than thrown, with the exact message
        // asserted below.
        PermResult result = UserGroupService.userAssignUserGroup(req(200L, null));
        assertFalse(result.isOk());
        assertEquals("参数mode为空。", result.getMsg());
    }

    @Test
    void replacingWithOnlyCyclicParentsKeepsTheOldParents() {
        // Adds three groups where 511 is the parent of 510 and 510 is the parent of 512.
        PermData.load("""
            INSERT INTO t_sec_usergroup (fid, fnumber, fname) VALUES (510, 'sales', 'Sales'), (511, 'staff', 'Staff'), (512, 'east', 'East');
            INSERT INTO t_perm_usrgrp_inh (fid, fparentid, fchildrenid) VALUES (1, 511, 510), (2, 510, 512);
            """);
        // Making 512 the only parent of 510 would close a cycle, because 512 is already 510's
        // child; with no acceptable parent left, replace returns false.
        assertFalse(UserGroupService.userGroupInherit(510L, List.of(512L), AssignModEnum.ASSIGNMODE_REPLACE, new StringBuilder()));
        // The refused replace leaves 511 as the parent of 510.
        assertEquals("511", PermData.one("select fparentid from t_perm_usrgrp_inh where fchildrenid = 510"));
    }
}
