/*
 * Seeds one enabled scheme with three admin types and one stored scope row for type 1, and sets
 * the request user once for both tests. The first test drives the scope form through FormRunner
 * and then reads t_perm_multiadmin back as one joined string. The second test opens the control
 * page and expects the open to be refused. Both tests share the store and the request context, so
 * the seed rows and user 10 are already in place whichever test runs first.
 */
package kd.bos.permission.formplugin.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.standin.FormRunner;
import kd.bos.standin.Store;

/** Which admins each admin type of the scheme may unlock or reset; the control page itself needs a licence. */
class MultiAdminCtrlScopePluginTest {

    @BeforeAll
    static void data() {
        // Row 9810 already holds unlock scope '2' and an empty reset scope for admin type 1. The
        // expected result in the first test has type 1 with scope "2,3" and no second row for type
        // 1, so saving must overwrite this row rather than add another beside it.
        Store.runScript("INSERT INTO t_sec_user (fid, fnumber, fusername, ftruename) VALUES (10, 'cosmic', 'cosmic', 'Cosmic');"
                + "INSERT INTO t_perm_admintype (fid, fnumber, fname) VALUES (1, 'administrator', 'system'), (2, 'auditor', 'auditor'), (3, 'security', 'security');"
                + "INSERT INTO t_perm_adminscheme (fid, fnumber, fname, fenable) VALUES (9800, 'AS3', 'Three admins', '1');"
                + "INSERT INTO t_perm_adminschemeentry (fentryid, fid, fseq, fadmintype) VALUES (9801, 9800, 1, 1), (9802, 9800, 2, 2), (9803, 9800, 3, 3);"
                + "INSERT INTO t_perm_multiadmin (fid, fadminschemeid, fadmintypeid, fenablepswstrategy, funlockscopeid, fresetpswscopeid) VALUES (9810, 9800, 1, '0', '2', '');");
        RequestContext rc = new RequestContext();
        rc.setUserId("10");
        RequestContext.set(rc);
    }

    @Test
    void scopesSavedOneRowPerAdminType() {
        // Each "set" is followed by field@row=value, and "@perm_admintype:2,3" names base-data
        // ids. The result shows that row 0 is admin type 1 and row 1 is type 2, which follows the
        // fseq order of the scheme entries. Clicking btnok saves the form and closes it.
        String out = FormRunner.run(new String[] {MultiAdminCtrlScopePlugin.class.getName(), "formId=perm_multiadminctrlscope",
                "formShowParameter_adminSchemeId=9800", "set", "unlockscope@0=@perm_admintype:2,3", "set", "enablepswstrategy@0=true",
                "set", "resetpswscope@1=@perm_admintype:1", "click", "btnok"});
        assertTrue(out.contains("closed"), out);
        // Traced per type: type 1 gives "1:1:2,3:" (the strategy box set to true is stored as '1',
        // unlock is 2,3, reset is empty); type 2 gives "2:0::1"; type 3 gives "3:0::". The trim
        // calls drop any padding from the scope columns, and listagg orders the parts by
        // fadmintypeid.
        assertEquals("1:1:2,3:,2:0::1,3:0::", Store.query("select listagg(fadmintypeid || ':' || fenablepswstrategy || ':' || trim(funlockscopeid)"
                + " || ':' || trim(fresetpswscopeid), ',') within group (order by fadmintypeid) from t_perm_multiadmin where fadminschemeid = 9800",
                null, rs -> rs.next() ? rs.getString(1) : null));
    }

    @Test
    void controlPageNeedsTheLicence() {
        // No scheme parameter is passed here; the licence refusal has to come while the page
        // opens, before any scheme is read.
        String out = FormRunner.run(new String[] {MultiAdminCtrlPlugin.class.getName(), "formId=perm_multiadminctrl"});
        assertTrue(out.contains("open cancelled: No licence for SOP"), out);
    }
}
