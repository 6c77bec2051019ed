/*
 * Runs the encryption scheme edit form as user 3155, an admin of type 1 in scheme 3155. The
 * old-admin flag row is set, and the cache cleared, on entry and again on exit. The single test
 * fills in a scheme with source 1 and submits it, which is refused. It then presses trust_key,
 * returns a key through the trust-key page callback, and saves. The saved row is then read back by
 * its number.
 */
package kd.bos.permission.formplugin.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.standin.FormRunner;
import kd.bos.standin.Store;

/** A managed encryption scheme needs the key entered on the trust-key page; then it is saved with it. */
class SchemeEditPluginTest {

    @BeforeAll
    static void data() {
        Store.runScript("MERGE INTO t_sec_user (fid, fnumber, fusername, ftruename) KEY (fid) VALUES (3155, 'f15sadm', 'f15sadm', 'F15 Scheme admin');"
                + "MERGE INTO t_perm_oldadminenable (fid, fenable) KEY (fid) VALUES (1, '0');"
                + "INSERT INTO t_perm_adminscheme (fid, fnumber, fname, fenable) VALUES (3155, 'f15s', 'F15 scheme admins', '1');"
                + "INSERT INTO t_perm_admingroup (fid, fnumber, fname, flevel, fadminscheme, fadmintype) VALUES (3155, 'f15s', 'F15 s', 1, 3155, 1);"
                + "INSERT INTO t_perm_useradmingroup (fid, fuserid, fadmingroupid) VALUES (3155, 3155, 3155);");
        CacheMrg.clearHasEnableOldAdmin();
        RequestContext rc = new RequestContext();
        rc.setUserId("3155");
        RequestContext.set(rc);
    }

    /**
     * The flag row is removed and the cache cleared so later classes see t_perm_oldadminenable
     * without this row.
     */
    @AfterAll
    static void oldAdminModelAsBefore() {
        Store.runScript("DELETE FROM t_perm_oldadminenable WHERE fid = 1;");
        CacheMrg.clearHasEnableOldAdmin();
    }

    @Test
    void aManagedSchemeIsSavedWithTheTrustKeyOnly() {
        // The number is given with surrounding spaces, and the final query looks it up with the
        // same spaces, so the test expects the number stored exactly as typed. "callback" hands
        // the trust-key page's return value back to the form under the id ActionTrustKey.
        String out = FormRunner.run(new String[] {SchemeEditPlugin.class.getName(), "formId=perm_encryptionscheme", "set", "number= F15S ",
                "set", "name=F15 mails", "set", "algorithm=AES/GCM/NoPadding", "set", "source=1", "op", "submit",
                "click", "trust_key", "callback", "ActionTrustKey=\"F15-trusted-key\"", "op", "save"});
        // Choosing AES/GCM/NoPadding must fill in a length of 128, and source 1 must make the
        // trust_key control visible.
        assertTrue(out.contains("length = 128") && out.contains("trust_key.visible=true"), out);
        // The tip reads "The encryption scheme has managed mode enabled; please fill in the
        // managed key", and the submit operation is cancelled because no key has been given yet.
        assertTrue(out.contains("tip: 加密方案启用了托管模式，请填写托管密钥。") && out.contains("operation submit cancelled"), out);
        assertTrue(out.contains("opened: FormShowParameter perm_trust_key") && out.contains("operation save: success"), out);
        // Expected "1|F15-trusted-key|F15-trusted-key": source '1', then the key and its tag
        // column, both holding the value returned by the callback.
        assertEquals("1|F15-trusted-key|F15-trusted-key", Store.query("select fsource || '|' || ftrustdatakey || '|' || ftrustdatakey_tag"
                + " from t_perm_encryptionscheme where fnumber = ?", new Object[] {" F15S "}, rs -> rs.next() ? rs.getString(1) : null));
    }
}
