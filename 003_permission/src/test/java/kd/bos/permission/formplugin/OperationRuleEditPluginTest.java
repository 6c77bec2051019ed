/*
 * Drives OperationRuleEditPlugin as user 3120 for entity bos_user in app F3C1, once for a new rule
 * and once for the seeded rule F12OR. The new-rule run picks an operation through the
 * perm_choiceoperationpage callback and enters a filter. The saved row is then found through its
 * localized name in t_perm_operationrule_l. The edit run passes paramOperationRuleId and changes
 * only the name, then checks that the id stays the same and that the stored filter is rewritten
 * with its full set of keys.
 */
package kd.bos.permission.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.standin.FormRunner;
import kd.bos.standin.Store;

/** An operation rule set up on its screen (operation chosen, filter entered) is saved for its entity. */
class OperationRuleEditPluginTest {

    @BeforeAll
    static void data() {
        // MERGE by fid replaces any row with the same id, so these rows hold exactly the values
        // shown.
        Store.runScript("MERGE INTO t_sec_user (fid, fnumber, fusername, ftruename) KEY (fid) VALUES (3120, 'f12admin', 'f12admin', 'F12 Admin');"
                + "MERGE INTO t_meta_bizapp (fid, fnumber, fname, fmasterid) KEY (fid) VALUES ('F3C1', 'f3c1', 'F3C app', 'F3C1');"
                + "MERGE INTO t_meta_mainentityinfo (fid, fnumber, fname, fdentityid, fbizappid) KEY (fid) VALUES ('bos_user', 'bos_user', 'User', 'bos_user', 'F3C1');");
        RequestContext rc = new RequestContext();
        rc.setUserId("3120");
        RequestContext.set(rc);
    }

    @Test
    void savesTheRuleWithItsOperationAndFilter() {
        // The callback returns "ok" with the disable operation as the chosen one; the filter
        // action fills the rule control with one row on number.
        String out = FormRunner.run(new String[] {OperationRuleEditPlugin.class.getName(), "formId=perm_operationrule_edit",
                "paramBizObjectId=bos_user|bos_user@F3C1#entity", "nodeType=#entity", "set", "name=F12 rule",
                "callback", "perm_choiceoperationpage={\"returnDataResult\":\"ok\",\"returnDataSelectedOperationInfo\":"
                        + "{\"infoOperationKey\":\"disable\",\"infoOperationType\":\"disable\",\"infoOperationName\":\"Disable\"}}",
                "filter", "rule={\"filterRow\":[{\"fieldName\":\"number\",\"compareType\":\"=\",\"value\":[{\"value\":\"admin1\"}]}]}",
                "item", "toolbarap:btn_save"});
        assertTrue(out.contains("success: 保存成功。"), out);
        // The rule is looked up by its localized name because the test does not know its generated
        // id.
        String row = Store.query("select r.foperationtype || ',' || r.fentitytypeid || ',' || r.fbizappid || ',' || r.frule from t_perm_operationrule r"
                + " join t_perm_operationrule_l l on l.fid = r.fid where l.fname = ?", new Object[] {"F12 rule"}, rs -> rs.next() ? rs.getString(1) : null);
        // Checks that operation type, entity and app lead the row and that the filter value was
        // kept; row is null when nothing was saved.
        assertTrue(row != null && row.startsWith("disable,bos_user,F3C1,") && row.contains("\"value\":\"admin1\""), row);
    }

    @Test
    void editingARuleKeepsItsIdAndStoredFilter() {
        // Seeded inside this test, so only this test uses F12OR.
        Store.runScript("INSERT INTO t_perm_operationrule (fid, fname, foperationtype, foperationkey, fentitytypeid, fbizappid, frule)"
                + " VALUES ('F12OR', 'Old', 'disable', 'disable', 'bos_user', 'F3C1', '{\"filterRow\":[{\"fieldName\":\"enable\",\"compareType\":\"=\",\"value\":[{\"value\":\"1\"}]}]}');"
                + "INSERT INTO t_perm_operationrule_l (fpkid, fid, flocaleid, fname) VALUES ('F12ORL', 'F12OR', 'zh_CN', 'Old');");
        String out = FormRunner.run(new String[] {OperationRuleEditPlugin.class.getName(), "formId=perm_operationrule_edit",
                "paramBizObjectId=bos_user|bos_user@F3C1#entity", "nodeType=#entity", "paramOperationRuleId=F12OR",
                "set", "name=Renamed", "item", "toolbarap:btn_save"});
        // The output must show the stored operation type loaded into the screen, not a newly
        // chosen one.
        assertTrue(out.contains("operation_type = disable") && out.contains("success: 保存成功。"), out);
        // The stored filter comes back rewritten: its keys are sorted, and empty brackets and
        // logic '0' are added, though the seed held only fieldName, compareType and value.
        assertEquals("Renamed|{\"filterRow\":[{\"compareType\":\"=\",\"fieldName\":\"enable\",\"leftBracket\":\"\",\"logic\":\"0\",\"rightBracket\":\"\",\"value\":[{\"value\":\"1\"}]}]}",
                Store.query("select l.fname || '|' || r.frule from t_perm_operationrule r join t_perm_operationrule_l l on l.fid = r.fid"
                        + " where r.fid = ?", new Object[] {"F12OR"}, rs -> rs.next() ? rs.getString(1) : null));
    }
}
