/*
 * Seeds two permission items, with a zh_CN name for only the first, as user 3138. It then selects
 * only F13PI1 in the list and presses the generate-SQL toolbar item. The runner's output names the
 * written file after "url: ". The test reads that file as UTF-8 and checks that the script deletes
 * and reinserts F13PI1 with its number and localized name, and never mentions F13PI2.
 */
package kd.bos.permission.formplugin.plugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.standin.FormRunner;
import kd.bos.standin.Store;

/** The permission item list writes the chosen items (with their names) as a preset-data script. */
class PermitemListPluginTest {

    @Test
    void writesTheChosenItemsAsAScript() throws Exception {
        Store.runScript("MERGE INTO t_sec_user (fid, fnumber, fusername, ftruename) KEY (fid) VALUES (3138, 'f13pi', 'f13pi', 'F13 Items');"
                + "INSERT INTO t_perm_permitem (fid, fnumber, fname) VALUES ('F13PI1', 'f13print', 'F13 print'), ('F13PI2', 'f13export', 'F13 export');"
                + "INSERT INTO t_perm_permitem_l (fpkid, fid, flocaleid, fname) VALUES ('F13PL1', 'F13PI1', 'zh_CN', 'F13 print');");
        // The context is installed first because the next line sets the user on whatever
        // RequestContext.get() returns.
        RequestContext.set(new RequestContext());
        RequestContext.get().setUserId("3138");
        String out = FormRunner.run(new String[] {PermitemListPlugin.class.getName(), "formId=perm_permitem", "row", "billlistap:F13PI1",
                "item", "baritem_generatesql"});
        // at > 0 also rejects output that starts with the marker, though the test only needs the
        // marker to be present.
        int at = out.indexOf("url: ");
        assertTrue(at > 0, out);
        // at + 5 skips the five characters of "url: ", and splitting on whitespace keeps only the
        // URI token. Paths.get(URI) needs a scheme with an installed file system provider, such as
        // a file URI.
        String script = new String(Files.readAllBytes(Paths.get(URI.create(out.substring(at + 5).split("\\s")[0]))), StandardCharsets.UTF_8);
        assertTrue(script.contains("DELETE FROM T_PERM_PERMITEM WHERE FID = 'F13PI1';") && script.contains("'F13PI1', 'f13print'")
                && script.contains("'zh_CN', 'F13 print')") && !script.contains("F13PI2"), script);
    }
}
