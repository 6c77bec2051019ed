package kd.bos.permission.nocode.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.permission.nocode.api.INoCodePermissionService;
import kd.bos.permission.nocode.model.Role;
import kd.bos.service.ServiceFactory;
import kd.bos.standin.Store;

/** S18: no-code roles through the registered INoCodePermissionService. */
class NoCodePermissionServiceImplTest {
    private final INoCodePermissionService service = ServiceFactory.getService(INoCodePermissionService.class);

    @BeforeAll
    static void data() {
        Store.pool();
        Store.runScript("""
            INSERT INTO t_sec_user (fid, fnumber, fusername) VALUES (100, 'admin1', 'admin1');
            INSERT INTO t_meta_bizapp (fid, fnumber, fname, fmasterid) VALUES ('APP1', 'nocodeapp', 'No-code app', 'APP1');
            INSERT INTO t_perm_rolegroup (fid, fnumber, fname) VALUES ('3G8DIP1FPT8X', 'nocode', 'No-code roles');
            """);
        RequestContext rc = new RequestContext();
        rc.setUserId("100");
        RequestContext.set(rc);
    }

    private static String one(String sql) {
        return Store.query(sql, null, rs -> rs.next() ? rs.getString(1) : null);
    }

    private static Role role(String id, String appId) {
        Role role = new Role();
        role.setId(id);
        role.setName("Editors");
        role.setAppId(appId);
        return role;
    }

    @Test
    void savedRoleIsANoCodeRoleOfItsApp() {
        Role role = role("NR1", "APP1");
        service.saveRole(role);
        assertTrue(role.isSuccess());
        assertEquals("NOCODE-NR1", one("select fnumber from t_perm_role where fid = 'NR1'"));
        Role read = service.getRole("NR1");
        assertEquals("Editors", read.getName());
        assertEquals("APP1", read.getAppId());
    }

    @Test
    void roleWithoutAppIsRefused() {
        Role role = role("NR2", null);
        service.saveRole(role);
        assertFalse(role.isSuccess());
        assertEquals("0", one("select count(*) from t_perm_role where fid = 'NR2'"));
    }
}
