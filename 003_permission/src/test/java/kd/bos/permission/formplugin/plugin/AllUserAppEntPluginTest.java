/*
 * Seeds apps G14A1 and G14A2 whose all-user flags disagree between t_meta_bizapp and
 * t_meta_appruntime, plus entity g14_ent in G14A1. It then runs AllUserAppEntPlugin to pick an app
 * and entity and save them. The user id set in setup is not seeded in t_sec_user here.
 */
package kd.bos.permission.formplugin.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.standin.FormRunner;
import kd.bos.standin.Store;

/** The app of an all-user app entity is chosen among the all-user apps only, and the pair is saved. */
class AllUserAppEntPluginTest {

    @BeforeAll
    static void data() {
        // G14A1 is '0' in t_meta_bizapp but '1' in t_meta_appruntime, and G14A2 is the reverse.
        // The test expects only G14A1 in the app filter, so the runtime table's flag is the one
        // that decides.
        Store.runScript("INSERT INTO t_meta_bizapp (fid, fnumber, fname, fmasterid, falluserapp) VALUES ('G14A1', 'g14a1', 'G14 all', 'G14A1', '0'), ('G14A2', 'g14a2', 'G14 plain', 'G14A2', '1');"
                + "INSERT INTO t_meta_appruntime (fid, fappid, falluserapp) VALUES ('G14A1', 'G14A1', '1'), ('G14A2', 'G14A2', '0');"
                + "INSERT INTO t_meta_mainentityinfo (fid, fnumber, fname, fdentityid, fbizappid, fmodeltype) VALUES ('g14_ent', 'g14_ent', 'G14 ent', 'g14_ent', 'G14A1', 'BillFormModel');");
        RequestContext rc = new RequestContext();
        rc.setUserId("3141");
        RequestContext.set(rc);
    }

    @Test
    void offersAllUserAppsAndSavesTheAppEntity() {
        // Clicking the app field shows its filter before the app and entity are set through
        // "@form:id" references. The save operation then stores the pair.
        String out = FormRunner.run(new String[] {AllUserAppEntPlugin.class.getName(), "formId=perm_alluserappent", "kind=base",
                "click", "app", "set", "app=@bos_devportal_bizapp:G14A1", "set", "entity=@bos_objecttype:g14_ent", "op", "save"});
        // The filter is printed as "id in [...]". The checks require G14A1 in it and rule out
        // G14A2 as a member, which would show as "G14A2]" or "G14A2,".
        assertTrue(out.contains("filter=[id in [") && out.contains("G14A1") && !out.contains("G14A2]") && !out.contains("G14A2,")
                && out.contains("operation save: success"), out);
        // The saved row is read through the permission route and keyed by entity number, and its
        // app must be G14A1.
        assertEquals("G14A1", DB.query(DBRoute.permission, "select fappid from t_perm_alluserappent where fentitynum = ?",
                new Object[] {"g14_ent"}, rs -> rs.next() ? rs.getString(1) : null));
    }
}
