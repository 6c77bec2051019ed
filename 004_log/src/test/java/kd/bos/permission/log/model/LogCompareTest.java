/*
 * Checks the comparison rules the diff handlers depend on: removed entries are listed before added
 * ones, unchanged ones are left out, and org entries are matched by id, not by name.
 */
package kd.bos.permission.log.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.permission.cache.enums.EnumsDataChangeType;

/** The difference rules the diff handlers rest on: what counts as removed, added or unchanged. */
class LogCompareTest {

    @Test
    void permissionItemsRemovedComeBeforeAddedAndKeptOnesAreLeftOut() {
        // "view" exists only before, "audit" only after, and "save" is in both, so the diff must
        // be view (DEL), then audit (ADD).
        List<LogFuncPerm> diff = LogFuncPerm.logCompare(new ArrayList<>(List.of(item("view"), item("save"))),
                new ArrayList<>(List.of(item("save"), item("audit"))));

        assertEquals(List.of("view", "audit"), diff.stream().map(LogFuncPerm::getPermItemId).toList());
        assertEquals(List.of(EnumsDataChangeType.DEL, EnumsDataChangeType.ADD),
                diff.stream().map(LogFuncPerm::getDataChangeType).toList());
        // The DEL entry's description is the delete text joined with the function-permission text.
        assertEquals("删除功能权限", diff.get(0).getOpDesc());
    }

    @Test
    void orgsAreComparedByIdSoARenameIsNoChange() {
        // Org 1 appears in both lists under different names and compares equal by id, so only org
        // 2 shows up, as ADD.
        List<LogAdmOrg> diff = LogAdmOrg.logCompare(new ArrayList<>(List.of(org(1L, "Sales"))),
                new ArrayList<>(List.of(org(1L, "Sales East"), org(2L, "Stock"))));

        assertEquals(1, diff.size());
        assertEquals(2L, diff.get(0).getAdmOrgId());
        assertEquals(EnumsDataChangeType.ADD, diff.get(0).getDataChangeType());
    }

    /**
     * Every item shares app and entity, so items differ only by permItemId.
     */
    private static LogFuncPerm item(String permItemId) {
        LogFuncPerm one = new LogFuncPerm();
        one.setAppId("app1");
        one.setEntityId("ent1");
        one.setPermItemId(permItemId);
        return one;
    }

    private static LogAdmOrg org(Long id, String name) {
        LogAdmOrg one = new LogAdmOrg();
        one.setAdmOrgId(id);
        one.setAdmOrgName(name);
        return one;
    }
}
