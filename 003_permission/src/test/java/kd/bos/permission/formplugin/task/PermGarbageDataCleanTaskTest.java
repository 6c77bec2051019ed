/*
 * Loads org 3160 with structure rows in views 1 and 15, admin group 3160, and assignments to it;
 * id 3169 is seeded in none of the org, group or user tables. It runs PermGarbageDataCleanTask,
 * then lists the fids left in each assignment table.
 */
package kd.bos.permission.formplugin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.standin.Store;

/** The clean-up keeps the newest assignment of each group and org and drops those of gone orgs, groups and users. */
class PermGarbageDataCleanTaskTest {

    @Test
    void dropsStaleAndDuplicateAssignments() {
        // In t_perm_admingrouporg, 3161 and 3162 both link group 3160 to org 3160; 3163 names org
        // 3169 and 3164 names group 3169. In t_perm_admingroupbizunit, 3172 names org 3169. In
        // t_perm_useradmingroup, 3182 names group 3169 and 3183 names user 3169.
        Store.runScript("MERGE INTO t_sec_user (fid, fnumber, fusername, ftruename) KEY (fid) VALUES (3160, 'f16admin', 'f16admin', 'F16 Admin');"
                + "MERGE INTO t_org_org (fid, fnumber, fname) KEY (fid) VALUES (3160, 'f16org', 'F16 org');"
                + "MERGE INTO t_org_structure (fid, forgid, fviewid) KEY (fid) VALUES (3160, 3160, 1);"
                + "MERGE INTO t_org_structure (fid, forgid, fviewid) KEY (fid) VALUES (3161, 3160, 15);"
                + "INSERT INTO t_perm_admingroup (fid, fnumber, fname) VALUES (3160, 'f16g', 'F16 group');"
                + "INSERT INTO t_perm_admingrouporg (fid, fusergroupid, forgid) VALUES (3161, 3160, 3160), (3162, 3160, 3160), (3163, 3160, 3169), (3164, 3169, 3160);"
                + "INSERT INTO t_perm_admingroupbizunit (fid, fusergroupid, forgid) VALUES (3171, 3160, 3160), (3172, 3160, 3169);"
                + "INSERT INTO t_perm_useradmingroup (fid, fuserid, fadmingroupid) VALUES (3181, 3160, 3160), (3182, 3160, 3169), (3183, 3169, 3160);");
        // Runs with the thread's current RequestContext and an empty parameter map.
        new PermGarbageDataCleanTask().execute(RequestContext.get(), new HashMap<>());
        // Only 3162, the higher fid of the duplicate pair, may remain. Group 3169 is in the filter
        // so that any of its rows left behind would show.
        assertEquals("3162", ids("t_perm_admingrouporg", "fusergroupid in (3160, 3169)"));
        assertEquals("3171", ids("t_perm_admingroupbizunit", "fusergroupid in (3160, 3169)"));
        assertEquals("3181", ids("t_perm_useradmingroup", "fuserid in (3160, 3169)"));
    }

    /**
     * Returns the table's matching fids as one comma-separated string in ascending order. An
     * aggregate always yields a row, so if nothing matches the result is null.
     */
    private static String ids(String table, String where) {
        return Store.query("select group_concat(fid order by fid) from " + table + " where " + where, null, rs -> rs.next() ? rs.getString(1) : null);
    }
}
