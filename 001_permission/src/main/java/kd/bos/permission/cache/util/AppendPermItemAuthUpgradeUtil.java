/*
 * Copies permission grants from an old entity and item pair onto a new pair. upgrade first takes a
 * named distributed lock. For each valid mapping row, it opens a new transaction and runs
 * copyGrants over every table in TABLES, then runs appendAdminSchemeDetail. copyGrants reads the
 * source grants, skips any whose key already exists on the new pair, and batch-inserts the rest
 * with fresh ids. On the first failure, only that row is rolled back and fail is returned. Caches
 * are cleared and the lock is released in every case once the lock section has been entered.
 */
package kd.bos.permission.cache.util;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.model.PermResult;
import kd.bos.util.StringUtils;

/**
 * 追加权限项的授权迁移: whoever holds an old entity's permission item is granted a new entity's
 * permission item as well, in roles, user direct grants, disabled grants, business roles and
 * admin groups; the given admin scheme entries get the new item too.
 */
public class AppendPermItemAuthUpgradeUtil {

    private static final Log logger = LogFactory.getLog(AppendPermItemAuthUpgradeUtil.class);

    /**
     * Grant tables: table, new id column, id is a string, entity column, permission item column,
     * app column, then the other columns copied from the source row. All but the id column form
     * the key that tells whether a grant exists already (seq and inherited values excluded).
     */
    private static final Object[][] TABLES = {
        {"t_perm_rolepermdetial", "fentryid", true, "fentitytypeid", "fpermitemid", "fbizappid",
            new String[]{"froleid"}, new String[]{"fid", "fseq", "fcontrolmode", "finheritmode"}},
        {"t_perm_userpermdetail", "fentryid", true, "fentitytypeid", "fpermitemid", "fbizappid",
            new String[]{"fuserid", "fdimid", "fdimtype", "fisincludesub"}, new String[]{"fid", "fseq", "fcontrolmode", "fsource", "fbizroleid"}},
        {"t_perm_disfunperm", "fid", true, "fentitytypeid", "fpermitemid", "fbizappid",
            new String[]{"fuserid", "forgid", "fdimtype", "fisincludesuborg"}, new String[]{"fentryid", "ffrom", "fsource", "fbizroleid"}},
        {"t_perm_bizroleperm", "fentryid", false, "fentitytypeid", "fpermitemid", "fbizappid",
            new String[]{"fid"}, new String[]{"fseq"}},
        {"t_perm_bizroledisperm", "fentryid", false, "fentitytypeid", "fpermitemid", "fbizappid",
            new String[]{"fid"}, new String[]{"fseq"}},
        {"t_perm_admingroupfunperm", "fid", false, "fentitynum", "fpermitemid", "fappid",
            new String[]{"fusergroupid"}, new String[0]}
    };

