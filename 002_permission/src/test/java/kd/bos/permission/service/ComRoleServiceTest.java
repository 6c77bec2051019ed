/*
 * Drives the common role service on one shared data set. As super user 100 it disables a role and
 * lists the enabled ones, then logs a role update and a disable with their differences; it also
 * refuses a disable from user 200, who lacks the disable item on perm_role. User 100 belongs to
 * admin group 5000000010, which may modify role R3; R3 is granted to user 200 for org 1 and holds
 * only the view item on sal_order in app APS before the update.
 */
package kd.bos.permission.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.model.perm.req.ComRoleAddOrUpdateReq;
import kd.bos.permission.model.perm.req.ComRoleEnableChangeReq;
import kd.bos.permission.model.perm.req.GetComRoleListReq;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.standin.Store;

/** Common roles through ComRoleService, as PermServiceFactory hands it out. */
class ComRoleServiceTest {

    @BeforeAll
    static void data() {
        PermData.load("""
            INSERT INTO t_sec_user (fid, fnumber, fusername) VALUES (100, 'admin1', 'admin1'), (200, 'clerk1', 'clerk1');
            INSERT INTO t_perm_superuser (fid, fuserid) VALUES (1, 100);
            INSERT INTO t_perm_adminscheme (fid, fnumber, fname, fenable) VALUES (1, 'default', 'Default scheme', '1');
            INSERT INTO t_perm_role (fid, fnumber, fname, fenable) VALUES ('R1', 'buyer', 'Buyer', '1'), ('R2', 'seller', 'Seller', '1');
            INSERT INTO t_perm_permitem (fid, fnumber, fname) VALUES ('47150e89000000ac', 'view', 'View'), ('47160c2b000000ac', 'disable', 'Disable');
            INSERT INTO t_perm_functionperm (fid, fentitytypeid, fpermitemid) VALUES ('F1', 'perm_role', '47150e89000000ac'), ('F2', 'perm_role', '47160c2b000000ac');
            INSERT INTO t_perm_oldadminenable (fid, fenable) VALUES (1, '0');
            INSERT INTO t_perm_admingroup (fid, fnumber, fname, fadminscheme, flevel) VALUES (5000000010, 'AG0', 'Admins', 1, 1);
            INSERT INTO t_perm_useradmingroup (fid, fuserid, fadmingroupid) VALUES (11, 100, 5000000010);
            INSERT INTO t_perm_admingrouprole (fid, fadmingroupid, froleid, fismodifiable) VALUES (12, 5000000010, 'R3', '1');
            INSERT INTO t_meta_bizcloud (fid, fnumber, fname) VALUES ('CL1', 'scm', 'Supply chain');
            INSERT INTO t_meta_bizcloud_l (fpkid, fid, flocaleid, fname) VALUES ('CL1L', 'CL1', 'zh_CN', 'Supply chain');
            INSERT INTO t_meta_bizapp (fid, fnumber, fname, fmasterid, fbizcloudid) VALUES ('APS', 'sal', 'Sales', 'APS', 'CL1');
            INSERT INTO t_meta_bizapp_l (fpkid, fid, flocaleid, fname) VALUES ('APSL', 'APS', 'zh_CN', 'Sales');
            INSERT INTO t_meta_entitydesign (fid, fnumber, fname, fbizappid, fmodeltype, fmasterid) VALUES ('ESO', 'sal_order', 'Sales order', 'APS', 'BillFormModel', 'ESO');
            INSERT INTO t_meta_entitydesign_l (fpkid, fid, flocaleid, fname) VALUES ('ESOL', 'ESO', 'zh_CN', 'Sales order');
            INSERT INTO t_meta_bizunitrelform (fid, fbizappid, fformid) VALUES ('BU1', 'APS', 'ESO');
            INSERT INTO t_perm_permitem (fid, fnumber, fname) VALUES ('47162f66000000ac', 'audit', 'Audit');
            INSERT INTO t_perm_permitem_l (fpkid, fid, flocaleid, fname) VALUES ('PL1', '47150e89000000ac', 'zh_CN', 'View'), ('PL3', '47162f66000000ac', 'zh_CN', 'Audit');
            INSERT INTO t_perm_functionperm (fid, fentitytypeid, fpermitemid) VALUES ('G1', 'sal_order', '47150e89000000ac'), ('G3', 'sal_order', '47162f66000000ac');
            INSERT INTO t_perm_role (fid, fnumber, fname, fenable) VALUES ('R3', 'auditor', 'Auditor', '1');
            INSERT INTO t_perm_userrole (fid, fuserid, froleid, forgid, fdimtype) VALUES ('UR3', 200, 'R3', 1, 'bos_org');
            INSERT INTO t_perm_rolepermdetial (fentryid, fid, froleid, fbizappid, fentitytypeid, fpermitemid) VALUES ('RD3', 'RP3', 'R3', 'APS', 'sal_order', '47150e89000000ac');
            """);
    }

