/*
 * Tests field permissions running as user 200: which fields are hidden or locked on an org, the
 * sum over all orgs, and field-type schemes that cover fields without naming them. It also checks
 * that copying a user's field-permission assignments to another user adds only the ones the target
 * does not already hold, so repeating the copy changes nothing.
 */
package kd.bos.permission.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.cache.helper.DirectAuthorizeHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.model.perm.req.field.GetUserDimFieldPermReq;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.standin.Store;

/** Field permissions of a user; their assignments copied to another user. */
class FieldPermissionTest {

    @BeforeAll
    static void data() {
        // Field permission FP1 gives price mode 10 and qty mode 20 on pur_order. User 200 holds
        // FP1 on org 1 and FP2 on org 2, and user 300 already holds FP2 on org 2.
        PermData.base("""
            INSERT INTO t_sec_user (fid, fnumber, fusername) VALUES (400, 'other', 'other');
            INSERT INTO t_perm_fieldpermdetail (fentryid, fid, fbizappid, fentitytypeid, ffieldname, fcontrolmode)
              VALUES ('FD1', 'FP1', 'APP1', 'pur_order', 'price', '10'), ('FD2', 'FP1', 'APP1', 'pur_order', 'qty', '20');
            INSERT INTO t_perm_userperm (fid, fuserid, forgid, fdimtype) VALUES ('UP1', 200, 1, 'bos_org');
            INSERT INTO t_perm_fieldperm (fid, fnumber, fname) VALUES ('FP1', 'hideprice', 'Hide price'), ('FP2', 'lockqty', 'Lock quantity');
            INSERT INTO t_perm_userfieldperm (fid, fuserid, forgid, fdimtype, ffieldpermid) VALUES ('UF1', 200, 1, 'bos_org', 'FP1'), ('UF2', 200, 2, 'bos_org', 'FP2'), ('UF3', 300, 2, 'bos_org', 'FP2');
            """);
        PermData.user(200);
    }

    @Test
    void fieldPermissionHidesAndLocksItsFieldsOnItsOrg() {
        // On org 1, mode 10 puts price among the fields that cannot be read, and mode 20 puts qty
        // among the fields that cannot be written.
        FieldControlRule rule = new PermissionServiceImpl().getFieldControlRule(200L, 1L, "APP1", "pur_order");
        assertEquals(Set.of("price"), rule.getCanNotReadFields());
        assertEquals(Set.of("qty"), rule.getCanNotWriteFields());
        assertEquals(Set.of("price"), new PermissionServiceImpl().getFieldRulesSum(200L, "APP1", "pur_order").getCanNotReadFields());
        // User 400 has no field permission, so the rule is null rather than empty.
        assertNull(new PermissionServiceImpl().getFieldControlRule(400L, 1L, "APP1", "pur_order"));
    }

    @Test
    void fieldTypeSchemeCoversItsFieldsWhenNoEntityIsNamed() {
        // Scheme 71 controls every field of the basedata field type with mode 10 and names no
        // field. It is given to user 500 on pur_order, org 1, and to role R1.
        Store.runScript("INSERT INTO t_perm_fieldscheme (fid, fnumber, fcontrolfieldtype, fcontrolmode, ffieldfrom, fenable)"
                + " VALUES (71, 'hidebd', 'kd.bos.metadata.entity.businessfield.BasedataField', '10', '1', '1');"
                + "INSERT INTO t_perm_userfieldscheme (fid, fuserid, fappid, fentnum, ffieldpermschemeid, fdimid, fdimtype)"
                + " VALUES (72, 500, 'APP1', 'pur_order', 71, 1, 'bos_org');"
                + "INSERT INTO t_perm_rolefieldscheme (fid, froleid, fappid, fentnum, ffieldpermschemeid) VALUES (73, 'R1', 'APP1', 'pur_order', 71)");
        // Only the user set and the final argument 1 are given; the other criteria are null.
        GetUserDimFieldPermReq req = new GetUserDimFieldPermReq(Set.of(500L), null, null, null, null, null, null, 1);
        Set<String> fields = DirectAuthorizeHelper.getUserDimFieldPermResp(req, null).getUdfpSet().stream()
                .map(p -> p.getEntityNumber() + "." + p.getFieldName() + "=" + p.getControlMode()).collect(Collectors.toSet());
        // The field-type scheme resolves to the org field of pur_order with its mode 10.
        assertEquals(Set.of("pur_order.org=10"), fields);
        GetUserDimFieldPermReq byRole = new GetUserDimFieldPermReq(Set.of(200L), null, null, null, null, null, null, 1);
        // The same result is reached through role R1 for user 200.
        Set<String> roleFields = PermRoleHelper.getUserDimFieldPermResp(byRole, null).getUdfpSet().stream()
                .map(p -> p.getEntityNumber() + "." + p.getFieldName() + "=" + p.getControlMode()).collect(Collectors.toSet());
        assertEquals(Set.of("pur_order.org=10"), roleFields);
    }

    @Test
    void copyAddsOnlyTheAssignmentsTheTargetLacks() {
        // The copy is run twice; the flags after the target list choose what is copied, and the
        // first true appears to cover field permissions.
        PermissionServiceHelper.copyUserPermission(200L, List.of(300L), true, false, false, false, new StringBuilder());
        PermissionServiceHelper.copyUserPermission(200L, List.of(300L), true, false, false, false, new StringBuilder());
        // Only FP1 on org 1 is added; FP2 on org 2 was already there, and the second run adds
        // nothing, so user 300 ends with 2 rows.
        assertEquals("2", PermData.one("select count(*) from t_perm_userfieldperm where fuserid = 300"));
        assertEquals("FP1", PermData.one("select ffieldpermid from t_perm_userfieldperm where fuserid = 300 and forgid = 1"));
    }
}
