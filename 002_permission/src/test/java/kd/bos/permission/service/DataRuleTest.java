/*
 * Tests data rule schemes and the filters they give a user, all running as user 100. The schemes
 * are created, queried with only enabled ones returned, modified, deleted and refused when
 * incomplete. A user's rule for an entity and permission item is turned into a QFilter, a match
 * map or a script. Rule lookups are cached per user, app, entity and item, or per property, so two
 * tests change stored rows and show that the old answer stays until the matching cache entry is
 * removed. A role gets one detail rule per permission item, and the results show that rule applied
 * to the role's user.
 */
package kd.bos.permission.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.permission.model.DataRulesInfo;
import kd.bos.standin.Store;

/** Data rule schemes (new, query enabled only, delete) and a user's data rule as a filter. */
class DataRuleTest {
    private final PermissionServiceImpl service = new PermissionServiceImpl();

    @BeforeAll
    static void data() {
        // Rule 501 (price over 1000) is enabled and rule 502 is disabled. User 200 holds 501 on
        // pur_order for one item on org 1. Orders 1 and 2 cost 500 and 2000. Entity pur_req is
        // mapped with org as its bos_org control field, and role R1 has two items on it. Rules 511
        // (price over 1000) and 512 (qty over 1) exist for it, and requests 11, 12 and 13 are
        // (500,1), (2000,1) and (500,3).
        PermData.base("""
            INSERT INTO t_perm_olddataruleenable (fid, fenable) VALUES (1, '0');
            INSERT INTO t_perm_datarule (fid, fnumber, fname, fbizappid, fentitynum, fisdetail, fenable, frule)
              VALUES (501, 'big', 'Large orders', 'APP1', 'pur_order', '1', '1', '{"filterRow":[{"fieldName":"price","compareType":">","value":[{"value":"1000"}]}]}'),
                     (502, 'dr2', 'Old rule', 'APP1', 'pur_order', '1', '0', '{"filterRow":[]}');
            INSERT INTO t_perm_userdatarule (fid, fuserid, fappid, fentitynum, fpermitemid, fdimtype, fdimid, fisincludesub, fdataruleid)
              VALUES (1, 200, 'APP1', 'pur_order', '47150e89000000ac', 'bos_org', 1, '0', 501);
            CREATE TABLE t_pur_order (fid BIGINT NOT NULL PRIMARY KEY, fbillno VARCHAR(50), fprice DECIMAL(18,2), fqty INT, forgid BIGINT);
            INSERT INTO t_pur_order (fid, fbillno, fprice, fqty, forgid) VALUES (1, 'PO-1', 500, 1, 1), (2, 'PO-2', 2000, 1, 1);
            INSERT INTO t_meta_entity (fnumber, ftype, fkey, fdata) VALUES ('pur_req', 'entitymap', 'spec', '{"kind":"bill","table":"t_pur_req","fields":{"id":"fid","price":"fprice","qty":"fqty","org":{"column":"forgid","ref":"bos_org","type":"mainorg"}},"mainorg":"org","permctrl":{"dimension":"bos_org","dataDimensionField":"org"}}');
            INSERT INTO t_meta_formdesign (fid, fnumber, fname, fentityid, fbizappid) VALUES ('FD2', 'pur_req', 'Purchase request', 'pur_req', 'APP1');
            INSERT INTO t_meta_mainentityinfo (fid, fdentityid, fbizappid) VALUES ('pur_req', 'pur_req', 'APP1');
            INSERT INTO t_perm_functionperm (fid, fentitytypeid, fpermitemid) VALUES ('F3', 'pur_req', '47150e89000000ac'), ('F4', 'pur_req', '4715a0df000000ac');
            INSERT INTO t_perm_rolepermdetial (fentryid, fid, froleid, fbizappid, fentitytypeid, fpermitemid) VALUES ('RD2', 'RP1', 'R1', 'APP1', 'pur_req', '47150e89000000ac'), ('RD3', 'RP1', 'R1', 'APP1', 'pur_req', '4715a0df000000ac');
            INSERT INTO t_perm_datarule (fid, fnumber, fname, fbizappid, fentitynum, fisdetail, fenable, frule)
              VALUES (511, 'reqbig', 'Large requests', 'APP1', 'pur_req', '1', '1', '{"filterRow":[{"fieldName":"price","compareType":">","value":[{"value":"1000"}]}]}'),
                     (512, 'reqqty', 'Several items', 'APP1', 'pur_req', '1', '1', '{"filterRow":[{"fieldName":"qty","compareType":">","value":[{"value":"1"}]}]}');
            CREATE TABLE t_pur_req (fid BIGINT NOT NULL PRIMARY KEY, fprice DECIMAL(18,2), fqty INT, forgid BIGINT);
            INSERT INTO t_pur_req (fid, fprice, fqty, forgid) VALUES (11, 500, 1, 1), (12, 2000, 1, 1), (13, 500, 3, 1);
            """);
        PermData.user(100);
    }

