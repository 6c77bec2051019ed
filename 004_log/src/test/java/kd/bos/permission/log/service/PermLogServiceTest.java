/*
 * Runs addLogs against the test store and checks each outcome. A registered handler writes diff
 * and affected-user rows and marks the log "success". A type without a handler leaves fhasgendiff
 * unset. An unreadable diff is recorded as a failure with no diff rows. An admin entry with no
 * affected users is removed.
 */
package kd.bos.permission.log.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.standin.Store;

/**
 * A permission change written to the log (as BDLogHelper hands it on) gets its differences from the
 * diff handler registered for its business type.
 */
class PermLogServiceTest {

    /**
     * Seeds users 100 and 101, a group with member 101, and roles 700 and 701. It sets user 100 as
     * the current user, whom addLogs then uses as the default operator.
     */
    @BeforeAll
    static void data() {
        Store.runScript("INSERT INTO t_sec_user (fid, fnumber, fusername, ftruename) VALUES (100, 'admin', 'admin', 'Admin'), (101, 'u1', 'u1', 'Zhang San');"
                + "INSERT INTO t_sec_usergroup (fid, fnumber, fname) VALUES (5000000001, 'G01', 'Buyers');"
                + "INSERT INTO t_sec_usergroupstaff (fid, fuserid, fusergroupid) VALUES (1, 101, 5000000001);"
                + "INSERT INTO t_perm_bizrole (fid, fnumber, fname) VALUES (700, 'BR01', 'Purchasing'), (701, 'BR02', 'Audit');");
        RequestContext rc = new RequestContext();
        rc.setUserId("100");
        RequestContext.set(rc);
    }

    @Test
    void userGroupBusinessRoleChangeIsLoggedWithItsDifferences() {
        // The compressed diff removes role 700 from the group and adds role 701.
        Long fid = add("usergroup_assignbusirole", StrUtil.compress("{\"langStr\":\"zh_CN\","
                + "\"del\":[{\"usrGrpId\":5000000001,\"busiRoleId\":700}],\"add\":[{\"usrGrpId\":5000000001,\"busiRoleId\":701}]}"));

        // foper_id is 100 because the log map gives no operator and the request context supplies
        // it.
        assertEquals(List.of("usergroup_assignbusirole", "100", "success"),
                row("select fbusi_type, foper_id, fhasgendiff from t_perm_log where fid = ?", fid));
        // Diff rows carry role number and group name; the asserted change types are "2" for the
        // removed BR01 and "1" for the added BR02.
        assertEquals(List.of(List.of("BR01", "Buyers", "2"), List.of("BR02", "Buyers", "1")), Store.query(
                "select fbusirole_number, fusrgrp_name, fdatachange_type from t_perm_log_diff_ugbizrole where fperm_logid = ? order by fbusirole_number",
                new Object[] {fid}, rs -> strings(Store.rows(rs))));
        // The affected user is 101, the group's only member.
        assertEquals(List.of("101", "Zhang San"), row("select fuser_id, fuser_name from t_perm_log_user where fperm_logid = ?", fid));
    }

    @Test
    void typeWithoutHandlerKeepsItsEntryAsWritten() {
        Long fid = add("userassignrole_save", StrUtil.compress("{\"add\":[]}"));

        // fhasgendiff stays NULL, which strings() renders as "null".
        assertEquals(List.of("userassignrole_save", "null"), row("select fbusi_type, fhasgendiff from t_perm_log where fid = ?", fid));
    }

    @Test
    void unreadableDiffContentIsNotedOnTheEntry() {
        // Content that is not compressed makes the handler fail; the failure text replaces
        // "success" and no diff rows are written.
        Long fid = add("usergroup_assignbusirole", "not compressed");

        assertNotEquals(List.of("success"), row("select fhasgendiff from t_perm_log where fid = ?", fid));
        assertEquals(List.of("0"), row("select count(*) from t_perm_log_diff_ugbizrole where fperm_logid = ?", fid));
    }

    @Test
    void adminEntryWithoutAffectedUsersIsDropped() {
        // With an empty affectUserList the log row is gone after addLogs, so the count is 0.
        Long fid = add("admin_add", "after_data", "{\"affectUserList\":[]}");

        assertEquals(List.of("0"), row("select count(*) from t_perm_log where fid = ?", fid));
    }

    private static Long add(String busiType, String diffContent) {
        return add(busiType, "diff_content", diffContent);
    }

    /**
     * Only the given content key is set, so the other two of diff_content, pre_data and after_data
     * insert as NULL.
     */
    private static Long add(String busiType, String key, String content) {
        Map<String, Object> log = new HashMap<>();
        log.put("number", "PL-" + busiType);
        log.put("busi_type", busiType);
        log.put("form_identity", "bos_usrgrp");
        log.put("op", "save");
        log.put(key, content);
        return PermLogService.addLogs(List.of(log)).get(0);
    }

    /**
     * Returns the first result row as strings.
     */
    private static List<String> row(String sql, Long fid) {
        return Store.query(sql, new Object[] {fid}, rs -> strings(Store.rows(rs))).get(0);
    }

    /**
     * String.valueOf renders SQL NULLs as "null" and numbers as their decimal text.
     */
    private static List<List<String>> strings(List<Object[]> rows) {
        return rows.stream().map(r -> Arrays.stream(r).map(String::valueOf).toList()).toList();
    }
}
