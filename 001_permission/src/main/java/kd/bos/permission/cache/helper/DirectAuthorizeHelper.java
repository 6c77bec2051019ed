/*
 * Reads a user's directly assigned permissions from the permission tables and reshapes the rows
 * into sets, nested maps keyed by joined strings, counts, or 0/1 flags. Each public method builds
 * its own SQL and runs it through DB.query with a ResultSetHandler, or through DB.queryDataSet.
 * The methods share only the logger, a four-thread pool used for field permission, and the cache
 * read and written by cacheGetHasPermDimObj. getUserDimFieldPermResp fans three field-permission
 * queries out to the pool, waits on a latch for all three, and merges what they return. The other
 * methods run independently and need no particular call order.
 */
package kd.bos.permission.cache.helper;

import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.PermLevelHash;
import kd.bos.permission.model.perm.UserDimFieldPerm;
import kd.bos.permission.model.perm.req.GetPermLevelHashReq;
import kd.bos.permission.model.perm.req.UserDirectPermReq;
import kd.bos.permission.model.perm.req.UserPermCopyReq;
import kd.bos.permission.model.perm.req.field.GetUserDimFieldPermReq;
import kd.bos.permission.model.perm.resp.field.GetUserDimFieldPermResp;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

public class DirectAuthorizeHelper {
    private static Log log = LogFactory.getLog(DirectAuthorizeHelper.class);
    /**
     * Fixed pool of four threads shared by every call to getUserDimFieldPermResp. Each call
     * submits three tasks, so concurrent calls queue behind one another once all four threads are
     * busy.
     */
    private static ThreadPool fieldPermPool = ThreadPools.newFixedThreadPool("Perm_DirectAuthorizeHelper_FieldPermPool", 4);

    /**
     * Returns the distinct user ids that have any detail row for the given app. Unlike most
     * methods below, it does not filter on entity, permission item or dimension id. The fuserid >
     * 0 test drops zero and negative ids, and the result is an empty set when no row matches.
     */
    public static Set<Long> getDirectUserId(String appId) {
        StringBuilder sql = new StringBuilder();
        sql.append("select distinct fuserid from t_perm_userpermdetail where fuserid > 0 and fbizappid = ?");
        Set<Long> result = new HashSet(8);
        DataSet ds = DB.queryDataSet(DirectAuthorizeHelper.class.getName(), DBRoute.permission, sql.toString(), new Object[]{appId});
        Throwable e = null;

        try {
            Row data;
            Long userId;
            // The for-update clause adds userId only after the body has read it, so each row is
            // read and then added. A null iterator ends the loop at once instead of failing.
            for(Iterator rowIterator = ds.iterator(); null != rowIterator && rowIterator.hasNext(); result.add(userId)) {
                data = (Row)rowIterator.next();
                userId = data.getLong("fuserid");
            }
        } catch (Throwable e1) {
            e = e1;
            throw e1;
        } finally {
            if (ds != null) {
                if (e != null) {
                    try {
                        ds.close();
                    } catch (Throwable e1) {
                        e.addSuppressed(e1);
                    }
                } else {
                    ds.close();
                }
            }

        }

        return result;
    }

    /**
     * Returns users who have a disabled-function row whose user, app, entity and permission item
     * also appear in a directly granted detail row, so only items that are both granted and
     * disabled count.
     */
    public static Set<Long> getDirectDisFunUserId(String appId) {
        StringBuilder sql = new StringBuilder();
        sql.append("select a.fuserid from t_perm_disfunperm a");
        sql.append(" inner join t_perm_userpermdetail b on a.fuserid  = b.fuserid and a.fbizappid = b.fbizappid and a.fentitytypeid  = b.fentitytypeid and a.fpermitemid = b.fpermitemid");
        sql.append(" where a.fbizappid = ?");
        Set<Long> result = new HashSet(8);
        // The join can yield one row per matching detail row (for example, one per dimension), so
        // distinct() on the DataSet collapses repeats before ids are collected.
        DataSet ds = DB.queryDataSet(DirectAuthorizeHelper.class.getName(), DBRoute.permission, sql.toString(), new Object[]{appId}).distinct();
        Throwable e = null;

        try {
            Row data;
            Long userId;
            for(Iterator rowIterator = ds.iterator(); null != rowIterator && rowIterator.hasNext(); result.add(userId)) {
                data = (Row)rowIterator.next();
                userId = data.getLong("fuserid");
            }
        } catch (Throwable e1) {
            e = e1;
            throw e1;
        } finally {
            // Same close pattern as getDirectUserId: a close failure after an earlier error is
            // kept as suppressed on that error.
            if (ds != null) {
                if (e != null) {
                    try {
                        ds.close();
                    } catch (Throwable e1) {
                        e.addSuppressed(e1);
                    }
                } else {
                    ds.close();
                }
            }

        }

        return result;
    }

    /**
     * Builds app id -> entity number -> set of permission items for the user. The dimension is not
     * selected, so an item granted on several dimension objects appears once.
     */
    public static Map<String, Map<String, Set<String>>> getUserDirectAssignPermWithOutOrg(Long userId) {
        // The > ' ' comparisons drop NULLs and values that sort at or below a single space, and
        // fdimid > 0 keeps only rows with a dimension. The same filter recurs in several methods
        // below.
        StringBuilder sqlSB = (new StringBuilder()).append("select distinct fbizappid, fentitytypeid, fpermitemid ").append(" from t_perm_userpermdetail").append(" where fuserid = ? and fbizappid > ' ' and fentitytypeid > ' ' and fpermitemid > ' ' and fdimid > 0 ");
        Object[] params = new Object[]{userId};
        return (Map)DB.query(DBRoute.permission, sqlSB.toString(), params, new ResultSetHandler<Map<String, Map<String, Set<String>>>>() {
            public Map<String, Map<String, Set<String>>> handle(ResultSet rs) throws Exception {
                Map<String, Map<String, Set<String>>> map = new HashMap(32);

                while(rs.next()) {
                    String appId = rs.getString("fbizappid");
                    String entNum = rs.getString("fentitytypeid");
                    String permItemID = rs.getString("fpermitemid");
                    // Java repeats the emptiness check, so a row that passes SQL but still reads
                    // as empty is skipped.
                    if (StringUtils.isNotEmpty(appId) && StringUtils.isNotEmpty(entNum) && StringUtils.isNotEmpty(permItemID)) {
                        ((Set)((Map)map.computeIfAbsent(appId, (k) -> {
                            return new HashMap(64);
                        })).computeIfAbsent(entNum, (k) -> {
                            return new HashSet(10);
                        })).add(permItemID);
                    }
                }

                return map;
            }
        });
    }