    /**
     * Builds a detail rule on pur_order with one condition, amount greater than 1000. The number
     * may be null so that the refusal case can reuse it.
     */
    private static DataRuleInfo rule(String number) {
        SimpleFilterRow row = new SimpleFilterRow();
        row.setFieldName("amount");
        row.setCompareType(">");
        FilterValue v = new FilterValue();
        v.setValue("1000");
        row.setValue(List.of(v));
        FilterCondition condition = new FilterCondition();
        condition.setFilterRow(List.of(row));
        DataRuleInfo info = new DataRuleInfo();
        info.setNumber(number);
        info.setName(new LocaleString("Big orders"));
        info.setAppId("APP1");
        info.setEntityNum("pur_order");
        info.setDetail(true);
        info.setRule(condition);
        return info;
    }

    @Test
    void newRuleIsStoredFoundAndDeleted() {
        StringBuilder info = new StringBuilder();
        // Success comes back as the boolean; any message is left in info.
        assertTrue(service.newDataRule(rule("dr1"), info), info.toString());
        assertEquals("pur_order", PermData.one("select fentitynum from t_perm_datarule where fnumber = 'dr1'"));

        // The filter names the property entity, which is stored in column fentitynum.
        QFilter[] byEntity = {new QFilter("entity", "=", "pur_order")};
        DataRuleInfo[] found = service.queryDataRule(byEntity, new StringBuilder());
        // Only big and the new dr1 are found; dr2 is on the same entity but disabled. The numbers
        // are sorted so that the check does not depend on row order.
        assertEquals(List.of("big", "dr1"), Arrays.stream(found).map(DataRuleInfo::getNumber).sorted().collect(Collectors.toList()));

        assertTrue(service.delDataRule(new QFilter[] {new QFilter("number", "=", "dr1")}, new StringBuilder()));
        assertEquals("0", PermData.one("select count(*) from t_perm_datarule where fnumber = 'dr1'"));
    }

    @Test
    void modifiedRuleKeepsItsNewCondition() {
        DataRuleInfo created = rule("dr3");
        created.setName(new LocaleString("Counted requests"));
        created.setEntityNum("pur_req");
        assertTrue(service.newDataRule(created, new StringBuilder()));
        // The stored id of the new rule is read back, because modifyDataRule addresses the rule by
        // id.
        long id = Long.parseLong(PermData.one("select fid from t_perm_datarule where fnumber = 'dr3'"));
        DataRuleInfo changed = rule("dr3");
        changed.setName(new LocaleString("Counted requests"));
        changed.setEntityNum("pur_req");
        // The changed copy differs only in the field of its single condition, moving it from
        // amount to qty.
        changed.getRule().getFilterRow().get(0).setFieldName("qty");
        StringBuilder info = new StringBuilder();
        assertTrue(service.modifyDataRule(id, changed, info), info.toString());
        assertTrue(PermData.one("select frule from t_perm_datarule where fnumber = 'dr3'").contains("qty"));
    }

