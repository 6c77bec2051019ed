/*
 * Seeds user 3100, app F3C1 and the bos_user entity in that app, and sets 3100 as the current
 * user. It then drives DataRuleEditPlugin three ways: a full rule is saved with its filter JSON, a
 * rule saved and disabled in one run ends with fenable '0', and a rule with no filter rows is
 * cancelled before anything is stored.
 */
package kd.bos.permission.formplugin.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.standin.FormRunner;
import kd.bos.standin.Store;

/** A data rule entered on its screen is saved with its filter; one without rows is refused. */
class DataRuleEditPluginTest {

    @BeforeAll
    static void data() {
        // bos_user is registered under app F3C1 so that the entity and app references set on the
        // form resolve together.
        Store.runScript("MERGE INTO t_sec_user (fid, fnumber, fusername, ftruename) KEY (fid) VALUES (3100, 'f10admin', 'f10admin', 'F10 Admin');"
                + "MERGE INTO t_meta_bizapp (fid, fnumber, fname, fmasterid) KEY (fid) VALUES ('F3C1', 'f3c1', 'F3C app', 'F3C1');"
                + "MERGE INTO t_meta_mainentityinfo (fid, fnumber, fname, fdentityid, fbizappid) KEY (fid) VALUES ('bos_user', 'bos_user', 'User', 'bos_user', 'F3C1');");
        RequestContext rc = new RequestContext();
        rc.setUserId("3100");
        RequestContext.set(rc);
    }

    @Test
    void savesTheRuleOfTheFilterGrid() {
        // The rule field takes the filter grid as JSON, here a single row: number = "admin1".
        // Entity and app are set by "@form:id" references.
        String out = FormRunner.run(new String[] {DataRuleEditPlugin.class.getName(), "formId=perm_datarule", "set", "number=f10dr",
                "set", "name=Admins", "set", "rule={\"filterRow\":[{\"fieldName\":\"number\",\"compareType\":\"=\",\"value\":[{\"value\":\"admin1\"}]}]}",
                "set", "entity=@bos_objecttype:bos_user", "set", "bizapp=@bos_devportal_bizapp:F3C1", "op", "save"});
        assertTrue(out.contains("operation save: success"), out);
        // The rule is looked up by number, entity and app together, which checks that all three
        // were stored with the filter.
        String rule = Store.query("select frule from t_perm_datarule where fnumber = ? and fentitynum = ? and fbizappid = ?",
                new Object[] {"f10dr", "bos_user", "F3C1"}, rs -> rs.next() ? rs.getString(1) : null);
        assertTrue(rule != null && rule.contains("\"fieldName\":\"number\""), rule);
        // a new rule is an enabled detail rule, as the rule caches and the rule list read it
        assertEquals("1,1,C", Store.query("select fenable || ',' || fisdetail || ',' || fstatus from t_perm_datarule where fnumber = ?",
                new Object[] {"f10dr"}, rs -> rs.next() ? rs.getString(1) : null));
    }

    @Test
    void ruleSavedThenDisabledOnTheSameScreen() {
        // No name and no app are set, yet the save must succeed. The disable operation then runs
        // on the record just saved, in the same form run.
        String out = FormRunner.run(new String[] {DataRuleEditPlugin.class.getName(), "formId=perm_datarule", "set", "number=f10off",
                "set", "rule={\"filterRow\":[{\"fieldName\":\"number\",\"compareType\":\"=\",\"value\":[{\"value\":\"u2\"}]}]}",
                "set", "entity=@bos_objecttype:bos_user", "op", "save", "op", "disable"});
        assertTrue(out.contains("operation disable: success"), out);
        // fenable is '0' after the disable, whereas a fresh save stores '1'.
        assertEquals("0", Store.query("select fenable from t_perm_datarule where fnumber = ?", new Object[] {"f10off"},
                rs -> rs.next() ? rs.getString(1) : null));
    }

    @Test
    void refusesARuleWithoutRows() {
        // No rule is set, so the filter has no rows.
        String out = FormRunner.run(new String[] {DataRuleEditPlugin.class.getName(), "formId=perm_datarule", "set", "number=f10empty",
                "set", "entity=@bos_objecttype:bos_user", "op", "save"});
        assertTrue(out.contains("operation save cancelled: 请配置规则。"), out);
        // The cancelled save must leave no row for the number.
        assertEquals(0, (int) Store.query("select count(*) from t_perm_datarule where fnumber = ?", new Object[] {"f10empty"},
                rs -> rs.next() ? rs.getInt(1) : -1));
    }
}