    public static PermLevelHash getPermLevelHash(GetPermLevelHashReq req) {
        List<Object> paramList = new ArrayList(10);
        StringBuilder sb = new StringBuilder();
        // When only permission items are wanted, the dimension columns are not selected, and
        // reading them later would fail. Every branch below that reads them is guarded by
        // !justPermItem.
        final boolean justPermItem = req.isJustPermItem();
        sb.append("select distinct fbizappid, fentitytypeid, fpermitemid ");
        if (!justPermItem) {
            sb.append(", fdimtype, fdimid, fisincludesub fincludesub ");
        }

        sb.append(" from t_perm_userpermdetail");
        sb.append(" where fuserid = ? ");
        Long userId = req.getUserId();
        paramList.add(userId);
        String appId = req.getAppId();
        // An empty appId means no app filter, so the user's items across all apps are read.
        if (StringUtils.isNotEmpty(appId)) {
            sb.append(" and fbizappid = ? ");
            paramList.add(appId);
        }

        // Parameter order follows placeholder order: the user id first, then the optional app id.
        return (PermLevelHash)DB.query(DBRoute.permission, sb.toString(), paramList.toArray(new Object[paramList.size()]), new ResultSetHandler<PermLevelHash>() {
            public PermLevelHash handle(ResultSet rs) throws Exception {
                Map<String, Set<String>> funcDimMap = new HashMap(8);
                boolean hasIncludeSub = false;
                String key = null;
                String value = null;

                // The two nested do-while loops skip rows with an empty app or entity. The only
                // exit is the return once the result set is exhausted.
                while(true) {
                    String appId;
                    String entNum;
                    String permItemID;
                    do {
                        do {
                            if (!rs.next()) {
                                return new PermLevelHash(hasIncludeSub, funcDimMap);
                            }

                            appId = rs.getString("fbizappid");
                            entNum = rs.getString("fentitytypeid");
                            permItemID = rs.getString("fpermitemid");
                        } while(StringUtils.isEmpty(appId));
                    } while(StringUtils.isEmpty(entNum));

                    // Rows with an empty permission item fall through and the outer loop reads the
                    // next row.
                    if (!StringUtils.isEmpty(permItemID)) {
                        key = appId + "@@" + entNum + "@@" + permItemID;
                        // In item-only mode each key maps to an empty set, and the containsKey
                        // test keeps the first entry for repeated keys.
                        if (justPermItem && !funcDimMap.containsKey(key)) {
                            funcDimMap.put(key, new HashSet(1));
                        } else if (!justPermItem) {
                            String fdimtype = rs.getString("fdimtype");
                            // JDBC getLong yields 0 for SQL NULL, so the zero test below also
                            // drops rows that have no dimension id.
                            Long fdimid = rs.getLong("fdimid");
                            String fincludesub = rs.getString("fincludesub");
                            // Any row missing part of its dimension is dropped. In full mode a key
                            // therefore appears only once it has at least one complete dimension
                            // entry.
                            if (!StringUtils.isEmpty(fdimtype) && null != fdimid && !Objects.equals(0L, fdimid) && !StringUtils.isEmpty(fincludesub)) {
                                if (Objects.equals("1", fincludesub)) {
                                    hasIncludeSub = true;
                                }

                                value = (new StringBuilder(fdimtype)).append("@@").append(fdimid).append("@@").append(fincludesub).toString();
                                ((Set)funcDimMap.computeIfAbsent(key, (k) -> {
                                    return new HashSet(8);
                                })).add(value);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns app id -> set of entity numbers for which the user has at least one directly granted
     * item on a positive dimension id. Rows with an empty app or entity are skipped.
     */
    public static Map<String, Set<String>> getUserDirectAppEntSetMap(Long userId) {
        StringBuilder sqlSB = (new StringBuilder()).append("select distinct fbizappid, fentitytypeid ").append(" from t_perm_userpermdetail").append(" where fuserid = ? and fbizappid > ' ' and fentitytypeid > ' ' and fpermitemid > ' ' and fdimid > 0 ");
        Object[] params = new Object[]{userId};
        return (Map)DB.query(DBRoute.permission, sqlSB.toString(), params, new ResultSetHandler<Map<String, Set<String>>>() {
            public Map<String, Set<String>> handle(ResultSet rs) throws Exception {
                Map<String, Set<String>> map = new HashMap(128);

                while(rs.next()) {
                    String appId = rs.getString("fbizappid");
                    String entNum = rs.getString("fentitytypeid");
                    if (StringUtils.isNotEmpty(appId) && StringUtils.isNotEmpty(entNum)) {
                        ((Set)map.computeIfAbsent(appId, (k) -> {
                            return new HashSet(64);
                        })).add(entNum);
                    }
                }

                return map;
            }
        });
    }

    /**
     * Same shape as getUserDirectAssignPermWithOutOrg, but without DISTINCT and with List values,
     * so duplicates survive. An item granted on three orgs appears three times in its entity's
     * list.
     */
    public static Map<String, Map<String, List<String>>> getUserPermDetailByUser(Long userId) {
        StringBuilder sqlSB = (new StringBuilder()).append("select fbizappid, fentitytypeid, fpermitemid ").append(" from t_perm_userpermdetail").append(" where fuserid = ? and fbizappid > ' ' and fentitytypeid > ' ' and fpermitemid > ' ' and fdimid > 0 ");
        Object[] params = new Object[]{userId};
        return (Map)DB.query(DBRoute.permission, sqlSB.toString(), params, new ResultSetHandler<Map<String, Map<String, List<String>>>>() {
            public Map<String, Map<String, List<String>>> handle(ResultSet rs) throws Exception {
                Map<String, Map<String, List<String>>> map = new HashMap(32);

                while(rs.next()) {
                    String appId = rs.getString("fbizappid");
                    String entNum = rs.getString("fentitytypeid");
                    String permItemID = rs.getString("fpermitemid");
                    if (StringUtils.isNotEmpty(appId) && StringUtils.isNotEmpty(entNum) && StringUtils.isNotEmpty(permItemID)) {
                        ((List)((Map)map.computeIfAbsent(appId, (k) -> {
                            return new HashMap(16);
                        })).computeIfAbsent(entNum, (k) -> {
                            return new ArrayList(10);
                        })).add(permItemID);
                    }
                }

                return map;
            }
        });
    }

    /**
     * Returns 1 if the user holds the item directly on orgId within the resolved view, or through
     * a superior org granted with include-sub. Otherwise it returns 0. Example: a grant on org 10
     * with fisincludesub '1', checked for org 12 whose superiors are [10, 1]: the first query
     * counts 0, the second finds org 10 and returns 1.
     */
    public static int checkPermissionWithOrg(Long userId, Long orgId, String orgView, String appId, String entityNum, String permItemId) {
        String[] suitableViewId = OrgHelper.getSuitableViewId(orgView);
        StringBuilder sql = new StringBuilder();
        sql.append("select count(distinct upd.fid) record").append(" from t_perm_userpermdetail upd").append(" inner join t_org_structure os on os.forgid = upd.fdimid").append(" where upd.fuserid = ? and upd.fbizappid= ? and upd.fentitytypeid= ? and upd.fpermitemid = ? ").append(" and upd.fdimid = ? and upd.fdimtype='bos_org' and os.fviewid = ? ");
        // Element 1 of the suitable view id array is parsed with Long.valueOf, which throws
        // NumberFormatException when that text is not numeric.
        Object[] params = new Object[]{userId, appId, entityNum, permItemId, orgId, Long.valueOf(suitableViewId[1])};
        // The count query returns one row. The handler keeps the last value read and falls back to
        // 0 if no row comes back.
        Long permRecord = (Long)DB.query(DBRoute.permission, sql.toString(), params, new ResultSetHandler<Long>() {
            public Long handle(ResultSet rs) throws Exception {
                Long record = 0L;

                while(rs.next()) {
                    record = rs.getLong("record");
                }

                return record;
            }
        });
        if (permRecord > 0L) {
            return 1;
        } else {
            // Superior orgs come from the org service. With none, there is nothing that could pass
            // a grant down, so the answer is 0 without a second query.
            List<Long> superOrgIds = OrgUnitServiceHelper.getAllSuperiorOrgs(orgView, orgId);
            if (CollectionUtils.isEmpty(superOrgIds)) {
                return 0;
            } else {
                // The superior ids are numbers joined with commas into the IN list text, for
                // example [10, 1] becomes "10,1".
                List<String> superOrgIdList = (List)superOrgIds.stream().map(String::valueOf).collect(Collectors.toList());
                String superOrgIdStr = String.join(",", superOrgIdList);
                // Only superiors granted with fisincludesub '1' cover orgId. This query has no
                // fviewid condition, so the join only needs the superior to appear in
                // t_org_structure.
                StringBuilder supsqlSB = (new StringBuilder()).append("select count(distinct upd.fid) record").append(" from t_perm_userpermdetail upd").append(" inner join t_org_structure os on os.forgid = upd.fdimid").append(" where upd.fuserid = ? and upd.fbizappid= ? and upd.fentitytypeid= ? and upd.fpermitemid = ? ").append(" and upd.fdimid in (").append(superOrgIdStr).append(")").append(" and upd.fdimtype='bos_org' and upd.fisincludesub = '1' ");
                Object[] supParams = new Object[]{userId, appId, entityNum, permItemId};
                permRecord = (Long)DB.query(DBRoute.permission, supsqlSB.toString(), supParams, new ResultSetHandler<Long>() {
                    public Long handle(ResultSet rs) throws Exception {
                        Long record = 0L;

                        while(rs.next()) {
                            record = rs.getLong("record");
                        }

                        return record;
                    }
                });
                if (permRecord > 0L) {
                    return 1;
                } else {
                    return 0;
                }
            }
        }
    }

    /**
     * Returns 1 when at least one detail row grants the item on any positive dimension id of any
     * type, otherwise 0.
     */
    public static int checkPermissionWithOutOrg(Long userId, String appId, String entityNum, String permItemId) {
        StringBuilder sql = new StringBuilder();
        sql.append("select count(distinct fid) record from t_perm_userpermdetail");
        sql.append(" where fuserid = ? and fbizappid = ? and fentitytypeid = ? and fpermitemid = ? ");
        sql.append(" and fdimid > 0 ");
        Object[] params = new Object[]{userId, appId, entityNum, permItemId};
        Long permRecord = (Long)DB.query(DBRoute.permission, sql.toString(), params, new ResultSetHandler<Long>() {
            public Long handle(ResultSet rs) throws Exception {
                Long record = 0L;

                while(rs.next()) {
                    record = rs.getLong("record");
                }

                return record;
            }
        });
        if (permRecord > 0L) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Like checkPermissionWithOutOrg, but requires an exact dimension id and the dimension type
     * normalized through element 1 of getSuitableDimType.
     */
    public static int checkPermissionWithDim(Long userId, Long dimId, String dimType, String appId, String entityNum, String permItemId) {
        dimType = PermCommonUtil.getSuitableDimType(dimType)[1];
        StringBuilder sql = new StringBuilder();
        sql.append("select count(distinct fid) record from t_perm_userpermdetail");
        sql.append(" where fuserid = ? and fbizappid = ? and fentitytypeid = ? and fpermitemid = ? ");
        sql.append(" and fdimid = ? and fdimtype = ? ");
        Object[] params = new Object[]{userId, appId, entityNum, permItemId, dimId, dimType};
        Long permRecord = (Long)DB.query(DBRoute.permission, sql.toString(), params, new ResultSetHandler<Long>() {
            public Long handle(ResultSet rs) throws Exception {
                Long record = 0L;

                while(rs.next()) {
                    record = rs.getLong("record");
                }

                return record;
            }
        });
        if (permRecord > 0L) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Each entry of menuAppEntityPermList is an array whose index 0 is the menu id and whose
     * indexes 1 to 3 are app, entity and item. It returns the menu ids whose three values the user
     * holds directly.
     */
    public static Set<String> hasPermMenuList(Long userId, List<Object[]> menuAppEntityPermList) {
        if (menuAppEntityPermList != null && !menuAppEntityPermList.isEmpty()) {
            // All of the user's concatenated app+entity+item strings are loaded in one query. Each
            // menu entry then costs one set lookup, whatever the list length.
            StringBuilder sqlSB = (new StringBuilder()).append("select CONCAT(CONCAT(fbizappid,fentitytypeid),fpermitemid) as res").append(" from t_perm_userpermdetail").append(" where fuserid = ? and fbizappid > ' ' and fentitytypeid > ' ' and fpermitemid > ' ' and fdimid > 0 ");
            Set<String> result = (Set)DB.query(DBRoute.permission, sqlSB.toString(), new Object[]{userId}, new ResultSetHandler<Set<String>>() {
                public Set<String> handle(ResultSet rs) throws Exception {
                    Set<String> result = new HashSet(16);

                    while(rs.next()) {
                        result.add(rs.getString("res"));
                    }

                    return result;
                }
            });
            Set<String> menuSet = new HashSet(8);

            for(int i = 0; i < menuAppEntityPermList.size(); ++i) {
                Object[] objects = (Object[])menuAppEntityPermList.get(i);
                String app = String.valueOf(objects[1]);
                String ent = String.valueOf(objects[2]);
                String perm = String.valueOf(objects[3]);
                // The Java key joins the same three values in the same order with no separator, so
                // it matches the SQL CONCAT result. String.valueOf turns a null element into the
                // text "null".
                if (result.contains(app + ent + perm)) {
                    menuSet.add(String.valueOf(objects[0]));
                }
            }

            return menuSet;
        } else {
            // A null or empty menu list returns a new, mutable, empty set without querying.
            return new HashSet(16);
        }
    }

    /**
     * Returns user id as a string -> set of concatenated app+entity+item strings for the given
     * users. DISTINCT is applied on the DataSet, so repeated grants collapse to one string.
     */
    public static Map<String, Set<String>> getUserAppEntPermItemStrMap(Set<Long> userIdSet) {
        if (null != userIdSet && !userIdSet.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            sb.append("select fuserid, CONCAT(CONCAT(fbizappid,fentitytypeid),fpermitemid) as res");
            sb.append(" from t_perm_userpermdetail where 1=1 ");
            List<Object> paramList = new ArrayList(10);
            // The identity map only copies the ids into a fresh set before they are handed to
            // SqlUtil.
            Set<Long> longSet = (Set)userIdSet.stream().map((x) -> {
                return x;
            }).collect(Collectors.toSet());
            // wrapInParam receives paramList, which is then passed as the query parameters, and
            // its returned text goes inside the IN clause. If that text is empty, no user filter
            // is added and "1=1" matches every row.
            String inStr = SqlUtil.wrapInParam(longSet, paramList);
            if (StringUtils.isNotEmpty(inStr)) {
                sb.append(" and fuserid in (").append(inStr).append(") ");
            }

            Map<String, Set<String>> map = new HashMap(8);
            DataSet ds = DB.queryDataSet("DirectAuthorizeHelper.getUserAppEntPermItemStrMap", DBRoute.permission, sb.toString(), paramList.toArray(new Object[paramList.size()])).distinct();
            Throwable e = null;

            try {
                while(ds.hasNext()) {
                    Row row = ds.next();
                    ((Set)map.computeIfAbsent(row.getString("fuserid"), (k) -> {
                        return new HashSet(8);
                    })).add(row.getString("res"));
                }
            } catch (Throwable e1) {
                e = e1;
                throw e1;
            } finally {
                if (ds != null) {
                    if (e != null) {
                        try {
                            ds.close();
                        } catch (Throwable e1) {
                            e.addSuppressed(e1);
                        }
                    } else {
                        ds.close();
                    }
                }

            }

            return map;
        } else {
            // The empty result is the shared immutable EMPTY_MAP, so callers cannot add to it.
            return Collections.EMPTY_MAP;
        }
    }

    /**
     * Returns dimension id -> fisincludesub text for one user, item and normalized dimension type,
     * served from the user-direct-function cache when possible. The cache key joins the method
     * name, user and the five other parts with "_". The cached value is a JSON list of
     * "dimId_includeSub" strings, so rows (100,"1") and (200,"0") are stored as ["100_1","200_0"].
     */
    public static Map<Long, String> cacheGetHasPermDimObj(Long userId, String dimType, String appId, String entityNum, String permItemId) {
        dimType = PermCommonUtil.getSuitableDimType(dimType)[1];
        Map<Long, String> directHasPermOrgs = new HashMap(16);
        List<String> orgInfos = new ArrayList(10);
        String[] keyArr = new String[]{"cacheGetHasPermDimObj", userId + "", dimType, appId, entityNum, permItemId};
        String key = String.join("_", keyArr);
        String cacheValue = CacheMrg.getCache(CacheMrg.getType4UserDirectFunPermService(), key);
        // Any non-null cached text counts as a hit, including a cached empty list, so an empty
        // result is not queried again while it stays cached.
        if (cacheValue != null) {
            orgInfos = (List)SerializationUtils.fromJsonString(cacheValue, List.class);
            if (orgInfos != null) {
                for (String orgInfo : orgInfos) {
                    String[] arr = orgInfo.split("_");
                    // Each entry is split on "_". Index 0 is parsed back to a Long and index 1
                    // becomes the include-sub value.
                    directHasPermOrgs.put(Long.valueOf(arr[0]), arr[1]);
                }
            }

            return directHasPermOrgs;
        } else {
            StringBuilder sql = new StringBuilder();
            sql.append("select fdimid, fisincludesub from t_perm_userpermdetail");
            sql.append(" where fuserid = ? and fbizappid = ? and fentitytypeid = ? and fpermitemid = ? ");
            sql.append(" and fdimid > 0 and fdimtype = ? ");
            Object[] params = new Object[]{userId, appId, entityNum, permItemId, dimType};
            directHasPermOrgs = (Map)DB.query(DBRoute.permission, sql.toString(), params, new ResultSetHandler<Map<Long, String>>() {
                public Map<Long, String> handle(ResultSet rs) throws Exception {
                    Map<Long, String> hasPermOrg = new HashMap(16);

                    while(rs.next()) {
                        // HashMap put keeps the last fisincludesub read when one dimension id
                        // occurs in several rows.
                        hasPermOrg.put(rs.getLong("fdimid"), rs.getString("fisincludesub"));
                    }

                    return hasPermOrg;
                }
            });

            for (Map.Entry<Long, String> entry : directHasPermOrgs.entrySet()) {
                orgInfos.add((Long)entry.getKey() + "_" + (String)entry.getValue());
            }

            // The result is written to the cache even when empty, in the same "dimId_includeSub"
            // form that the hit branch parses.
            CacheMrg.putCache(CacheMrg.getType4UserDirectFunPermService(), key, SerializationUtils.toJsonString(orgInfos));
            return directHasPermOrgs;
        }
    }

    /**
     * Uncached variant of cacheGetHasPermDimObj. It maps each dimension id to a Boolean read with
     * Row.getBoolean instead of the raw text. When a dimension id repeats, the last row read wins.
     */
    public static Map<Long, Boolean> getUserPermDimIncludeMap(Long userId, String dimType, String appId, String entityNum, String permItemId) {
        dimType = PermCommonUtil.getSuitableDimType(dimType)[1];
        Map<Long, Boolean> userPermDimObjMaps = new HashMap(8);
        StringBuilder userPermSql = new StringBuilder();
        userPermSql.append("select fdimid, fisincludesub from t_perm_userpermdetail");
        userPermSql.append(" where fuserid = ? and fbizappid = ? and fentitytypeid = ? and fpermitemid = ?");
        userPermSql.append(" and fdimid > 0 and fdimtype = ?");
        Object[] userPermParam = new Object[]{userId, appId, entityNum, permItemId, dimType};
        DataSet ds = DB.queryDataSet(UserHasPermDimObjCache.class.getName(), DBRoute.permission, userPermSql.toString(), userPermParam);
        Throwable e = null;

        try {
            Row data;
            Long dimObjId;
            boolean includeSubDimObj;
            // The for-update clause stores the pair only after the body has read both columns, so
            // each row is put exactly once.
            for(Iterator rowIterator = ds.iterator(); rowIterator != null && rowIterator.hasNext(); userPermDimObjMaps.put(dimObjId, includeSubDimObj)) {
                data = (Row)rowIterator.next();
                dimObjId = data.getLong("fdimid");
                includeSubDimObj = data.getBoolean("fisincludesub");
            }
        } catch (Throwable e1) {
            e = e1;
            throw e1;
        } finally {
            if (ds != null) {
                if (e != null) {
                    try {
                        ds.close();
                    } catch (Throwable e1) {
                        e.addSuppressed(e1);
                    }
                } else {
                    ds.close();
                }
            }

        }

        return userPermDimObjMaps;
    }

    /**
     * Counts the user's qualifying detail rows without DISTINCT, so one item granted on three
     * dimension objects adds 3. If the query returns no row the count is 0.
     */
    public static int queryDirectAssignPermSize(Long userId) {
        String querySql = "select count(*) assigncount from t_perm_userpermdetail where fuserid = ? and fbizappid > ' ' and fentitytypeid > ' ' and fpermitemid > ' ' and fdimid > 0 ";
        Integer assignPermCount = (Integer)DB.query(DBRoute.permission, querySql, new Object[]{userId}, new ResultSetHandler<Integer>() {
            public Integer handle(ResultSet rs) throws Exception {
                return rs.next() ? rs.getInt(1) : 0;
            }
        });
        return assignPermCount;
    }

    /**
     * Delegates with "fuserid" as the filter column. A null or empty dimType counts rows of every
     * dimension type.
     */
    public static Long getCountByUserId(Long userId, String dimType) {
        return getCountById(userId, dimType, "fuserid");
    }

    /**
     * queryFieldKey is placed into the SQL text as a column name, so it must be a column of
     * t_perm_userpermdetail. id and the optional dimType are bound as parameters. This query runs
     * on DBRoute.base, not on the permission route used elsewhere.
     */
    private static Long getCountById(Object id, String dimType, String queryFieldKey) {
        StringBuilder sql = new StringBuilder();
        sql.append("select count(*) num from t_perm_userpermdetail where ").append(queryFieldKey).append(" = ? ");
        sql.append(" and fbizappid > ' ' and fentitytypeid > ' ' and fpermitemid > ' ' and fdimid > 0");
        List<Object> paramList = new ArrayList(2);
        paramList.add(id);
        if (StringUtils.isNotEmpty(dimType)) {
            sql.append(" and fdimtype = ? ");
            paramList.add(dimType);
        }

        Object[] params = paramList.toArray(new Object[paramList.size()]);
        return (Long)DB.query(DBRoute.base, sql.toString(), params, new ResultSetHandler<Long>() {
            public Long handle(ResultSet rs) throws Exception {
                return rs.next() ? rs.getLong("num") : 0L;
            }
        });
    }

    /**
     * param must hold "dimTypeInfo" as a String array of at least two entries, plus "userId" and
     * an optional "appId". The result holds two Long sets: "allDimObjs" gets every org found for
     * either dimension type, and "includeSubDimObjs" gets only those with fisincludesuborg "1".
     */
    public static Map<String, Object> getDimIncludeSubInfoMap(Map<String, Object> param) {
        Map<String, Object> resultMap = new HashMap(8);
        resultMap.put("allDimObjs", new HashSet(8));
        resultMap.put("includeSubDimObjs", new HashSet(8));
        // The handler fills these two sets through final references. Its own return value is null
        // and is ignored, so the sets inside resultMap carry the output.
        final Set<Long> allDimObjs = (Set)resultMap.get("allDimObjs");
        final Set<Long> includeSubDimObjs = (Set)resultMap.get("includeSubDimObjs");
        String[] dimTypeInfo = (String[])((String[])param.get("dimTypeInfo"));
        String appId = (String)param.get("appId");
        StringBuilder sb = new StringBuilder();
        sb.append("select distinct up.forgid, up.fisincludesuborg from t_perm_userperm up ");
        // The default parameter order matches the query without an app: user, then the two
        // dimension types.
        Object[] params = new Object[]{param.get("userId"), dimTypeInfo[0], dimTypeInfo[1]};
        if (StringUtils.isNotEmpty(appId)) {
            sb.append(" join t_perm_userpermdetail upd on up.fid=upd.fid ").append(" where upd.fbizappid = ? and ");
            // With an app filter, the app placeholder comes first in the WHERE clause, so the
            // array is rebuilt with appId ahead of the user and the two types.
            params = new Object[]{appId, param.get("userId"), dimTypeInfo[0], dimTypeInfo[1]};
        } else {
            sb.append(" where ");
        }

        sb.append(" up.fuserid = ? and (up.fdimtype = ? or up.fdimtype = ?)");
        DB.query(DBRoute.permission, sb.toString(), params, new ResultSetHandler<String>() {
            public String handle(ResultSet rs) throws SQLException {
                while(rs.next()) {
                    Long orgId = rs.getLong("forgid");
                    allDimObjs.add(orgId);
                    if ("1".equals(rs.getString("fisincludesuborg"))) {
                        includeSubDimObjs.add(orgId);
                    }
                }

                return null;
            }
        });
        return resultMap;
    }

    /**
     * Returns "dimId|includeSub" -> set of "app|entity|item" for the user and the normalized
     * dimension type. When dimIds is given, only those ids are read. LinkedHashSet keeps items in
     * the SQL ORDER BY order. Example: rows (100,"1",a,e,p1) and (100,"1",a,e,p2) give "100|1" ->
     * [a|e|p1, a|e|p2].
     */
    public static Map<String, Set<String>> getUserFunctionPerm(UserDirectPermReq req) {
        Long userId = req.getUserId();
        String dimType = req.getDimType();
        List<Long> dimIds = req.getDimIds();
        String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimType);
        dimType = suitableDimType[1];
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT fdimid, fisincludesub, fbizappid, fentitytypeid, fpermitemid FROM t_perm_userpermdetail ").append(" WHERE fuserid = ").append(userId).append(" AND fdimtype = ? ");
        // A null or empty dimIds list adds no id filter, so every dimension id of that type is
        // read.
        if (!CollectionUtils.isEmpty(dimIds)) {
            List<String> list = (List)dimIds.stream().map(String::valueOf).collect(Collectors.toList());
            String idString = String.join(",", list);
            sql.append(" AND fdimid IN (").append(idString).append(") ");
        }

        sql.append(" ORDER BY fdimid, fbizappid, fentitytypeid ");
        return (Map)DB.query(DBRoute.permission, sql.toString(), new Object[]{dimType}, (rs) -> {
            Map<String, Set<String>> funcPerms = new HashMap(100);

            while(rs.next()) {
                // getLong on column 1 gives 0 for a NULL dimension id, so such rows group under
                // "0|…".
                String key = rs.getLong(1) + "|" + rs.getString(2);
                String value = rs.getString(3) + "|" + rs.getString(4) + "|" + rs.getString(5);
                ((Set)funcPerms.computeIfAbsent(key, (k) -> {
                    return new LinkedHashSet(16);
                })).add(value);
            }

            return funcPerms;
        });
    }

    /**
     * Returns a map whose keys are "dimId|app|entity|item" and whose values are 1. fisincludesub
     * is selected but left out of the key, so rows that differ only in include-sub collapse into
     * one key.
     */
    public static Map<String, Integer> getUserFuncPermMap(UserDirectPermReq req) {
        Long userId = req.getUserId();
        String dimType = req.getDimType();
        String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimType);
        dimType = suitableDimType[1];
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT fdimid, fisincludesub, fbizappid, fentitytypeid, fpermitemid FROM t_perm_userpermdetail ").append(" WHERE fuserid = ").append(userId).append(" AND fdimtype = ? ");
        return (Map)DB.query(DBRoute.permission, sql.toString(), new Object[]{dimType}, (rs) -> {
            Map<String, Integer> map = new HashMap(16);
            StringBuilder sb = null;

            while(rs.next()) {
                sb = new StringBuilder();
                sb.append(rs.getLong(1)).append("|");
                sb.append(rs.getString(3)).append("|");
                sb.append(rs.getString(4)).append("|");
                sb.append(rs.getString(5));
                map.put(sb.toString(), 1);
            }

            return map;
        });
    }

    /**
     * Same query and key format as getUserFuncPermMap, returned as a set instead of a map to 1.
     */
    public static Set<String> getUserFuncPermSet(UserDirectPermReq req) {
        Long userId = req.getUserId();
        String dimType = req.getDimType();
        String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimType);
        dimType = suitableDimType[1];
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT fdimid, fisincludesub, fbizappid, fentitytypeid, fpermitemid FROM t_perm_userpermdetail ").append(" WHERE fuserid = ").append(userId).append(" AND fdimtype = ? ");
        return (Set)DB.query(DBRoute.permission, sql.toString(), new Object[]{dimType}, (rs) -> {
            Set<String> set = new HashSet(16);
            StringBuilder sb = null;

            while(rs.next()) {
                sb = new StringBuilder();
                sb.append(rs.getLong(1)).append("|");
                sb.append(rs.getString(3)).append("|");
                sb.append(rs.getString(4)).append("|");
                sb.append(rs.getString(5));
                set.add(sb.toString());
            }

            return set;
        });
    }

    /**
     * Same shape as getUserFunctionPerm, read from the disabled-function table, with forgid and
     * fisincludesuborg in place of fdimid and fisincludesub.
     */
    public static Map<String, Set<String>> getUserDisFunctionPerm(UserDirectPermReq req) {
        Long userId = req.getUserId();
        String dimType = req.getDimType();
        List<Long> dimIds = req.getDimIds();
        String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimType);
        dimType = suitableDimType[1];
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT forgid, fisincludesuborg, fbizappid, fentitytypeid, fpermitemid FROM t_perm_disfunperm ").append(" WHERE fuserid = ").append(userId).append(" AND fdimtype = ? ");
        if (!CollectionUtils.isEmpty(dimIds)) {
            List<String> list = (List)dimIds.stream().map(String::valueOf).collect(Collectors.toList());
            String idString = String.join(",", list);
            sql.append(" AND forgid IN (").append(idString).append(") ");
        }

        sql.append(" ORDER BY forgid, fbizappid, fentitytypeid ");
        return (Map)DB.query(DBRoute.permission, sql.toString(), new Object[]{dimType}, (rs) -> {
            Map<String, Set<String>> funcPerms = new HashMap(100);

            while(rs.next()) {
                String key = rs.getLong(1) + "|" + rs.getString(2);
                String value = rs.getString(3) + "|" + rs.getString(4) + "|" + rs.getString(5);
                ((Set)funcPerms.computeIfAbsent(key, (k) -> {
                    return new LinkedHashSet(16);
                })).add(value);
            }

            return funcPerms;
        });
    }

    /**
     * Returns "orgId|includeSub" -> "app|entity" -> set of "fieldName|controlMode" for the user's
     * field permissions. This method normalizes the dimension type with element 0 of
     * getSuitableDimType, while the function-permission methods use element 1.
     */
    public static Map<String, Map<String, Set<String>>> getUserFieldPerm(UserDirectPermReq req) {
        Long userId = req.getUserId();
        String dimType = req.getDimType();
        List<Long> dimIds = req.getDimIds();
        String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimType);
        dimType = suitableDimType[0];
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT a.forgid, a.fisincludesuborg, b.fbizappid, b.fentitytypeid, b.ffieldname, b.fcontrolmode FROM t_perm_userfieldperm a ").append(" INNER JOIN t_perm_fieldpermdetail b ON a.ffieldpermid = b.fid ").append(" WHERE a.fuserid = ").append(userId).append(" AND a.fdimtype = ? ");
        if (!CollectionUtils.isEmpty(dimIds)) {
            List<String> list = (List)dimIds.stream().map(String::valueOf).collect(Collectors.toList());
            String idString = String.join(",", list);
            sql.append(" AND a.forgid IN (").append(idString).append(") ");
        }

        sql.append(" ORDER BY a.forgid, b.fbizappid, b.fentitytypeid ");
        return (Map)DB.query(DBRoute.permission, sql.toString(), new Object[]{dimType}, (rs) -> {
            Map<String, Map<String, Set<String>>> funcPerms = new HashMap(100);

            while(rs.next()) {
                String orgInfo = rs.getLong(1) + "|" + rs.getString(2);
                String appEntity = rs.getString(3) + "|" + rs.getString(4);
                String fieldInfo = rs.getString(5) + "|" + rs.getString(6);
                ((Set)((Map)funcPerms.computeIfAbsent(orgInfo, (k) -> {
                    return new HashMap(16);
                })).computeIfAbsent(appEntity, (l) -> {
                    return new HashSet(16);
                })).add(fieldInfo);
            }

            return funcPerms;
        });
    }

    /**
     * Delegates the copy to PermissionServiceHelper with the request's flags. Any Exception
     * becomes a failed PermResult carrying its message. The msg builder is passed in, but its text
     * is not put into the result.
     */
    public static PermResult copyUserPerm(UserPermCopyReq req) {
        try {
            StringBuilder msg = new StringBuilder();
            PermissionServiceHelper.copyUserPermission(req.getSourceUserId(), req.getTargetUserIds(), req.copyUserPerm(), req.copyRole(), req.copyBizRole(), req.copyDisFuncPerm(), msg);
            return PermResult.ok();
        } catch (Exception e) {
            return PermResult.fail(e.getMessage());
        }
    }

    /**
     * Returns dimension type (fbizobjectid) -> dimension id as a string ->
     * "dimId,includeSub,0,userPermId,fieldPermId,dataPermId". LinkedHashMap keeps the ORDER BY
     * fseq, forgid order. Example: org 100, include "1", user perm 5, no field perm, data perm 7
     * gives "100,1,0,5, ,7".
     */
    public static Map<String, Map<String, String>> getUserDirectAssignPermDim(Long userId) {
        StringBuilder sql = (new StringBuilder()).append("SELECT a.fid, a.forgid, a.fisincludesuborg, b.fbizobjectid, b.fseq, c.ffieldpermid, d.fdatapermid FROM t_perm_userperm a ").append("LEFT JOIN t_perm_ctrltype b ON b.fnumber = a.fdimtype ").append("LEFT JOIN t_perm_userfieldperm c ON (c.fuserid = a.fuserid AND c.forgid = a.forgid AND b.fnumber = c.fdimtype) ").append("LEFT JOIN t_perm_userdataperm d ON (d.fuserid = a.fuserid AND d.forgid = a.forgid AND d.fdimtype = a.fdimtype) ").append("WHERE a.fuserid = ").append(userId).append(" ORDER BY b.fseq, a.forgid ");
        return (Map)DB.query(DBRoute.permission, sql.toString(), (rs) -> {
            Map<String, Map<String, String>> result = new LinkedHashMap(16);
            // One builder is reused for every row and cleared after each put. The continue below
            // comes before any append, so no partial text is carried into the next row.
            StringBuilder value = new StringBuilder();

            while(rs.next()) {
                String userPermId = rs.getString(1);
                // Missing ids are replaced by a single space, so each of the six comma-separated
                // positions stays present.
                if (StringUtils.isEmpty(userPermId)) {
                    userPermId = " ";
                }

                long dimId = rs.getLong(2);
                String includeSub = rs.getString(3);
                String dimType = rs.getString(4);
                // Rows with no matching control type have no key to group under and are skipped.
                if (StringUtils.isEmpty(dimType)) {
                    continue;
                }

                String fieldPermId = rs.getString(6);
                if (StringUtils.isEmpty(fieldPermId)) {
                    fieldPermId = " ";
                }

                String dataPermId = rs.getString(7);
                if (StringUtils.isEmpty(dataPermId)) {
                    dataPermId = " ";
                }

                value.append(dimId).append(",").append(includeSub).append(",0").append(",").append(userPermId).append(",").append(fieldPermId).append(",").append(dataPermId);
                ((Map)result.computeIfAbsent(dimType, (k) -> {
                    return new LinkedHashMap(16);
                })).put(String.valueOf(dimId), value.toString());
                value.setLength(0);
            }

            return result;
        });
    }

    /**
     * Runs the three field-permission queries on the shared pool and merges their sets. Only
     * returnType 1 produces entries; any other value yields an empty set. An exception before
     * merging yields a bare response with no set.
     */
    public static GetUserDimFieldPermResp getUserDimFieldPermResp(GetUserDimFieldPermReq req, Map<String, Map<String, Set<String>>> entItemClassFieldMap) {
        final String classMethodStr = "DirectAuthorizeHelper.getUserDimFieldPermResp";

        try {
            List<Future<GetUserDimFieldPermResp>> futureList = new ArrayList(3);
            final CountDownLatch countDownLatch = new CountDownLatch(3);
            futureList.add(fieldPermPool.submit(new Callable<GetUserDimFieldPermResp>() {
                public GetUserDimFieldPermResp call() throws Exception {
                    // The query runs while the argument is being evaluated, so the latch is
                    // counted down only after that query has returned.
                    return DirectAuthorizeHelper.getUserDimFieldPermRespCall(DirectAuthorizeHelper.getUserDimFPSetByFieldTypeFps("DirectAuthorizeHelper.getUserDimFPSetByFieldTypeFps", req, entItemClassFieldMap), classMethodStr + ".getUserDimFPSetByFieldTypeFps.call error.", countDownLatch);
                }
            }));
            futureList.add(fieldPermPool.submit(new Callable<GetUserDimFieldPermResp>() {
                public GetUserDimFieldPermResp call() throws Exception {
                    return DirectAuthorizeHelper.getUserDimFieldPermRespCall(DirectAuthorizeHelper.getUserDimFPSetByFieldFps("DirectAuthorizeHelper.getUserDimFPSetByFieldFps", req), classMethodStr + ".getUserDimFPSetByFieldFps.call error.", countDownLatch);
                }
            }));
            futureList.add(fieldPermPool.submit(new Callable<GetUserDimFieldPermResp>() {
                public GetUserDimFieldPermResp call() throws Exception {
                    return DirectAuthorizeHelper.getUserDimFieldPermRespCall(DirectAuthorizeHelper.getUserDimFPSetByMx("DirectAuthorizeHelper.getUserDimFPSetByMx", req), classMethodStr + ".getUserDimFPSetByMx.call error.", countDownLatch);
                }
            }));
            // Blocks until all three tasks have counted down. The get calls below then return at
            // once.
            countDownLatch.await();
            Integer returnType = req.getReturnType();
            GetUserDimFieldPermResp resp = new GetUserDimFieldPermResp();
            Set<UserDimFieldPerm> finalUdfpSet = new HashSet(8);

            for(int i = 0; i < futureList.size(); ++i) {
                try {
                    Future<GetUserDimFieldPermResp> future = (Future)futureList.get(i);
                    // A failure of one part is logged and skipped, so the other parts still
                    // contribute.
                    GetUserDimFieldPermResp part = (GetUserDimFieldPermResp)future.get();
                    if (null != part) {
                        Set<UserDimFieldPerm> partUdfpSet = part.getUdfpSet();
                        if (Objects.equals(1, returnType) && null != partUdfpSet && !partUdfpSet.isEmpty()) {
                            finalUdfpSet.addAll(partUdfpSet);
                        }
                    }
                } catch (Exception e) {
                    log.error("{}.futureList.for error", classMethodStr, e);
                }
            }

            resp.setUdfpSet(finalUdfpSet);
            return resp;
        } catch (Exception e) {
            log.error("{} error", classMethodStr, e);
            return new GetUserDimFieldPermResp();
        }
    }

    /**
     * Returns the already computed response unchanged. Its finally block counts the latch down
     * even if an exception passes through.
     */
    private static GetUserDimFieldPermResp getUserDimFieldPermRespCall(GetUserDimFieldPermResp req, String errorMsg, CountDownLatch countDownLatch) {
        try {
            return req;
        } catch (Exception e) {
            log.error(errorMsg, e);
            throw e;
        } finally {
            if (null != countDownLatch) {
                countDownLatch.countDown();
            }

        }
    }

    /**
     * Reads field permissions granted through t_perm_userfieldperm. Columns are aliased to the
     * names wrapUserDimFieldPermResult reads (fappid, fentnum, fdimtype, fdimid, fincludesub). A
     * null or empty filter set adds no condition, so with no filters every user's rows are read.
     */
    private static GetUserDimFieldPermResp getUserDimFPSetByMx(String algoKey, GetUserDimFieldPermReq req) {
        List<Object> paramList = new ArrayList(3);
        StringBuilder sb = new StringBuilder();
        sb.append("select distinct a.fuserid, c.fbizappid fappid, c.fentitytypeid fentnum, d.fbizobjectid fdimtype, a.forgid fdimid, a.fisincludesuborg fincludesub, c.ffieldname, c.fcontrolmode");
        sb.append(" from t_perm_userfieldperm a");
        sb.append(" inner join t_perm_fieldperm b on b.fid = a.ffieldpermid");
        sb.append(" inner join t_perm_fieldpermdetail c on c.fid = b.fid");
        sb.append(" inner join t_perm_ctrltype d on d.fnumber = a.fdimtype");
        sb.append(" where 1=1 ");
        Set<Long> userIdSet = req.getUserIdSet();
        // User and dimension ids are joined as numbers into the SQL text, while the string sets
        // below are bound as ? parameters.
        if (null != userIdSet && !userIdSet.isEmpty()) {
            List<String> userIdList = (List)userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String userIdStr = String.join(",", userIdList);
            if (StringUtils.isNotEmpty(userIdStr)) {
                sb.append(" and a.fuserid in (").append(userIdStr).append(")");
            }
        }

        Set<String> appIdSet = req.getAppIdSet();
        if (null != appIdSet && !appIdSet.isEmpty()) {
            // The joined string only serves to test for non-emptiness. The clause itself uses one
            // placeholder per element: an app set of two gives "in (?,?)" and adds both values.
            String appIdSetStr = String.join("','", appIdSet);
            if (StringUtils.isNotEmpty(appIdSetStr)) {
                sb.append(" and c.fbizappid in (").append(String.join(",", Collections.nCopies(appIdSet.size(), "?"))).append(")");
                paramList.addAll(appIdSet);
            }
        }

        // Parameters are added in the same order as their clauses (app, entity, dimension type),
        // which is what keeps each ? bound to the right value.
        Set<String> entityNumSet = req.getEntityNumSet();
        if (null != entityNumSet && !entityNumSet.isEmpty()) {
            String entityNumSetStr = String.join("','", entityNumSet);
            if (StringUtils.isNotEmpty(entityNumSetStr)) {
                sb.append(" and c.fentitytypeid in (").append(String.join(",", Collections.nCopies(entityNumSet.size(), "?"))).append(")");
                paramList.addAll(entityNumSet);
            }
        }

        Set<String> dimTypeSet = req.getDimTypeSet();
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            String dimTypeSetStr = String.join("','", dimTypeSet);
            if (StringUtils.isNotEmpty(dimTypeSetStr)) {
                sb.append(" and d.fbizobjectid in (").append(String.join(",", Collections.nCopies(dimTypeSet.size(), "?"))).append(")");
                paramList.addAll(dimTypeSet);
            }
        }

        Set<Long> dimIdSet = req.getDimIdSet();
        if (null != dimIdSet && !dimIdSet.isEmpty()) {
            List<String> dimIdList = (List)dimIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String dimIdListStr = String.join(",", dimIdList);
            if (StringUtils.isNotEmpty(dimIdListStr)) {
                sb.append(" and a.forgid in (").append(dimIdListStr).append(")");
            }
        }

        // A fixed DataSet key is passed here, not the algoKey argument.
        return wrapUserDimFieldPermResult(req, "DirectAuthorizeHelper.getUserDimFPSetByMx", sb, paramList);
    }

    /**
     * Reads field permissions granted through field schemes whose detail rows name concrete
     * fields. The two fixed parameters bind ffieldfrom to "2" and fenable to "1" and must stay the
     * first two entries of paramList, matching the order of the WHERE clause.
     */
    private static GetUserDimFieldPermResp getUserDimFPSetByFieldFps(String algoKey, GetUserDimFieldPermReq req) {
        List<Object> paramList = new ArrayList(4);
        StringBuilder sb = new StringBuilder();
        sb.append("select distinct a.fuserid, a.fappid, a.fentnum, a.fdimtype, a.fdimid, a.fincludesub, c.ffieldname, c.fcontrolmode");
        sb.append(" from t_perm_userfieldscheme a");
        sb.append(" inner join t_perm_fieldscheme b on b.fid = a.ffieldpermschemeid");
        sb.append(" inner join t_perm_fieldschemed c on c.fid = b.fid");
        sb.append(" where b.ffieldfrom = ? and b.fenable = ? ");
        paramList.add("2");
        paramList.add("1");
        Set<Long> userIdSet = req.getUserIdSet();
        if (null != userIdSet && !userIdSet.isEmpty()) {
            List<String> userIdList = (List)userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String userIdStr = String.join(",", userIdList);
            if (StringUtils.isNotEmpty(userIdStr)) {
                sb.append(" and a.fuserid in (").append(userIdStr).append(")");
            }
        }

        Set<String> appIdSet = req.getAppIdSet();
        if (null != appIdSet && !appIdSet.isEmpty()) {
            String appIdSetStr = String.join("','", appIdSet);
            if (StringUtils.isNotEmpty(appIdSetStr)) {
                sb.append(" and a.fappid in (").append(String.join(",", Collections.nCopies(appIdSet.size(), "?"))).append(")");
                paramList.addAll(appIdSet);
            }
        }

        Set<String> entityNumSet = req.getEntityNumSet();
        if (null != entityNumSet && !entityNumSet.isEmpty()) {
            String entityNumSetStr = String.join("','", entityNumSet);
            if (StringUtils.isNotEmpty(entityNumSetStr)) {
                sb.append(" and a.fentnum in (").append(String.join(",", Collections.nCopies(entityNumSet.size(), "?"))).append(")");
                paramList.addAll(entityNumSet);
            }
        }

        Set<String> dimTypeSet = req.getDimTypeSet();
        if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
            String dimTypeSetStr = String.join("','", dimTypeSet);
            if (StringUtils.isNotEmpty(dimTypeSetStr)) {
                sb.append(" and a.fdimtype in (").append(String.join(",", Collections.nCopies(dimTypeSet.size(), "?"))).append(")");
                paramList.addAll(dimTypeSet);
            }
        }

        Set<Long> dimIdSet = req.getDimIdSet();
        if (null != dimIdSet && !dimIdSet.isEmpty()) {
            List<String> dimIdList = (List)dimIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String dimIdListStr = String.join(",", dimIdList);
            if (StringUtils.isNotEmpty(dimIdListStr)) {
                sb.append(" and a.fdimid in (").append(dimIdListStr).append(")");
            }
        }

        return wrapUserDimFieldPermResult(req, algoKey, sb, paramList);
    }

    /**
     * Runs the built query with DISTINCT on the DataSet and, when returnType is 1, turns each row
     * into a UserDimFieldPerm. With any other returnType the rows are still read, but the
     * response's set is left unset.
     */
    private static GetUserDimFieldPermResp wrapUserDimFieldPermResult(GetUserDimFieldPermReq req, String algoKey, StringBuilder sb, List<Object> paramList) {
        GetUserDimFieldPermResp response = new GetUserDimFieldPermResp();

        try {
            Set<UserDimFieldPerm> udfpSet = null;
            UserDimFieldPerm one = null;
            Integer returnType = req.getReturnType();
            if (Objects.equals(1, returnType)) {
                udfpSet = new HashSet(8);
            }

            // The caller catches and logs exceptions here, so a failed query yields a response
            // with no set. The DataSet is closed once reading ends.
            try (DataSet ds = DB.queryDataSet(algoKey, DBRoute.permission, sb.toString(), paramList.toArray(new Object[paramList.size()])).distinct()) {

            while(ds.hasNext()) {
                Row row = ds.next();
                Long fuserid = row.getLong("fuserid");
                String fappid = row.getString("fappid");
                String fentnum = row.getString("fentnum");
                String fdimtype = row.getString("fdimtype");
                Long fdimid = row.getLong("fdimid");
                String fincludesub = row.getString("fincludesub");
                // includeSub is TRUE only for the exact text "1". Null, empty and any other value
                // give FALSE.
                Boolean includeSub = StringUtils.isNotEmpty(fincludesub) && Objects.equals("1", fincludesub) ? Boolean.TRUE : Boolean.FALSE;
                String ffieldname = row.getString("ffieldname");
                String fcontrolmode = row.getString("fcontrolmode");
                if (Objects.equals(1, returnType)) {
                    one = new UserDimFieldPerm();
                    one.setUserId(fuserid);
                    one.setAppId(fappid);
                    one.setEntityNumber(fentnum);
                    one.setDimType(fdimtype);
                    one.setDimId(fdimid);
                    one.setIncludeSub(includeSub);
                    one.setFieldName(ffieldname);
                    one.setControlMode(fcontrolmode);
                    udfpSet.add(one);
                }
            }
            }

            // Reached only when the query succeeded. On an exception the catch below logs it and
            // the response goes back without a set.
            if (Objects.equals(1, returnType)) {
                response.setUdfpSet(udfpSet);
            }
        } catch (Exception e) {
            log.error("DirectAuthorizeHelper.wrapUserDimFieldPermResult error", e);
        }

        return response;
    }

    /**
     * Reads field-scheme permissions that name a control field type instead of a field, then
     * expands each row into one entry per concrete field name. entItemClassFieldMap maps entity ->
     * field type -> field names and is extended in place, so the caller's map gains the entries
     * loaded here. Example: a row for entity E with type T, where E maps T to {f1,f2}, yields two
     * entries that differ only in field name.
     */
    private static GetUserDimFieldPermResp getUserDimFPSetByFieldTypeFps(final String algoKey, final GetUserDimFieldPermReq req, Map<String, Map<String, Set<String>>> entItemClassFieldMap) {
        GetUserDimFieldPermResp response = new GetUserDimFieldPermResp();

        try {
            List<Object> paramList = new ArrayList(4);
            StringBuilder sb = new StringBuilder();
            sb.append("select distinct a.fuserid, a.fappid, a.fentnum, a.fdimtype, a.fdimid, a.fincludesub, b.fcontrolfieldtype, b.fcontrolmode");
            sb.append(" from t_perm_userfieldscheme a");
            sb.append(" inner join t_perm_fieldscheme b on b.fid = a.ffieldpermschemeid");
            sb.append(" where b.ffieldfrom = ? and b.fenable = ? ");
            // Same two scheme filters as getUserDimFPSetByFieldFps, with ffieldfrom bound to "1"
            // instead of "2".
            paramList.add("1");
            paramList.add("1");
            Set<Long> userIdSet = req.getUserIdSet();
            if (null != userIdSet && !userIdSet.isEmpty()) {
                List<String> userIdList = (List)userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
                String userIdStr = String.join(",", userIdList);
                if (StringUtils.isNotEmpty(userIdStr)) {
                    sb.append(" and a.fuserid in (").append(userIdStr).append(")");
                }
            }

            Set<String> appIdSet = req.getAppIdSet();
            if (null != appIdSet && !appIdSet.isEmpty()) {
                String appIdSetStr = String.join("','", appIdSet);
                if (StringUtils.isNotEmpty(appIdSetStr)) {
                    sb.append(" and a.fappid in (").append(String.join(",", Collections.nCopies(appIdSet.size(), "?"))).append(")");
                    paramList.addAll(appIdSet);
                }
            }

            Set<String> entityNumSet = req.getEntityNumSet();
            if (null != entityNumSet && !entityNumSet.isEmpty()) {
                String entityNumSetStr = String.join("','", entityNumSet);
                if (StringUtils.isNotEmpty(entityNumSetStr)) {
                    sb.append(" and a.fentnum in (").append(String.join(",", Collections.nCopies(entityNumSet.size(), "?"))).append(")");
                    paramList.addAll(entityNumSet);
                }
            }

            Set<String> dimTypeSet = req.getDimTypeSet();
            if (null != dimTypeSet && !dimTypeSet.isEmpty()) {
                String dimTypeSetStr = String.join("','", dimTypeSet);
                if (StringUtils.isNotEmpty(dimTypeSetStr)) {
                    sb.append(" and a.fdimtype in (").append(String.join(",", Collections.nCopies(dimTypeSet.size(), "?"))).append(")");
                    paramList.addAll(dimTypeSet);
                }
            }

            Set<Long> dimIdSet = req.getDimIdSet();
            if (null != dimIdSet && !dimIdSet.isEmpty()) {
                List<String> dimIdList = (List)dimIdSet.stream().map(String::valueOf).collect(Collectors.toList());
                String dimIdListStr = String.join(",", dimIdList);
                if (StringUtils.isNotEmpty(dimIdListStr)) {
                    sb.append(" and a.fdimid in (").append(dimIdListStr).append(")");
                }
            }

            Set<UserDimFieldPerm> udfpSet = null;
            UserDimFieldPerm one = null;
            Integer returnType = req.getReturnType();
            if (Objects.equals(1, returnType)) {
                udfpSet = new HashSet(8);
            }

            // A null map is replaced by a local one, so the lookups below can still store results.
            // Those results are then not visible to the caller.
            if (null == entItemClassFieldMap) {
                entItemClassFieldMap = new HashMap(8);
            }

            Set<String> queriedEntNumSet = entItemClassFieldMap.keySet();
            // With no entity set every entity counts; nothing is looked up ahead, and each entity
            // of the rows is looked up once when it is first met below.
            Sets.SetView<String> diff = null == entityNumSet ? null : Sets.difference(entityNumSet, queriedEntNumSet);
            // Entities requested but not yet in the map are loaded in one FormHelper call before
            // the rows are read.
            if (null != diff && !diff.isEmpty()) {
                Map<String, Map<String, Set<String>>> aapendEntItemClassFieldMap = FormHelper.getEntityItemClassFieldMap(diff);
                entItemClassFieldMap.putAll(aapendEntItemClassFieldMap);
            }

            try (DataSet ds = DB.queryDataSet(algoKey, DBRoute.permission, sb.toString(), paramList.toArray(new Object[paramList.size()])).distinct()) {

            while(ds.hasNext()) {
                Row row = ds.next();
                String fappid = row.getString("fappid");
                String fentnum = row.getString("fentnum");
                String fcontrolfieldtype = row.getString("fcontrolfieldtype");
                if (!StringUtils.isEmpty(fcontrolfieldtype) && !StringUtils.isEmpty(fentnum) && !StringUtils.isEmpty(fappid)) {
                    // When the lookup returns null, computeIfAbsent records no mapping, so an
                    // entity with no form information is looked up again on every row that names
                    // it.
                    Map<String, Set<String>> entityItemClassFieldMap = (Map)entItemClassFieldMap.computeIfAbsent(fentnum, k -> FormHelper.getEntityItemClassFieldMap(Collections.singleton(k)).get(k));
                    // Rows whose field type is not defined for the entity produce nothing.
                    if (null != entityItemClassFieldMap && !entityItemClassFieldMap.isEmpty() && entityItemClassFieldMap.containsKey(fcontrolfieldtype)) {
                        Set<String> fieldNameSet = (Set)entityItemClassFieldMap.get(fcontrolfieldtype);
                        if (CollectionUtils.isEmpty(fieldNameSet)) {
                            continue;
                        }

                        Long fuserid = row.getLong("fuserid");
                        String fdimtype = row.getString("fdimtype");
                        Long fdimid = row.getLong("fdimid");
                        String fincludesub = row.getString("fincludesub");
                        Boolean includeSub = StringUtils.isNotEmpty(fincludesub) && Objects.equals("1", fincludesub) ? Boolean.TRUE : Boolean.FALSE;
                        String fcontrolmode = row.getString("fcontrolmode");

                        // Every field name of the matched type gets its own entry, and all of them
                        // share the row's user, dimension, include-sub and control mode.
                        for (String fieldName : fieldNameSet) {
                            if (Objects.equals(1, returnType)) {
                                one = new UserDimFieldPerm();
                                one.setUserId(fuserid);
                                one.setAppId(fappid);
                                one.setEntityNumber(fentnum);
                                one.setDimType(fdimtype);
                                one.setDimId(fdimid);
                                one.setIncludeSub(includeSub);
                                one.setFieldName(fieldName);
                                one.setControlMode(fcontrolmode);
                                udfpSet.add(one);
                            }
                        }
                    }
                }
            }

            }

            // As in wrapUserDimFieldPermResult, the set is attached only for returnType 1, and any
            // exception above leaves the response without it.
            if (Objects.equals(1, returnType)) {
                response.setUdfpSet(udfpSet);
            }
        } catch (Exception e) {
            log.error("DirectAuthorizeHelper.getUserDimFPSetByFieldTypeFps error", e);
        }

        return response;
    }
}