    @Test
    void userRuleFiltersTheRowsTheUserMaySee() {
        // The rule applies only on org 1, and rows of any other org pass untouched. For example,
        // order 1 on org 1 at price 500 fails, and order 2 at 2000 passes.
        assertEquals("((price > 1000 and org = 1) or org not in [1])", service.getDataRule(200L, "APP1", "pur_order", "47150e89000000ac").toString());
        Map<Object, Boolean> match = service.matchDataRule(200L, "APP1", "pur_order", "47150e89000000ac",
                new QFilter[] {new QFilter("id", "in", List.of(1L, 2L))}, new HashMap<>());
        assertEquals(Map.of(1L, false, 2L, true), match);
        // User 300 holds no rule for this item, so there is no filter at all.
        assertNull(service.getDataRule(300L, "APP1", "pur_order", "47150e89000000ac"));
    }

    @Test
    void userRuleOfAUserWithoutRolesKeepsItsOrg() {
        // User 300 gets rule 501 on another item. The expected filter still carries org 1, just as
        // it does for user 200.
        Store.runScript("INSERT INTO t_perm_userdatarule (fid, fuserid, fappid, fentitynum, fpermitemid, fdimtype, fdimid, fisincludesub, fdataruleid)"
                + " VALUES (3, 300, 'APP1', 'pur_order', '4715a0df000000ac', 'bos_org', 1, '0', 501)");
        assertEquals("((price > 1000 and org = 1) or org not in [1])", String.valueOf(service.getDataRule(300L, "APP1", "pur_order", "4715a0df000000ac")));
    }

    @Test
    void removedCacheGivesTheUsersChangedRule() {
        Store.runScript("INSERT INTO t_perm_userdatarule (fid, fuserid, fappid, fentitynum, fpermitemid, fdimtype, fdimid, fisincludesub, fdataruleid)"
                + " VALUES (2, 200, 'APP1', 'pur_order', '4715a0df000000ac', 'bos_org', 1, '0', 501)");
        String rule = "((price > 1000 and org = 1) or org not in [1])";
        // The stored assignment names app APP1, yet the lookup with app pur still finds it.
        assertEquals(rule, String.valueOf(service.getDataRule(200L, "pur", "pur_order", "4715a0df000000ac")));
        Store.runScript("DELETE FROM t_perm_userdatarule WHERE fid = 2");
        // The row is gone, but the same four keys hit the cached filter.
        assertEquals(rule, String.valueOf(service.getDataRule(200L, "pur", "pur_order", "4715a0df000000ac")), "the result is cached");
        // Removing the entry for exactly these keys makes the next call read the store again,
        // which now has no assignment.
        DataRuleCache.removeCache(200L, "pur", "pur_order", "4715a0df000000ac");
        assertNull(service.getDataRule(200L, "pur", "pur_order", "4715a0df000000ac"));
    }

    @Test
    void removedPropertyCacheGivesTheUsersNewPropertyRule() {
        // With no property assignment the answer is null, and that empty answer is cached too.
        assertNull(service.getDataRuleForBdProp(200L, "pur", "pur_order", "org", "47150e89000000ac", List.of(), false, null));
        Store.runScript("INSERT INTO t_perm_datarule (fid, fnumber, fname, fbizappid, fentitynum, fisdetail, fenable, frule)"
                + " VALUES (503, 'hq', 'Head office only', 'APP1', 'bos_org', '1', '1', '{\"filterRow\":[{\"fieldName\":\"number\",\"compareType\":\"=\",\"value\":[{\"value\":\"HQ\"}]}]}');"
                + "INSERT INTO t_perm_userdatarule_prop (fid, fuserid, fappid, fentitynum, fpropkey, fdimtype, fdimid, fisincludesub, fdataruleid)"
                + " VALUES (3, 200, 'APP1', 'pur_order', 'org', 'bos_org', 1, '0', 503)");
        // Rule 503 and the assignment of field org to it are now stored, but the cached empty
        // result is still returned.
        assertNull(service.getDataRuleForBdProp(200L, "pur", "pur_order", "org", "47150e89000000ac", List.of(), false, null), "the empty result is cached");
        DataRuleCache.removeCacheForBdProp(200L, "pur", "pur_order", "org");
        // After the property entry is dropped, the new rule on bos_org comes back as its single
        // condition.
        assertEquals("number = HQ", String.valueOf(service.getDataRuleForBdProp(200L, "pur", "pur_order", "org", "47150e89000000ac", List.of(), false, null)));
    }

