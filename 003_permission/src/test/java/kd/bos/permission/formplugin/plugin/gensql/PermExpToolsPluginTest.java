/*
 * Seeds a super user, an app, role f15xrole and one permission detail of that role on bos_user. It
 * then clicks the export button twice: once for that role, when the log carries a file URL whose
 * script is read back, and once for an unknown role number, when no URL appears.
 */
package kd.bos.permission.formplugin.plugin.gensql;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.standin.FormRunner;
import kd.bos.standin.Store;

/** The export tool writes a role and its function permissions as an SQL script; an unknown role is refused. */
class PermExpToolsPluginTest {

    @BeforeAll
    static void data() {
        // User 3153 is listed in t_perm_superuser. Role F15XR has one detail row for bos_user in
        // app F15XA, and that row is what the script must reproduce.
        Store.runScript("MERGE INTO t_sec_user (fid, fnumber, fusername, ftruename) KEY (fid) VALUES (3153, 'f15exp', 'f15exp', 'F15 Exporter');"
                + "INSERT INTO t_perm_superuser (fid, fuserid) VALUES (3153, 3153);"
                + "MERGE INTO t_meta_mainentityinfo (fid, fnumber, fname, fdentityid, fbizappid) KEY (fid) VALUES ('bos_user', 'bos_user', 'User', 'bos_user', 'F3C1');"
                + "INSERT INTO t_meta_bizapp (fid, fnumber, fname, fmasterid) VALUES ('F15XA', 'f15xa', 'F15 export app', 'F15XA');"
                + "INSERT INTO t_perm_role (fid, fnumber, fname, fenable) VALUES ('F15XR', 'f15xrole', 'F15 export role', '1');"
                + "INSERT INTO t_perm_role_l (fpkid, fid, flocaleid, fname) VALUES ('F15XL', 'F15XR', 'zh_CN', 'F15 export role');"
                + "INSERT INTO t_perm_rolepermdetial (fentryid, fid, froleid, fbizappid, fentitytypeid, fpermitemid)"
                + " VALUES ('F15XE', 'F15XR', 'F15XR', 'F15XA', 'bos_user', '47150e89000000ac');");
        RequestContext rc = new RequestContext();
        rc.setUserId("3153");
        RequestContext.set(rc);
    }

    @Test
    void exportsTheRoleAsAScript() throws Exception {
        String out = FormRunner.run(new String[] {PermExpToolsPlugin.class.getName(), "formId=perm_exptools", "set", "rolenumbers=f15xrole",
                "set", "busiobjects=@bos_objecttype:bos_user", "click", "gen_comrole"});
        // The log carries "url: " followed by a file URI.
        int at = out.indexOf("url: ");
        // at > 0 rather than at >= 0 also fails when the marker opens the log.
        assertTrue(at > 0, out);
        // substring(at + 5) skips the five characters of "url: ". Splitting on whitespace keeps
        // only the URI, and the file is read back as UTF-8.
        String script = new String(Files.readAllBytes(Paths.get(URI.create(out.substring(at + 5).split("\\s")[0]))), StandardCharsets.UTF_8);
        // The script must insert the role and, by role id, delete its old detail rows. It must
        // also contain the detail values in the exported column order.
        assertTrue(script.contains("INSERT INTO t_perm_role (") && script.contains("'f15xrole'")
                && script.contains("DELETE FROM t_perm_rolepermdetial WHERE FROLEID in('F15XR');")
                && script.contains("'47150e89000000ac',' ','bos_user','F15XA','F15XR')"), script);
    }

    @Test
    void refusesAnUnknownRole() {
        // Only the role number is set, and no such role exists.
        String out = FormRunner.run(new String[] {PermExpToolsPlugin.class.getName(), "formId=perm_exptools", "set", "rolenumbers=nosuchrole",
                "click", "gen_comrole"});
        // The refusal message must appear, and no file URL may be written.
        assertTrue(out.contains("角色不存在。") && !out.contains("url: "), out);
    }
}
