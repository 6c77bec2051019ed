/*
 * Checks the form facade's function permission decision for a New operation on the pur_order form
 * in app pur, run once per user against the data loaded from perm-base.sql.
 */
package kd.bos.permission.domainsplit.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.operate.New;
import kd.bos.standin.FormView;
import kd.bos.standin.Store;

/** The form facade's function permission check on a New operation. */
class PermFormFacadeImplTest {

    @BeforeAll
    static void data() throws Exception {
        Store.pool();
        try (java.io.InputStream in = PermFormFacadeImplTest.class.getResourceAsStream("/perm-base.sql")) {
            Store.runScript(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Makes the given user the request's user, then calls hasRight with the operation, item id,
     * real entity and main org 1 in the parameter map; the result object placed in that map
     * receives the outcome.
     */
    private static OperationResult newOrder(long userId) {
        RequestContext rc = new RequestContext();
        rc.setUserId(String.valueOf(userId));
        RequestContext.set(rc);
        FormShowParameter show = new FormShowParameter();
        show.setFormId("pur_order");
        show.setAppId("pur");
        New operate = new New();
        operate.setOperateKey("new");
        operate.setEntityId("pur_order");
        operate.setView(new FormView(show, null, null));
        OperationResult result = new OperationResult();
        Map<String, Object> params = new HashMap<>();
        params.put("formOperate", operate);
        params.put("permissionItemId", "47150e89000000ac");
        params.put("operationResult", result);
        params.put("realEntityId", "pur_order");
        params.put("mainOrgId", 1L);
        int code = new PermFormFacadeImpl().hasRight(params).getCode();
        // The returned code must agree with the operation result: 1 when it succeeded and 0 when
        // it was refused.
        assertEquals(result.isSuccess() ? 1 : 0, code);
        return result;
    }

    @Test
    void holderOfTheItemPassesOthersAreStopped() {
        // User 200 is expected to hold the item on pur_order and user 300 not, per the loaded
        // data.
        assertTrue(newOrder(200L).isSuccess());
        assertFalse(newOrder(300L).isSuccess());
    }
}
