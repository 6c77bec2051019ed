/*
 * Sets, reads and deletes app APP1's org view scheme through PermissionServiceImpl. Scheme 15 is
 * the default and has tree type 15, while scheme 16 has tree type 10.
 */
package kd.bos.permission.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** An app's org view scheme and org function. */
class ViewSchemeTest {
    private final PermissionServiceImpl service = new PermissionServiceImpl();

    @BeforeAll
    static void data() {
        PermData.load("""
            INSERT INTO t_meta_bizapp (fid, fnumber, fname, fmasterid) VALUES ('APP1', 'pur', 'Purchase', 'APP1');
            INSERT INTO t_org_viewschema (fid, fnumber, fname, ftreetypeid, fisdefault) VALUES (15, '15', 'Management view', 15, '1'), (16, '16', 'Finance view', 10, '0');
            """);
        PermData.user(100);
    }

    @Test
    void schemeSetForTheAppTakesItsTreeTypeAndIsRemovedAgain() {
        // Setting scheme 16 stores its tree type, 10, as the app's org function id.
        assertTrue(service.setOrgFuncAndViewScheme("APP1", 16L));
        assertEquals("10", PermData.one("select forgfuncid from t_perm_custviewscheme where fbizappid = 'APP1'"));
        // While the app's row exists, the query returns the scheme that was set.
        assertEquals(16L, service.queryViewSchemeCfg("APP1"));
        assertTrue(service.deleteViewSchemeCfg("APP1"));
        // Once the app's row is deleted, the query falls back to default scheme 15.
        assertEquals(15L, service.queryViewSchemeCfg("APP1"));
    }

    @Test
    void schemeNeedsAnApp() {
        // An empty app id is refused with false.
        assertFalse(service.setOrgFuncAndViewScheme("", 16L));
    }
}
