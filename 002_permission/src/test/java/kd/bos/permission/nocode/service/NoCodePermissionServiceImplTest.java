package kd.bos.permission.nocode.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.permission.nocode.api.INoCodePermissionService;
import kd.bos.permission.nocode.model.Role;
import kd.bos.service.ServiceFactory;
import kd.bos.standin.Store;

/** S18: no-code roles through the registered INoCodePermissionService (saving runs the perm_role save
 * plug-ins of 006_opplugin, so a successful save is seen from the Host with every part). */
class NoCodePermissionServiceImplTest {
    private final INoCodePermissionService service = ServiceFactory.getService(INoCodePermissionService.class);

    @BeforeAll
    static void data() {
        Store.pool();
        Store.runScript("""
            INSERT INTO t_sec_user (fid, fnumber, fusername) VALUES (100, 'admin1', 'admin1');
            INSERT INTO t_meta_bizapp (fid, fnumber, fname, fmasterid) VALUES ('APP1', 'nocodeapp', 'No-code app', 'APP1');
            INSERT INTO t_perm_rolegroup (fid, fnumber, fname) VALUES ('3G8DIP1FPT8X', 'nocode', 'No-code roles');
            INSERT INTO t_perm_role (fid, fnumber, fname, fenable, fbizdomainid, fgroupid) VALUES ('NR1', 'NOCODE-NR1', 'Editors', '1', 'APP1', '3G8DIP1FPT8X');
            INSERT INTO t_perm_role (fid, fnumber, fname, fenable, fbizdomainid, fgroupid) VALUES ('NR9', 'NOCODE-NR9', 'Old', '0', 'APP1', '3G8DIP1FPT8X');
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
    void enabledRolesOfTheAppAreListed() {
        List<Role> roles = service.getRoleByAppId("APP1");
        assertEquals(List.of("NR1"), roles.stream().map(Role::getId).collect(Collectors.toList()));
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
