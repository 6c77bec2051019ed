/*
 * Checks that UserRoleCache merges a user's roles from direct assignment, user groups and business
 * roles, keeps only enabled roles, and caches its results, empty ones included. Seed data and the
 * request context are set once before all tests; each test uses its own user ids (110 and 210, or
 * 310), so they can run in either order.
 */
package kd.bos.permission.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.standin.Store;

class UserRoleCacheTest {

    @BeforeAll
    static void data() {
        // User 110: R1 direct, R2 through user group 510, R3 through business role 710, R4 disabled.
        Store.runScript("INSERT INTO t_perm_role (fid, fnumber, fenable) VALUES ('UR-R1', 'r1', '1'), ('UR-R2', 'r2', '1'), "
                + "('UR-R3', 'r3', '1'), ('UR-R4', 'r4', '0');"
                + "INSERT INTO t_perm_userrole (fid, fuserid, froleid, forgid, fdimtype) VALUES "
                + "('UR1', 110, 'UR-R1', 1, 'bos_org'), ('UR2', 110, 'UR-R4', 1, 'bos_org');"
                + "INSERT INTO t_sec_usergroupstaff (fid, fuserid, fusergroupid) VALUES (1101, 110, 510);"
                + "INSERT INTO t_perm_usrgrprole (fid, fusrgrpid, froleid, fdimid, fdimtype) VALUES (1101, 510, 'UR-R2', 1, 'bos_org');"
                + "INSERT INTO t_perm_bizrole (fid, fnumber, fenable) VALUES (710, 'b1', '1');"
                + "INSERT INTO t_perm_bizrolecomrole (fentryid, fid, froleid) VALUES (1101, 710, 'UR-R3');"
                + "INSERT INTO t_perm_userbizrole (fid, fuserid, fbizroleid) VALUES (1101, 110, 710);");
        RequestContext rc = new RequestContext();
        rc.setUserId("110");
        RequestContext.set(rc);
    }

    @Test
    void rolesOfUserGroupAndBusinessRoleAreMergedEnabledOnly() {
        // UR-R4 is assigned directly but has fenable '0', so it is left out of the expected set.
        assertEquals(Set.of("UR-R1", "UR-R2", "UR-R3"), UserRoleCache.getRolesByUserId(110L));
        // User 210 has no rows at all, so the expected answer is an empty set rather than null.
        assertEquals(Set.of(), UserRoleCache.getRolesByUserId(210L));
    }

    @Test
    void cachedEmptySetStandsUntilTheUsersCacheIsRemoved() {
        assertEquals(Set.of(), UserRoleCache.getRolesByUserId(310L));
        // The role is granted only after the first lookup, so only a fresh read of the tables can
        // see it.
        Store.runScript("INSERT INTO t_perm_userrole (fid, fuserid, froleid, forgid, fdimtype) VALUES ('UR3', 310, 'UR-R1', 1, 'bos_org')");
        assertEquals(Set.of(), UserRoleCache.getRolesByUserId(310L), "an empty set is cached too");
        // The test expects that clearing UserMenuCache for this numeric user id also drops the
        // roles that UserRoleCache cached for that user.
        UserMenuCache.removeCache(310L);
        assertEquals(Set.of("UR-R1"), UserRoleCache.getRolesByUserId(310L));
    }
}
