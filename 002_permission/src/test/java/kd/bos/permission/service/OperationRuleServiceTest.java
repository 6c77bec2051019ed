/*
 * Reads operation rule OR1, defined for audit on pur_order, both through OperationRuleService from
 * PermServiceFactory and through PermissionServiceImpl. The rule has one enabled object, ORO1,
 * with three director rows: user 100 on orgs 41 and 42, and user 101 on org 43. The rows are
 * loaded with PermData.load rather than base, and user 100 is then set as the current user.
 */
package kd.bos.permission.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.permission.factory.PermServiceFactory;
import kd.bos.permission.model.perm.OperationRule;
import kd.bos.permission.model.perm.req.OperationRuleReq;

/** Operation rules through OperationRuleService and PermissionService. */
class OperationRuleServiceTest {
    /**
     * Fetched by interface from the factory, so the calls go through the registered
     * implementation.
     */
    private final OperationRuleService service = PermServiceFactory.getService(OperationRuleService.class);

    @BeforeAll
    static void data() {
        PermData.load("""
            INSERT INTO t_sec_user (fid, fnumber, fusername) VALUES (100, 'admin1', 'admin1');
            INSERT INTO t_perm_superuser (fid, fuserid) VALUES (1, 100);
            INSERT INTO t_meta_bizapp (fid, fnumber, fname, fmasterid) VALUES ('APP1', 'pur', 'Purchase', 'APP1');
            INSERT INTO t_meta_mainentityinfo (fid, fdentityid, fbizappid) VALUES ('pur_order', 'pur_order', 'APP1');
            INSERT INTO t_perm_operationrule (fid, fname, fenabled, foperationtype, foperationkey, fentitytypeid, fbizappid, frule)
              VALUES ('OR1', 'Big orders only', '1', 'audit', 'audit', 'pur_order', 'APP1', '{"filterRow":[]}');
            INSERT INTO t_perm_operationruleobj (fid, foperationruleid, fentitytypeid, fbizappid, fobjenabled) VALUES ('ORO1', 'OR1', 'pur_order', 'APP1', '1');
            INSERT INTO t_perm_director (fid, foperationruleobjid, fdirectorid, forgid) VALUES ('DR1', 'ORO1', 100, 41), ('DR2', 'ORO1', 100, 42), ('DR3', 'ORO1', 101, 43);
            """);
        PermData.user(100);
    }

    /**
     * Only the app and entity are set; every other request field keeps its default.
     */
    private static OperationRuleReq req(String appId, String entityNum) {
        OperationRuleReq req = new OperationRuleReq();
        req.setAppId(appId);
        req.setEntityNum(entityNum);
        return req;
    }

    @Test
    void ruleOfTheEntityIsFound() {
        // The APP1 and pur_order request yields OR1 alone, together with its operation key.
        List<OperationRule> rules = service.getOperationRule(req("APP1", "pur_order")).getOperationRules();
        assertEquals(1, rules.size());
        assertEquals("OR1", rules.get(0).getRuleId());
        assertEquals("audit", rules.get(0).getOperationKey());
        // PermissionServiceImpl finds the same rule by app, entity and operation key and returns
        // its name.
        assertEquals("Big orders only", new PermissionServiceImpl().getOperationRule("APP1", "pur_order", "audit").getName());
    }

    @Test
    void directorGetsTheOrgsHeApprovesFor() {
        // Director 100 gets orgs 41 and 42 but not 43, which belongs to director 101; the orgs are
        // compared as a set since their order is not asserted.
        assertEquals(Set.of(41L, 42L), new HashSet<>(new PermissionServiceImpl().getOpRuleDirectorChargeOrgs(100L, "APP1", "pur_order", "audit")));
        // There is no rule for submit, so the result is an empty list rather than null.
        assertEquals(List.of(), new PermissionServiceImpl().getOpRuleDirectorChargeOrgs(100L, "APP1", "pur_order", "submit"));
    }

    @Test
    void appWithoutEntityIsRefused() {
        // A null entity with an app set is refused by throwing a RuntimeException that carries the
        // exact message asserted below.
        RuntimeException e = assertThrows(RuntimeException.class, () -> service.getOperationRule(req("APP1", null)));
        assertEquals("请填写表单标识。", e.getMessage());
    }
}
