package kd.bos.permission.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.DataRuleInfo;

/** S3: data rule schemes: new, query (enabled only), delete. */
class DataRuleTest {
    private final PermissionServiceImpl service = new PermissionServiceImpl();

    @BeforeAll
    static void data() {
        PermData.load("""
            INSERT INTO t_sec_user (fid, fnumber, fusername) VALUES (100, 'admin1', 'admin1');
            INSERT INTO t_perm_superuser (fid, fuserid) VALUES (1, 100);
            INSERT INTO t_meta_bizapp (fid, fnumber, fname, fmasterid) VALUES ('APP1', 'pur', 'Purchase', 'APP1');
            INSERT INTO t_perm_datarule (fid, fnumber, fname, fbizappid, fentitynum, fisdetail, fenable, frule)
              VALUES (502, 'dr2', 'Old rule', 'APP1', 'pur_order', '1', '0', '{"filterRow":[]}');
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
        assertEquals(1, found.length);
        assertEquals("dr1", found[0].getNumber());
        assertEquals("amount", found[0].getRule().getFilterRow().get(0).getFieldName());

        assertTrue(service.delDataRule(new QFilter[] {new QFilter("number", "=", "dr1")}, new StringBuilder()));
        assertEquals("0", PermData.one("select count(*) from t_perm_datarule where fnumber = 'dr1'"));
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