    /**
     * @param oldEntPerItem2NewMapList each Object[]: 0 old entity number, 1 old permission item id,
     *        2 new entity number, 3 new permission item id, 4 Long[] admin scheme entry ids (or
     *        null). Empty or malformed rows are skipped.
     */
    public static PermResult upgrade(List<Object[]> oldEntPerItem2NewMapList, StringBuilder pProcessInfo) {
        // A null builder is replaced by a local one, so the error text is still built but the
        // caller cannot read it. The returned PermResult still carries the message.
        if (null == pProcessInfo) {
            pProcessInfo = new StringBuilder();
        }
        // A null or empty list returns ok at once. It does not take the lock and does not clear
        // caches.
        if (null == oldEntPerItem2NewMapList || oldEntPerItem2NewMapList.isEmpty()) {
            return PermResult.ok();
        }
        DLock lock = null;
        try {
            // Calls that use this same lock name run one at a time, so the existing-key checks and
            // the inserts of two runs cannot interleave.
            lock = DLock.create("bos/permissinon/AppendPermItemAuthUpgradeUtil");
            lock.lock();
            for (Object[] row : oldEntPerItem2NewMapList) {
                // A row needs at least four String entries. For example, {"a", "1", null, "2"} is
                // logged and skipped rather than failing the run.
                if (null == row || row.length < 4 || !(row[0] instanceof String) || !(row[1] instanceof String)
                        || !(row[2] instanceof String) || !(row[3] instanceof String)) {
                    logger.info("AppendPermItemAuthUpgradeUtil.upgrade, skip row: " + Arrays.toString(row));
                    continue;
                }
                String oldEnt = (String) row[0];
                String oldItem = (String) row[1];
                String newEnt = (String) row[2];
                String newItem = (String) row[3];
                // Only a Long[] at index 4 is used. Any other type, such as a List of Long, counts
                // as no scheme entries.
                Long[] entryIds = row.length > 4 && row[4] instanceof Long[] ? (Long[]) row[4] : new Long[0];
                // The new entity's own app; an entity kept under the same number keeps each grant's app.
                String newAppId = Objects.equals(oldEnt, newEnt) ? null : getOriAppId(newEnt);
                // Each mapping row commits in its own new transaction. If row 3 fails, rows 1 and
                // 2 stay committed and row 4 is never processed.
                try (TXHandle h = TX.requiresNew()) {
                    try {
                        for (Object[] table : TABLES) {
                            copyGrants(table, oldEnt, oldItem, newEnt, newItem, newAppId);
                        }
                        appendAdminSchemeDetail(entryIds, newEnt, newItem);
                    } catch (Exception e) {
                        // Rolls back only this row's inserts, across all grant tables and the
                        // scheme entries.
                        h.markRollback();
                        String errInfo = String.format("AppendPermItemAuthUpgradeUtil error, %s/%s -> %s/%s: %s",
                            oldEnt, oldItem, newEnt, newItem, e.getMessage());
                        logger.error(errInfo, e);
                        pProcessInfo.append(errInfo);
                        // Returning from here still runs the finally block, so caches are cleared
                        // and the lock is released.
                        return PermResult.fail(errInfo);
                    }
                }
            }
        } finally {
            // Caches are cleared on failure as well, because rows committed before the failure
            // have already changed grants.
            CacheMrg.clearAllCache();
            // The lock is null only when DLock.create threw, in which case there is nothing to
            // unlock.
            if (null != lock) {
                lock.unlock();
            }
        }
        return PermResult.ok();
    }

