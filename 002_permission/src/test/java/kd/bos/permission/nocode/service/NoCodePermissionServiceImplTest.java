/*
 * Exercises the no-code permission service against Store data loaded once. It lists and reads the
 * roles of an app, saves a role with entity permissions and a custom data rule and then queries
 * the general permission service, and refuses a role that has no app. The nc_visit rows (app
 * relation, entity map to table t_nc_visit and two records) give the data rule real records to
 * match.
 */
package kd.bos.permission.nocode.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.nocode.api.INoCodePermissionService;
import kd.bos.permission.nocode.model.DataRuleTypeEnum;
import kd.bos.permission.nocode.model.EntityPerm;
import kd.bos.permission.nocode.model.PermItem;
import kd.bos.permission.nocode.model.PermItemEnum;
import kd.bos.permission.nocode.model.Role;
import kd.bos.permission.nocode.model.RolePerm;
import kd.bos.permission.service.PermissionServiceImpl;
import kd.bos.service.ServiceFactory;
import kd.bos.standin.Store;

/** No-code roles through the registered INoCodePermissionService (saving runs the perm_role save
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
            INSERT INTO t_sec_user (fid, fnumber, fusername) VALUES (200, 'clerk1', 'clerk1'), (300, 'guest1', 'guest1');
            INSERT INTO t_meta_bizapp (fid, fnumber, fname, fmasterid) VALUES ('APP2', 'visits', 'Visits', 'APP2');
            INSERT INTO t_perm_adminscheme (fid, fnumber, fname, fenable) VALUES (1, 'AS01', 'Admin scheme', '1');
            INSERT INTO t_meta_mainentityinfo (fid, fnumber, fdentityid, fbizappid) VALUES ('nc_visit', 'nc_visit', 'nc_visit', 'APP2');
            INSERT INTO t_perm_bizobjapp (fid, fbizappid, fbizobjid, fentitynum) VALUES ('B1', 'APP2', 'nc_visit', 'nc_visit');
            INSERT INTO t_standin_nocodeform (fformid) VALUES ('nc_visit');
            INSERT INTO t_meta_entity (fnumber, ftype, fkey, fdata) VALUES ('nc_visit', 'entitymap', 'spec', '{"kind":"bill","table":"t_nc_visit","fields":{"id":"fid","region":"fregion"}}');
            CREATE TABLE t_nc_visit (fid BIGINT NOT NULL PRIMARY KEY, fregion VARCHAR(20));
            INSERT INTO t_nc_visit (fid, fregion) VALUES (31, 'east'), (32, 'west');
            """);
        // Every test runs as user 100, set on the request context after the data is loaded.
        RequestContext rc = new RequestContext();
        rc.setUserId("100");
        RequestContext.set(rc);
    }

    /**
     * Returns the first column of the first row, or null when the query returns nothing.
     */
    private static String one(String sql) {
        return Store.query(sql, null, rs -> rs.next() ? rs.getString(1) : null);
    }

    /**
     * A bare role with only id, name and app set; the other fields keep Role's defaults.
     */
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
        // NR9 also belongs to APP1 but is stored disabled, so only NR1 is listed.
        assertEquals(List.of("NR1"), roles.stream().map(Role::getId).collect(Collectors.toList()));
        Role read = service.getRole("NR1");
        assertEquals("Editors", read.getName());
        assertEquals("APP1", read.getAppId());
    }

    @Test
    void savedRoleIsEnabledAndThePermissionServiceAnswersFromIt() {
        RolePerm rolePerm = new RolePerm();
        rolePerm.setName("Field staff");
        rolePerm.setAppId("APP2");
        // Only user 200 is assigned; user 300 gets nothing, which the negative check below relies
        // on.
        rolePerm.getAssignUserIds().add(200L);
        // built from JSON as the Host's call builds it
        EntityPerm visit = JSON.parseObject("{\"entityId\": \"nc_visit\", \"entityNumber\": \"nc_visit\"}", EntityPerm.class);
        // Grants VIEW and MODIFY only, so DELETE is expected to be refused.
        visit.getPermItemMap().put(PermItemEnum.VIEW.getId(), new PermItem(PermItemEnum.VIEW.getId()));
        visit.getPermItemMap().put(PermItemEnum.MODIFY.getId(), new PermItem(PermItemEnum.MODIFY.getId()));
        visit.getDataRule().setType(DataRuleTypeEnum.CUSTOM);
        // The rule names the entity field region; the entity map routes it to column fregion of
        // t_nc_visit.
        visit.getDataRule().setNoCodeRule("{\"field\": \"region\", \"value\": \"east\"}");
        rolePerm.getEntityNumberPermMap().put("nc_visit", visit);
        service.saveRolePerm(rolePerm);
        assertTrue(rolePerm.isSuccess(), String.valueOf(rolePerm.getErrors()));
        // No id was set before the save, so this reads the id that the save assigned.
        assertEquals("1", one("select fenable from t_perm_role where fid = '" + rolePerm.getId() + "'"));

        PermissionServiceImpl permService = new PermissionServiceImpl();
        assertTrue(permService.hasSpecificPerm(200L, "APP2", "nc_visit", PermItemEnum.MODIFY.getId()));
        assertFalse(permService.hasSpecificPerm(200L, "APP2", "nc_visit", PermItemEnum.DELETE.getId()));
        assertFalse(permService.hasSpecificPerm(300L, "APP2", "nc_visit", PermItemEnum.VIEW.getId()));
        // The VIEW rule comes back as the saved condition, region = east.
        assertEquals("region = east", permService.getDataRule(200L, "APP2", "nc_visit", PermItemEnum.VIEW.getId()).toString());
        QFilter[] visits = {new QFilter("id", "in", List.of(31L, 32L))};
        // Record 31 is east and matches the rule; record 32 is west and does not.
        assertEquals(Map.of(31L, true, 32L, false),
                permService.matchDataRule(200L, "APP2", "nc_visit", PermItemEnum.VIEW.getId(), visits, new HashMap<>()));
    }

    @Test
    void roleWithoutAppIsRefused() {
        Role role = role("NR2", null);
        // saveRole reports the failure on the role itself rather than by throwing.
        service.saveRole(role);
        assertFalse(role.isSuccess());
        // The failed save leaves no t_perm_role row for NR2.
        assertEquals("0", one("select count(*) from t_perm_role where fid = 'NR2'"));
    }
}
