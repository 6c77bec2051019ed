/*
 * Checks the app membership answers of PermissionServiceImpl on the common base data, with user
 * 100 as the current user, and the storing of entity to app relations in t_perm_bizobjapp.
 */
package kd.bos.permission.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Apps a user may use, users of an app, entity to app relations. */
class AppEntityTest {
    private final PermissionServiceImpl service = new PermissionServiceImpl();

    @BeforeAll
    static void data() {
        PermData.base("");
        PermData.user(100);
    }

    @Test
    void appsComeFromTheRolesFunctionPermissions() {
        // Per the base data, user 200 reaches only APP1 and user 300 reaches none, while APP1's
        // users are 100 and 200.
        assertEquals(List.of("APP1"), service.getUserBizApps(200L));
        assertTrue(service.checkUserBizApp(200L, "APP1"));
        assertFalse(service.checkUserBizApp(300L, "APP1"));
        assertEquals(Set.of(100L, 200L), service.getAppUser("APP1"));
    }

    @Test
    void entityAppRelationIsStored() {
        StringBuilder error = new StringBuilder();
        // The builder's text is shown if the save fails.
        assertTrue(service.saveEntityAppRelation(Map.of("pur_invoice", List.of("APP1")), error), error.toString());
        assertEquals("APP1", PermData.one("select fbizappid from t_perm_bizobjapp where fbizobjid = 'pur_invoice'"));
    }

    @Test
    void savedAppsReplaceTheEntitysOldOnes() {
        StringBuilder error = new StringBuilder();
        assertTrue(service.saveEntityAppRelation(Map.of("pur_receipt", List.of("APP1")), error), error.toString());
        assertTrue(service.saveEntityAppRelation(Map.of("pur_receipt", List.of("APP2")), error), error.toString());
        assertEquals("APP2", PermData.one("select listagg(fbizappid, ',') from t_perm_bizobjapp where fbizobjid = 'pur_receipt'"));
    }
}
