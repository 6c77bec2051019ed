package kd.bos.permission.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.permission.model.perm.req.ComRoleEnableChangeReq;
import kd.bos.permission.model.perm.req.GetComRoleListReq;
import kd.bos.permission.model.perm.req.PermLogReq;

/** S5: common roles through ComRoleService, as PermServiceFactory hands it out. */
class ComRoleServiceTest {

    @BeforeAll
    static void data() {
        PermData.load("""
            INSERT INTO t_sec_user (fid, fnumber, fusername) VALUES (100, 'admin1', 'admin1'), (200, 'clerk1', 'clerk1');
            INSERT INTO t_perm_superuser (fid, fuserid) VALUES (1, 100);
            INSERT INTO t_perm_adminscheme (fid, fnumber, fname, fenable) VALUES (1, 'default', 'Default scheme', '1');
            INSERT INTO t_perm_role (fid, fnumber, fname, fenable) VALUES ('R1', 'buyer', 'Buyer', '1'), ('R2', 'seller', 'Seller', '1');
            INSERT INTO t_perm_permitem (fid, fnumber, fname) VALUES ('47150e89000000ac', 'view', 'View'), ('47160c2b000000ac', 'disable', 'Disable');
            INSERT INTO t_perm_functionperm (fid, fentitytypeid, fpermitemid) VALUES ('F1', 'perm_role', '47150e89000000ac'), ('F2', 'perm_role', '47160c2b000000ac');
            """);
    }

    private static ComRoleEnableChangeReq disable(String roleId) {
        ComRoleEnableChangeReq req = new ComRoleEnableChangeReq();
        req.setRoleIdSet(Collections.singleton(roleId));
        req.setEnable(false);
        req.setPermLogReq(new PermLogReq());
        return req;
    }

    @Test
    void disableStoresTheFlagAndListsOnlyEnabledRoles() {
        PermData.user(100);
        ComRoleService service = (ComRoleService) kd.bos.permission.factory.PermServiceFactory.getService("ComRoleService");
        assertTrue(service.enableChange(disable("R2")).isOk());
        assertEquals("0", PermData.one("select fenable from t_perm_role where fid = 'R2'"));

        GetComRoleListReq req = new GetComRoleListReq();
        req.setEnable(true);
        req.setQueryRangeSet(Collections.singleton("base"));
        Set<String> numbers = service.getList(req).getList().stream().map(r -> r.getNumber()).collect(Collectors.toSet());
        assertEquals(Collections.singleton("buyer"), numbers);
    }

    @Test
    void userWithoutTheRoleItemIsRefused() {
        PermData.user(200);
        RuntimeException e = assertThrows(RuntimeException.class, () -> new ComRoleService().enableChange(disable("R1")));
        assertTrue(e.getMessage().startsWith("enableChange.") && e.getMessage().contains("Disable"), e.getMessage());
        assertEquals("1", PermData.one("select fenable from t_perm_role where fid = 'R1'"));
    }
}
