/*
 * Seeds two permission log entries for user-group business-role changes, with their diff and user
 * rows, and runs the log plugins through FormRunner as admin 100. The detail test opens
 * PermLogUgBusiRolePlugin directly. The hyperlink test opens it from PermLogQueryListPlugin, and
 * both check that only entry 9001's diffs are listed. The list test checks newest-first order for
 * an admin and a cancelled open for user 101. The keyword test builds the list plugin and its view
 * by hand, runs setFilter, and queries perm_log with the rewritten filters.
 */
package kd.bos.permission.log.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.FormRunner;
import kd.bos.standin.FormView;
import kd.bos.standin.Store;

/** A log entry written by the log service is listed by the query list (newest first) and opened with its detail plug-in. */
class PermLogPluginTest {

    @BeforeAll
    static void data() {
        // Entry 9001 is stamped now and 9000 with an older fixed time, so a newest-first list puts
        // 9001 first. Diffs 9011 and 9012 belong to 9001. Diff 9013 points at log 9999, which has
        // no entry, so BR09 must never show. Both entries share item G01 "Buyers".
        Store.runScript("INSERT INTO t_sec_user (fid, fnumber, fusername, ftruename) VALUES (100, 'admin', 'admin', 'Admin'), (101, 'u1', 'u1', 'Zhang San');"
                + "INSERT INTO t_perm_log (fid, fnumber, fbusi_type, fbusi_from, fop_item_number, fop_item_name, foper_id, foper_time, fhasgendiff)"
                + " VALUES (9001, 'PL0001', 'usergroup_assignbusirole', 'UG assign business role', 'G01', 'Buyers', 100, CURRENT_TIMESTAMP, 'success'),"
                + " (9000, 'PL0000', 'usergroup_assignbusirole', 'UG assign business role', 'G01', 'Buyers', 100, TIMESTAMP '2020-01-01 00:00:00', 'success');"
                + "INSERT INTO t_perm_log_diff_ugbizrole (fid, fperm_logid, fusrgrp_number, fbusirole_number, fdatachange_type, fdatachange_type_desc)"
                + " VALUES (9011, 9001, 'G01', 'BR01', 2, 'del'), (9012, 9001, 'G01', 'BR02', 1, 'add'), (9013, 9999, 'G09', 'BR09', 1, 'add');"
                + "INSERT INTO t_perm_log_user (fid, fperm_logid, fuser_id, fuser_number, fuser_name) VALUES (9021, 9001, 101, 'u1', 'Zhang San');"
                + "INSERT INTO t_perm_oldadminenable (fid, fenable) VALUES (1, '0');"
                + "INSERT INTO t_perm_adminscheme (fid, fnumber, fname, fenable) VALUES (1, 'default', 'Default scheme', '1');"
                + "INSERT INTO t_perm_admingroup (fid, fnumber, fname, flevel, fadminscheme, fadmintype, fisleaf) VALUES (11, 'top', 'Top admins', 1, 1, 1, '1');"
                + "INSERT INTO t_perm_useradmingroup (fid, fuserid, fadmingroupid) VALUES (1, 100, 11);");
        // Acts as 100, the member of top admin group 11.
        RequestContext rc = new RequestContext();
        rc.setUserId("100");
        RequestContext.set(rc);
    }

    @Test
    void detailFormShowsTheEntryAndOnlyItsDifferences() {
        // The entry's fields go in as form parameters. Each "list" step binds a list control to an
        // entity: difflist to the diff table, users to the log-user table.
        String out = FormRunner.run(new String[] {PermLogUgBusiRolePlugin.class.getName(), "eventId=9001", "number=PL0001",
                "type=UG assign business role", "itemNumber=G01", "itemName=Buyers",
                "list", "difflist=perm_log_diff_ugbizrole", "list", "users=perm_log_user"});

        assertTrue(out.contains("eventid = PL0001") && out.contains("opitemnum = G01"), out);
        // difflist must be filtered to perm_logid 9001, giving 2 rows including BR02, and BR09
        // from the unrelated diff must be absent.
        assertTrue(out.contains("difflist: rows (2) filter [perm_logid = 9001]") && out.contains("busirole_number=BR02")
                && !out.contains("BR09"), out);
        // The one user row of entry 9001 must be listed.
        assertTrue(out.contains("users: rows (1)") && out.contains("user_name=Zhang San"), out);
    }

    @Test
    void clickingAnEntryOpensTheDetailFormOfItsTypeWithItsDifferences() {
        // Clicks the hyperlink on row 9001 of billlistap. The difflist binding applies to the
        // detail form it opens.
        String out = FormRunner.run(new String[] {PermLogQueryListPlugin.class.getName(), "formId=perm_log",
                "hyperlink", "billlistap:9001", "list", "difflist=perm_log_diff_ugbizrole"});

        assertTrue(out.contains("opened: FormShowParameter permlog_ugbusirole") && out.contains("eventId=9001"), out);
        // The opened form must run PermLogUgBusiRolePlugin and fill both the header and the
        // filtered diff list.
        assertTrue(out.contains("form permlog_ugbusirole (" + PermLogUgBusiRolePlugin.class.getName()) && out.contains("opitemname = Buyers")
                && out.contains("difflist: rows (2) filter [perm_logid = 9001]") && !out.contains("BR09"), out);
    }

    @Test
    void queryListListsTheEntriesToAdministratorsOnly() {
        String out = FormRunner.run(new String[] {PermLogQueryListPlugin.class.getName(), "formId=perm_log"});
        // Ordered by oper_time descending, so 9001, stamped now, must appear before 9000.
        assertTrue(out.contains("orderBy=oper_time desc") && out.indexOf("{id=9001}") >= 0 && out.indexOf("{id=9001}") < out.indexOf("{id=9000}"), out);

        // 101 is in no admin group, so opening the list must be cancelled with no entries shown.
        RequestContext.get().setUserId("101");
        out = FormRunner.run(new String[] {PermLogQueryListPlugin.class.getName(), "formId=perm_log"});
        // Restored to 100 before the assertion so a failure cannot leak user 101 to other tests.
        RequestContext.get().setUserId("100");
        assertTrue(out.contains("open cancelled") && !out.contains("{id=9001}"), out);
    }

    @Test
    void keywordSearchReplacesTheKeywordFieldWithTheMatchingEntries() {
        // The plugin is built without FormRunner. The view gets a bare ListShowParameter and a
        // data model for perm_log.
        PermLogQueryListPlugin plugin = new PermLogQueryListPlugin();
        plugin.setView(new FormView(new ListShowParameter(), new AbstractFormDataModel(new MainEntityType("perm_log")), null));
        // The page cache holds the keywords as a JSON array, which the plugin reads during
        // setFilter.
        plugin.getPageCache().put("searchkw", "[\"Buyers\"]");
        SetFilterEvent e = new SetFilterEvent(plugin.getView());
        // A like filter on searchkw, alongside a number filter that setFilter should leave in
        // force.
        e.getQFilters().add(new QFilter("searchkw", "like", "%Buyers%"));
        e.getQFilters().add(new QFilter("number", "=", "PL0001"));
        plugin.setFilter(e);

        List<Object> ids = new ArrayList<>();
        // Runs the filters as setFilter left them against perm_log and collects the ids.
        for (DynamicObject row : QueryServiceHelper.query("perm_log", "id", e.getQFilters().toArray(new QFilter[0]))) {
            ids.add(row.get("id"));
        }
        // Both entries have item name Buyers, but only 9001 also has number PL0001, so the list is
        // just 9001. The message prints the filters on failure.
        assertEquals(List.of(9001L), ids, e.getQFilters().toString());
    }
}
