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
import kd.bos.permission.model.DataRuleInfo;

/** S3: data rule schemes (new, query enabled only, delete) and a user's data rule as a filter. */
class DataRuleTest {
    private final PermissionServiceImpl service = new PermissionServiceImpl();

    @BeforeAll
    static void data() {
        PermData.base("""
            INSERT INTO t_perm_olddataruleenable (fid, fenable) VALUES (1, '0');
            INSERT INTO t_perm_datarule (fid, fnumber, fname, fbizappid, fentitynum, fisdetail, fenable, frule)
              VALUES (501, 'big', 'Large orders', 'APP1', 'pur_order', '1', '1', '{"filterRow":[{"fieldName":"price","compareType":">","value":[{"value":"1000"}]}]}'),
                     (502, 'dr2', 'Old rule', 'APP1', 'pur_order', '1', '0', '{"filterRow":[]}');
            INSERT INTO t_perm_userdatarule (fid, fuserid, fappid, fentitynum, fpermitemid, fdimtype, fdimid, fisincludesub, fdataruleid)
              VALUES (1, 200, 'APP1', 'pur_order', '47150e89000000ac', 'bos_org', 1, '0', 501);
            CREATE TABLE t_pur_order (fid BIGINT NOT NULL PRIMARY KEY, fbillno VARCHAR(50), fprice DECIMAL(18,2), fqty INT, forgid BIGINT);
            INSERT INTO t_pur_order (fid, fbillno, fprice, fqty, forgid) VALUES (1, 'PO-1', 500, 1, 1), (2, 'PO-2', 2000, 1, 1);
            """);
        PermData.user(100);
    }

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
        assertTrue(service.newDataRule(rule("dr1"), info), info.toString());
        assertEquals("pur_order", PermData.one("select fentitynum from t_perm_datarule where fnumber = 'dr1'"));

        QFilter[] byEntity = {new QFilter("entity", "=", "pur_order")};
        DataRuleInfo[] found = service.queryDataRule(byEntity, new StringBuilder());
        assertEquals(List.of("big", "dr1"), Arrays.stream(found).map(DataRuleInfo::getNumber).sorted().collect(Collectors.toList()));

        assertTrue(service.delDataRule(new QFilter[] {new QFilter("number", "=", "dr1")}, new StringBuilder()));
        assertEquals("0", PermData.one("select count(*) from t_perm_datarule where fnumber = 'dr1'"));
    }

    @Test
    void userRuleFiltersTheRowsTheUserMaySee() {
        assertEquals("((price > 1000 and org = 1) or org not in [1])", service.getDataRule(200L, "APP1", "pur_order", "47150e89000000ac").toString());
        Map<Object, Boolean> match = service.matchDataRule(200L, "APP1", "pur_order", "47150e89000000ac",
                new QFilter[] {new QFilter("id", "in", List.of(1L, 2L))}, new HashMap<>());
        assertEquals(Map.of(1L, false, 2L, true), match);
        assertNull(service.getDataRule(300L, "APP1", "pur_order", "47150e89000000ac"));
    }

    @Test
    void incompleteRuleOrEmptyFilterIsRefused() {
        DataRuleInfo noNumber = rule(null);
        StringBuilder info = new StringBuilder();
        assertFalse(service.newDataRule(noNumber, info));
        assertFalse(info.toString().isEmpty());

        StringBuilder queryInfo = new StringBuilder();
        assertEquals(0, service.queryDataRule(new QFilter[0], queryInfo).length);
        assertFalse(queryInfo.toString().isEmpty());
    }
}
