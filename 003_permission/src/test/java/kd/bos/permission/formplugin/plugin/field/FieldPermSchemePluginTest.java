/*
 * Seeds an admin user, an app and the bos_user entity, then drives the scheme form through
 * FormRunner. One run chooses two fields through the field picker and saves; the other saves
 * by-field mode with no fields and must be refused. Both tests read the context set once in data.
 */
package kd.bos.permission.formplugin.plugin.field;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.standin.FormRunner;
import kd.bos.standin.Store;

/** The fields chosen for a field permission scheme are saved as its details, forbidden to view. */
class FieldPermSchemePluginTest {

    @BeforeAll
    static void data() {
        // MERGE with KEY upserts, so the rows can be written again without duplicate-key failures.
        Store.runScript("MERGE INTO t_sec_user (fid, fnumber, fusername, ftruename) KEY (fid) VALUES (3110, 'f11admin', 'f11admin', 'F11 Admin');"
                + "MERGE INTO t_meta_bizapp (fid, fnumber, fname, fmasterid) KEY (fid) VALUES ('F3C1', 'f3c1', 'F3C app', 'F3C1');"
                + "MERGE INTO t_meta_mainentityinfo (fid, fnumber, fname, fdentityid, fbizappid) KEY (fid) VALUES ('bos_user', 'bos_user', 'User', 'bos_user', 'F3C1');");
        RequestContext rc = new RequestContext();
        rc.setUserId("3110");
        RequestContext.set(rc);
    }

    @Test
    void savesTheChosenFields() {
        // Values starting with @ give a form id and a key. fieldfrom=2 is the by-field mode. The
        // donothing_choosefield operation opens perm_choosefieldpage. The callback then answers it
        // with two rows, each written as key||name.
        String out = FormRunner.run(new String[] {FieldPermSchemePlugin.class.getName(), "formId=perm_fieldscheme", "set", "number=f11fs",
                "set", "name=Hide contacts", "set", "app=@bos_devportal_bizapp:F3C1", "set", "ent=@bos_objecttype:bos_user",
                "set", "fieldfrom=2", "op", "donothing_choosefield", "callback", "perm_choosefieldpage=rows:phone||Phone,email||Email",
                "op", "save"});
        // "list=perm_choosefieldpage" in the log shows that the picker was opened before the save.
        assertTrue(out.contains("list=perm_choosefieldpage") && out.contains("operation save: success"), out);
        // The group_concat is ordered by fseq, so the expected string also fixes the order in
        // which the fields were chosen.
        String details = Store.query("select group_concat(d.ffieldname || ':' || d.fcontrolmode order by d.fseq) from t_perm_fieldschemed d"
                + " join t_perm_fieldscheme s on s.fid = d.fid where s.fnumber = ? and s.fentnum = ?", new Object[] {"f11fs", "bos_user"},
                rs -> rs.next() ? rs.getString(1) : null);
        // Each chosen field gets control mode 10.
        assertEquals("phone:10,email:10", details);
        // a new scheme is enabled and not sensitive, as the field permission look-ups read it
        assertEquals("1,C,0", Store.query("select fenable || ',' || fstatus || ',' || fsensitive from t_perm_fieldscheme where fnumber = ?",
                new Object[] {"f11fs"}, rs -> rs.next() ? rs.getString(1) : null));
    }

    @Test
    void refusesASchemeByFieldWithoutFields() {
        // No name and no picker callback are given, so the detail stays empty while fieldfrom is
        // still 2.
        String out = FormRunner.run(new String[] {FieldPermSchemePlugin.class.getName(), "formId=perm_fieldscheme", "set", "number=f11none",
                "set", "ent=@bos_objecttype:bos_user", "set", "fieldfrom=2", "op", "save"});
        assertTrue(out.contains("operation save cancelled") && out.contains("必须设置“字段权限明细”"), out);
    }
}