    /**
     * Pairs a permission item with a rule that carries only the id of an existing detail rule,
     * such as 511 or 512.
     */
    private static DataRuleInfo.PermItemsDataRule itemRule(String permItemId, long detailRuleId) {
        DataRuleInfo detail = new DataRuleInfo();
        detail.setId(detailRuleId);
        DataRuleInfo.PermItemsDataRule itemRule = new DataRuleInfo.PermItemsDataRule();
        itemRule.setPermItemId(permItemId);
        itemRule.setDataRule(detail);
        return itemRule;
    }

    @Test
    void roleRulesFilterTheRoleUsersRecordsPerItem() {
        DataRuleInfo scheme = new DataRuleInfo();
        scheme.setNumber("reqrules");
        scheme.setName(new LocaleString("Request rules"));
        scheme.setAppId("APP1");
        scheme.setEntityNum("pur_req");
        // Each of the two items of pur_req gets its own detail rule inside one scheme.
        scheme.getPermItemsDataRule().add(itemRule("47150e89000000ac", 511));
        scheme.getPermItemsDataRule().add(itemRule("4715a0df000000ac", 512));
        DataRulesInfo.DataRulesEntryInfo entry = new DataRulesInfo.DataRulesEntryInfo();
        entry.setAppId("APP1");
        entry.setEntityNum("pur_req");
        entry.setDataRule(scheme);
        DataRulesInfo rules = new DataRulesInfo();
        rules.getEntryInfos().add(entry);
        StringBuilder info = new StringBuilder();
        // The scheme is given to role R1 in replace mode, and info holds the reason if this fails.
        assertTrue(service.roleAssignDataRules("R1", rules, "replace", info), info.toString());

        QFilter[] requests = {new QFilter("id", "in", List.of(11L, 12L, 13L))};
        // Under the first item, rule 511 (price over 1000) passes only request 12. Under the
        // second item, rule 512 (qty over 1) passes only request 13.
        assertEquals(Map.of(11L, false, 12L, true, 13L, false),
                service.matchDataRule(200L, "APP1", "pur_req", "47150e89000000ac", requests, new HashMap<>()));
        assertEquals(Map.of(11L, false, 12L, false, 13L, true),
                service.matchDataRule(200L, "APP1", "pur_req", "4715a0df000000ac", requests, new HashMap<>()));
        // User 300 is not shown to hold R1, and the script is the always-true 1=1, so no row is
        // held back.
        assertEquals("1=1", service.getDataRuleScript(300L, "APP1", "pur_req", "47150e89000000ac", new HashMap<>()));
    }

    @Test
    void incompleteRuleOrEmptyFilterIsRefused() {
        DataRuleInfo noNumber = rule(null);
        StringBuilder info = new StringBuilder();
        // A rule without a number is refused with a message.
        assertFalse(service.newDataRule(noNumber, info));
        assertFalse(info.toString().isEmpty());

        StringBuilder queryInfo = new StringBuilder();
        // An empty filter array finds nothing and also leaves a message.
        assertEquals(0, service.queryDataRule(new QFilter[0], queryInfo).length);
        assertFalse(queryInfo.toString().isEmpty());
    }
}