    /**
     * Processes one row of TABLES. Source grants are read from the old pair, and keys already on
     * the new pair are collected into a set. Each source whose key is new gets a fresh id and is
     * inserted under the new entity and item.
     */
    private static void copyGrants(Object[] table, String oldEnt, String oldItem, String newEnt, String newItem, String newAppId) {
        String tableName = (String) table[0];
        String idCol = (String) table[1];
        boolean stringId = (Boolean) table[2];
        String entCol = (String) table[3];
        String itemCol = (String) table[4];
        String appCol = (String) table[5];
        List<String> keyCols = new ArrayList<>(Arrays.asList((String[]) table[6]));
        // The key is the table[6] columns plus the app column. The table[7] columns are copied but
        // not compared. For the role table, the key reads froleid_fbizappid.
        keyCols.add(appCol);
        List<String> cols = new ArrayList<>(keyCols);
        cols.addAll(Arrays.asList((String[]) table[7]));
        // This one column order drives the select list, the map order and the insert list, so
        // values line up by position.
        String colList = String.join(", ", cols);

        // The same clause serves both queries: the source query binds the old pair and the
        // existing-key query binds the new pair.
        String where = " from " + tableName + " where " + entCol + " = ? and " + itemCol + " = ?";
        List<Map<String, Object>> sources = queryRows("select " + colList + where, cols, oldEnt, oldItem);
        if (sources.isEmpty()) {
            return;
        }
        Set<String> exist = new HashSet<>(8);
        for (Map<String, Object> one : queryRows("select " + String.join(", ", keyCols) + where, keyCols, newEnt, newItem)) {
            exist.add(key(one, keyCols));
        }
        List<Object[]> params = new ArrayList<>(sources.size());
        for (Map<String, Object> source : sources) {
            // The app is replaced before the key is built, so the existence check compares against
            // the new app. For example, a source with role R1 on app A1 and newAppId A2 gives the
            // key R1_A2.
            if (StringUtils.isNotEmpty(newAppId)) {
                source.put(appCol, newAppId);
            }
            // add returns false for a key already on the new pair, or one produced by an earlier
            // source in this batch. Two sources that differ only in fseq therefore yield a single
            // insert.
            if (!exist.add(key(source, keyCols))) {
                continue;
            }
            // The source map is a LinkedHashMap built in cols order, so values() follows colList,
            // and the entity and item values come next.
            List<Object> values = new ArrayList<>(source.values());
            values.add(newEnt);
            values.add(newItem);
            params.add(values.toArray());
        }
        if (params.isEmpty()) {
            return;
        }
        int size = params.size();
        // Ids are generated once per table for the whole batch. Long ids are boxed, so both kinds
        // fit the Object[] that is indexed below.
        Object[] ids = stringId ? DB.genStringIds(tableName, size)
            : Arrays.stream(DB.genLongIds(tableName, size)).boxed().toArray();
        List<Object[]> insertParams = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            // The array is copied one slot longer so the id goes last, matching idCol at the end
            // of the column list.
            Object[] values = Arrays.copyOf(params.get(i), params.get(i).length + 1);
            values[values.length - 1] = ids[i];
            insertParams.add(values);
        }
        // The placeholder count is cols.size() + 3, covering entity, item and id. For the role
        // table, 6 copied columns give 9 placeholders.
        String sql = "insert into " + tableName + " (" + colList + ", " + entCol + ", " + itemCol + ", " + idCol + ") values ("
            + String.join(",", Collections.nCopies(cols.size() + 3, "?")) + ")";
        DB.executeBatch(DBRoute.basedata, sql, insertParams);
    }

    private static String key(Map<String, Object> row, List<String> keyCols) {
        // Each value is turned into text with String.valueOf and joined with "_", so a null
        // becomes "null" and matches another null.
        return keyCols.stream().map(c -> String.valueOf(row.get(c))).collect(Collectors.joining("_"));
    }

    private static List<Map<String, Object>> queryRows(String sql, List<String> cols, Object... params) {
        // Each result row becomes a LinkedHashMap keyed by the given column names, in the given
        // order. The list is empty when no row matches.
        return DB.query(DBRoute.basedata, sql, params, (ResultSet rs) -> {
            List<Map<String, Object>> rows = new ArrayList<>(8);
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>(cols.size());
                for (String col : cols) {
                    row.put(col, rs.getObject(col));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    /**
     * 追加分级管理方案权限项: each entry id gets the new item on the new entity's own app, unless present.
     */
    private static void appendAdminSchemeDetail(Long[] entryIds, String newEnt, String newItem) {
        // With no entry ids, the app lookup is skipped. An entity with no design row yields "",
        // and the method also returns without inserting anything.
        String appId = entryIds.length == 0 ? null : getOriAppId(newEnt);
        if (StringUtils.isEmpty(appId)) {
            return;
        }
        List<Object[]> params = new ArrayList<>(entryIds.length);
        for (Long entryId : entryIds) {
            // Each entry id is checked on its own against the entry, app, entity and item.
            boolean exists = DB.query(DBRoute.basedata,
                "select fdetailid from t_perm_adminschemedetail where fentryid = ? and fbizappid = ? and fentitynum = ? and fpermitemid = ?",
                new Object[]{entryId, appId, newEnt, newItem}, (ResultSet rs) -> rs.next());
            if (!exists) {
                // fseq is fixed at 0, and a new detail id is generated for each missing entry.
                params.add(new Object[]{entryId, DB.genLongIds("t_perm_adminschemedetail", 1)[0], 0, appId, newEnt, newItem});
            }
        }
        if (!params.isEmpty()) {
            DB.executeBatch(DBRoute.basedata, "insert into t_perm_adminschemedetail"
                + " (fentryid, fdetailid, fseq, fbizappid, fentitynum, fpermitemid) values(?, ?, ?, ?, ?, ?)", params);
        }
    }

    /**
     * Returns the app id from the first matching design row, or "" when there is none. Callers
     * test for emptiness, so "" means the app is left unchanged in copyGrants and the scheme step
     * is skipped.
     */
    private static String getOriAppId(String entNum) {
        return DB.query(DBRoute.meta, "select fbizappid from t_meta_entitydesign where fnumber = ? and ftype = '0'",
            new Object[]{entNum}, (ResultSet rs) -> rs.next() ? rs.getString("fbizappid") : "");
    }
}