    /**
     * Request to disable one role with an empty log request, shared by the first and last tests.
     */
    private static ComRoleEnableChangeReq disable(String roleId) {
        ComRoleEnableChangeReq req = new ComRoleEnableChangeReq();
        req.setRoleIdSet(Collections.singleton(roleId));
        req.setEnable(false);
        req.setPermLogReq(new PermLogReq());
        return req;
    }

    @Test
    void disableStoresTheFlagAndListsOnlyEnabledRoles() {
        // Runs as user 100, the super user in this data.
        PermData.user(100);
        // Taken from the factory by name and cast, so the test also covers what the factory hands
        // out.
        ComRoleService service = (ComRoleService) kd.bos.permission.factory.PermServiceFactory.getService("ComRoleService");
        assertTrue(service.enableChange(disable("R2")).isOk());
        assertEquals("0", PermData.one("select fenable from t_perm_role where fid = 'R2'"));

        GetComRoleListReq req = new GetComRoleListReq();
        req.setEnable(true);
        req.setQueryRangeSet(Collections.singleton("base"));
        // Asks only for enabled roles in the base range; R2 was just disabled, so buyer is the one
        // expected.
        Set<String> numbers = service.getList(req).getList().stream().map(r -> r.getNumber()).collect(Collectors.toSet());
        assertEquals(Collections.singleton("buyer"), numbers);
    }

    /** The log entries of a role renamed and given one more item, then disabled, hold what changed. */
    @Test
    void roleChangesAreLoggedWithTheirDifferences() throws Exception {
        PermData.user(100);
        ComRoleService service = new ComRoleService();
        ObjectMapper json = new ObjectMapper();
        // Shared log prefix for both requests, left open with a trailing comma so that each
        // request appends its own busiType and op and closes the braces.
        String log = "\"permLogReq\":{\"formIdentity\":\"sal_order\",\"opItemId\":\"R3\",\"opItemName\":\"Auditor East\",";
        // R3 is renamed from Auditor, and its function set now lists the view and audit items on
        // sal_order; it already held view, so audit is the only function difference.
        assertTrue(service.update(json.readValue("{\"comRoleList\":[{\"id\":\"R3\",\"number\":\"auditor\",\"name\":\"Auditor East\","
                + "\"dimTypeId\":\"bos_org\",\"changeRangeSet\":[\"base\",\"func\"],\"funcPermSet\":["
                + "{\"appId\":\"APS\",\"entityNumber\":\"sal_order\",\"permItemId\":\"47150e89000000ac\"},"
                + "{\"appId\":\"APS\",\"entityNumber\":\"sal_order\",\"permItemId\":\"47162f66000000ac\"}]}],"
                + log + "\"busiType\":\"common_role_save\",\"op\":\"save\"}}", ComRoleAddOrUpdateReq.class)).isOk());
        assertTrue(service.enableChange(json.readValue("{\"roleIdSet\":[\"R3\"],\"enable\":false,"
                + log + "\"busiType\":\"common_role_disable\",\"op\":\"disable\"}}", ComRoleEnableChangeReq.class)).isOk());

        // Two log rows in id order, the save and then the disable, each with success in
        // fhasgendiff.
        assertEquals("common_role_save success, common_role_disable success",
                PermData.one("select listagg(fbusi_type || ' ' || fhasgendiff, ', ') within group (order by fid) from t_perm_log"));
        // The single function difference row names the audit item and its change type.
        assertEquals("Audit 新增", PermData.one("select fperm_item_name || ' ' || fdatachange_type_desc from t_perm_log_diff_funcperm"));
        // User 200 holds R3 and is recorded twice across the two entries.
        assertEquals("2", PermData.one("select count(*) from t_perm_log_user where fuser_id = 200"));
        // The difference content is stored compressed; each row is uncompressed and parsed into
        // maps of before and after sections.
        List<Map<String, Map<String, Object>>> diffs = Store.query("select fdiff_content from t_perm_log order by fid", null, rs -> {
            List<Map<String, Map<String, Object>>> l = new java.util.ArrayList<>();
            while (rs.next()) {
                l.add(json.readValue(StrUtil.uncompress(rs.getString(1)), Map.class));
            }
            return l;
        });
        // First row: the base info name before and after the update.
        assertEquals(List.of("Auditor", "Auditor East"), List.of(diffs.get(0).get("baseInfoDB_pre").get("name"), diffs.get(0).get("baseInfoDB_after").get("name")));
        // Second row: enable goes from true to false through the disable.
        assertEquals(List.of(true, false), List.of(diffs.get(1).get("baseInfoDB_pre").get("enable"), diffs.get(1).get("baseInfoDB_after").get("enable")));
    }

    @Test
    void userWithoutTheRoleItemIsRefused() {
        PermData.user(200);
        // User 200 is neither the super user nor in the admin group, and lacks the item named
        // Disable, so the call throws; the message starts with the method name and names the
        // missing item.
        RuntimeException e = assertThrows(RuntimeException.class, () -> new ComRoleService().enableChange(disable("R1")));
        assertTrue(e.getMessage().startsWith("enableChange.") && e.getMessage().contains("Disable"), e.getMessage());
        // The refused call leaves R1 enabled.
        assertEquals("1", PermData.one("select fenable from t_perm_role where fid = 'R1'"));
    }
}
