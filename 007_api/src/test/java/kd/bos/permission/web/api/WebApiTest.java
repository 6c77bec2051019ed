/*
 * Loads api.sql into the store once for the class. Each test then calls a web API controller or
 * plugin directly with request objects and checks the returned data, in some cases against table
 * rows. Every test sets its acting user with as instead of relying on another test. The loaded
 * rows are shared: w2 writes user 103's external ids and w3 writes role R1's enable flag, and
 * later reads in the same run see those changes.
 */
package kd.bos.permission.web.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.permission.model.perm.OperationRule;
import kd.bos.permission.model.perm.PermItem;
import kd.bos.permission.model.perm.req.BusiRoleSearchReq;
import kd.bos.permission.model.perm.req.ComRoleEnableChangeReq;
import kd.bos.permission.model.perm.req.OperationRuleReq;
import kd.bos.permission.model.perm.req.UserDirectPermReq;
import kd.bos.permission.web.api.second.BusiRoleController;
import kd.bos.permission.web.api.second.ComRoleController;
import kd.bos.permission.web.api.second.OperationRuleController;
import kd.bos.permission.web.api.second.PermissionServiceHelperController;
import kd.bos.permission.web.api.second.UserDirectPermController;
import kd.bos.standin.Store;

/** The web API classes as the platform calls them, on the rows of api.sql, as user 100. */
class WebApiTest {

    /**
     * Permission item id passed to checkPermission for entity bos_user of app base.
     */
    private static final String VIEW = "47150e89000000ac";

    @BeforeAll
    static void data() throws IOException {
        Store.pool();
        try (InputStream in = WebApiTest.class.getResourceAsStream("/api.sql")) {
            Store.runScript(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * Replaces the current RequestContext with one that holds only this user id.
     */
    private static void as(String userId) {
        RequestContext rc = new RequestContext();
        rc.setUserId(userId);
        RequestContext.set(rc);
    }

    /**
     * As user 100, both calls succeed. As user 101, PermissionAPI throws KDBizException, while
     * ClearAllPermCacheApi returns a failed result whose message names the user id instead of
     * throwing.
     */
    @Test
    void w1ClearCacheOnlyForAdminOrSuperUser() {
        as("100");
        new PermissionAPI().clearAllCache();
        assertTrue(new ClearAllPermCacheApi().doCustomService(Collections.emptyMap()).getSuccess());
        as("101");
        assertThrows(KDBizException.class, () -> new PermissionAPI().clearAllCache());
        ApiResult refused = new ClearAllPermCacheApi().doCustomService(Collections.emptyMap());
        assertFalse(refused.getSuccess());
        assertEquals("currUserId：101, is not admin or superUser.", refused.getMessage());
    }

    /**
     * Reads partner users, then updates them by company number and phone, and checks the written
     * ids in t_sec_user.
     */
    @Test
    @SuppressWarnings("unchecked")
    void w2PartnerUsersReadAndUpdated() {
        as("100");
        // getData is cast to a Map unchecked, which is why the method suppresses the warning.
        Map<String, Object> info = (Map<String, Object>) new GetBizPartnerUserInfoWebApiPlugin().doCustomService(Collections.emptyMap()).getData();
        assertEquals("[{\"companyName\":\"Acme Supplies\",\"companyNumber\":\"BP01\",\"partnerType\":\"2\",\"partnerUsers\":[{\"name\":\"Wang Wu\",\"phone\":\"13800000001\"}]}]",
                JSON.toJSONString(info.get("data"), com.alibaba.fastjson.serializer.SerializerFeature.MapSortField));
        Map<String, Object> update = JSON.parseObject("{\"data\":[{\"companyNumber\":\"BP01\",\"partnerUsers\":[{\"phone\":\"13800000001\",\"partnerEid\":\"77\",\"oid\":\"o1\",\"uid\":\"88\"}]}]}");
        // The assertion after this update expects the partner user with phone 13800000001 to be
        // t_sec_user row 103, holding eid 77, openid o1 and uid 88.
        assertTrue(new UpdateBizPartnerUserInfoWebApiPlugin().doCustomService(update).getSuccess());
        assertEquals("77 o1 88", Store.query("select feid, fopenid, fuid from t_sec_user where fid = 103", null,
                rs -> rs.next() ? rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3) : null));
    }

    /**
     * Enabling R1 through the controller must report status true and leave fenable '1' in
     * t_perm_role.
     */
    @Test
    void w3RoleEnabled() {
        as("100");
        ComRoleEnableChangeReq req = new ComRoleEnableChangeReq();
        req.setRoleIdSet(Set.of("R1"));
        req.setEnable(true);
        assertTrue(new ComRoleController().enableChange(req).isStatus());
        assertEquals("1", Store.query("select fenable from t_perm_role where fid = 'R1'", null, rs -> rs.next() ? rs.getString(1) : null));
    }

    /**
     * Business role 500 must have exactly one directly assigned user, 101.
     */
    @Test
    void w4BusinessRoleUsers() {
        as("100");
        BusiRoleSearchReq req = new BusiRoleSearchReq();
        req.setBusiRoleId(500L);
        assertEquals(Set.of(101L), new BusiRoleController().getAssignedUser(req).getData().getDirectAssignedUsers());
    }

    /**
     * Asks for the rules of operation save on entity bos_user in app base; exactly one rule, OR1,
     * is expected, and it is enabled.
     */
    @Test
    void w5OperationRulesOfEntity() {
        as("100");
        OperationRuleReq req = new OperationRuleReq();
        req.setAppId("base");
        req.setEntityNum("bos_user");
        req.setOperationType("save");
        List<OperationRule> rules = new OperationRuleController().getOperationRule(req).getData().getOperationRules();
        assertEquals(1, rules.size());
        assertEquals("OR1", rules.get(0).getRuleId());
        assertTrue(rules.get(0).isEnable());
    }

    /**
     * Requests user 101's direct function permissions with dimension type DIM_NULL and dimension
     * id 1. The assertion reads the first funcPerms entry and the first item of its set, so at
     * least one of each is required.
     */
    @Test
    void w6DirectFunctionPermissions() {
        as("100");
        UserDirectPermReq req = new UserDirectPermReq();
        req.setUserId(101L);
        req.setDimType("DIM_NULL");
        req.setDimIds(List.of(1L));
        CustomApiResult<kd.bos.permission.model.perm.resp.GetUserFuncPermResp> r = new UserDirectPermController().getUserFunctionPerm(req);
        PermItem item = r.getData().getFuncPerms().get(0).getFuncPermSet().iterator().next();
        assertEquals("base|bos_user|view", item.getAppId() + "|" + item.getEntityNumber() + "|" + item.getPermItemNumber());
    }

    /**
     * The user to check is passed explicitly, so the context user 100 is only the caller. User 100
     * must hold VIEW on bos_user and user 103 must not.
     */
    @Test
    void w7CheckPermission() {
        as("100");
        PermissionServiceHelperController c = new PermissionServiceHelperController();
        assertTrue(c.checkPermission(100L, "base", "bos_user", VIEW).getData());
        assertFalse(c.checkPermission(103L, "base", "bos_user", VIEW).getData());
    }
}
