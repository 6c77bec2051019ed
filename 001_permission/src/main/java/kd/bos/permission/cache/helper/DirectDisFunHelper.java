/*
 * Reads directly granted disabled-function records from the t_perm_disfunperm table and reshapes
 * them for callers as row objects, grouped maps, counts, per-function dimension hashes and
 * per-dimension-type lookup maps. Each public method builds its own SQL, runs it through DB on a
 * route, and converts the rows inside a handler or a DataSet loop. The methods share no state
 * apart from the static logger. An empty filter argument widens a query rather than narrowing it,
 * so callers must pass a list or string to restrict results.
 */
package kd.bos.permission.cache.helper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.model.UserDisFuncPerm;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.PermLevelHash;
import kd.bos.permission.model.perm.req.GetPermLevelHashReq;
import kd.bos.util.StringUtils;

/**
 * 功能描述： 直接授予禁用功能的辅助类
 *
 **/
public class DirectDisFunHelper {
    private static Log log = LogFactory.getLog(DirectDisFunHelper.class);

    /**
     * Groups one user's records by org id and include-sub flag, so an org 100 row with flag "1"
     * lands under "100_1". Includes rows of both flag values, because the include-sub filter
     * passed on is null.
     */
    public static Map<String, List<UserDisFuncPerm>> getDimDisFunMap(Long userId, List<Long> dimIdList, String dimType) {
        List<UserDisFuncPerm> list = getDimDisFunList(Collections.singletonList(userId), dimIdList, dimType, null);
        if (CollectionUtils.isEmpty(list)) {
            return new HashMap<String, List<UserDisFuncPerm>>(1);
        }
        // Rows sharing an org id but differing in flag fall into separate groups. An empty result
        // returns a new empty map rather than null.
        return list.stream().collect(Collectors.groupingBy(x -> x.getForgid() + "_" + x.getFincludesub()));
    }

    /**
     * 获取维度直接授予禁用功能集合
     * @param dimIdList
     * @return
     */
    public static List<UserDisFuncPerm> getDimDisFunList(List<Long> userIdList, List<Long> dimIdList, String dimType, List<String> includeSubList) {
        // Builds the query in pieces. User and org ids are joined into the SQL text, while dimType
        // and the include-sub flags are bound as parameters in that order.
        StringBuilder sql = new StringBuilder("select a.fuserid, a.forgid, a.fdimtype, a.fpermitemid, a.fentitytypeid, a.fbizappid, a.fisincludesuborg, a.fid ");
        sql.append(" from t_perm_disfunperm a");
        sql.append(" where 1=1 ");
        // With no user ids, every row with a positive user id matches, so a null list means all
        // users, not none.
        if (CollectionUtils.isEmpty(userIdList)) {
            sql.append(" and a.fuserid > 0");
        } else {
            List<String> collect = userIdList.stream().map(String::valueOf).collect(Collectors.toList());
            String userIdStr = String.join(",", collect);
            sql.append(" and a.fuserid in ( ").append(userIdStr).append(" )");
        }
        // Likewise, an empty org id list matches every positive org id.
        if (CollectionUtils.isEmpty(dimIdList)) {
            sql.append(" and a.forgid > 0");
        } else {
            List<String> dimIds = dimIdList.stream().map(String::valueOf).collect(Collectors.toList());
            String dimIdStr = String.join(",", dimIds);
            sql.append(" and a.forgid in ( ").append(dimIdStr).append(" )");
        }
        List<Object> paramList = new ArrayList<>(8);
        if (StringUtils.isNotEmpty(dimType)) {
            sql.append(" and a.fdimtype = ?");
            paramList.add(dimType);
        }
        //是否包含下级的查询条件
        if (CollectionUtils.isEmpty(includeSubList)) {
            // With no flags given, only rows flagged '0' or '1' are returned.
            sql.append(" and a.fisincludesuborg in('0','1')");
        } else {
            // Adds one placeholder per flag, so ["1"] yields "in (?)" and ["0","1"] yields "in
            // (?,?)".
            String includeSubStr = includeSubList.stream().map(s -> "?").collect(Collectors.joining(","));
            sql.append(" and a.fisincludesuborg in (").append(includeSubStr).append(")");
            paramList.addAll(includeSubList);
        }
        // The parameters are copied into a String array, which holds because only dimType and the
        // flag strings are ever added.
        String[] params = paramList.toArray(new String[paramList.size()]);
        DataSet ds = null;
        try {
            // Reads from the basedata route, while the other queries here use the permission or
            // base routes.
            ds = DB.queryDataSet(DirectDisFunHelper.class.getName(), DBRoute.basedata, sql.toString(), params);
            List<UserDisFuncPerm> list = new ArrayList<>(32);
            UserDisFuncPerm one = null;
            while (ds.hasNext()) {
                Row rs = ds.next();
                one = new UserDisFuncPerm();
                one.setFuserid(rs.getLong("fuserid"));
                one.setForgid(rs.getLong("forgid"));
                one.setFdimtype(rs.getString("fdimtype"));
                one.setFpermitemid(rs.getString("fpermitemid"));
                one.setFentityid(rs.getString("fentitytypeid"));
                one.setFappid(rs.getString("fbizappid"));
                one.setFincludesub(rs.getString("fisincludesuborg"));
                one.setFid(rs.getString("fid"));
                list.add(one);
            }
            return list;
        } finally {
            // Releases the DataSet on every path, including when row mapping throws.
            PermCommonUtil.closeDataSet(ds);
        }
    }

    /**
     * 人员直接授予的禁用功能的条数
     *
     * @return
     */
    public static Long getCountByUserId(Long userId, String dimType) {
        // Counts every disabled-function row granted to the user, across all dimension types when
        // dimType is empty.
        return getCountById(userId, dimType, "fuserid");
    }


    /**
     * 根据维度所属类型查询 人/维度直接授予的禁用功能的条数
     *
     * @param id
     * @param dimType
     * @param queryFieldKey
     */
    private static Long getCountById(Object id, String dimType, String queryFieldKey) {
        // The column name is concatenated into the SQL text, so only known column keys such as
        // "fuserid" belong here. The id is bound as a parameter.
        StringBuilder sql = new StringBuilder("select count(*) num from t_perm_disfunperm where ")
                .append(queryFieldKey)
                .append(" = ? ");
        List<Object> paramList = new ArrayList<>(2);
        paramList.add(id);
        if (StringUtils.isNotEmpty(dimType)) {
            sql.append(" and fdimtype = ? ");
            paramList.add(dimType);
        }
        Object[] params = paramList.toArray(new Object[paramList.size()]);
        return DB.query(DBRoute.base, sql.toString(), params, new ResultSetHandler<Long>() {
            @Override
            public Long handle(ResultSet rs) throws Exception {
                // A count query yields one row. The fallback 0 covers a handler that sees no row.
                if (rs.next()) {
                    return rs.getLong("num");
                }
                return 0L;
            }
        });
    }

    /**
     * 上报的用户记录查询基础参数
     * @param req
     * @return
     */
    public static PermLevelHash getPermLevelHash(GetPermLevelHashReq req) {
        // Parameters are the user id, then the app id when one is given, matching placeholder
        // order.
        List<Object> paramList = new ArrayList<>(10);
        final boolean justPermItem = req.isJustPermItem();
        StringBuilder sb = new StringBuilder();
        sb.append("select distinct fbizappid, fentitytypeid, fpermitemid ");
        // In item-only mode the dimension columns are not selected, so DISTINCT collapses rows
        // down to unique app, entity and item triples.
        if (!justPermItem) {
            sb.append(", fdimtype, forgid fdimid, fisincludesuborg fincludesub ");
        }
        sb.append(" from t_perm_disfunperm");
        sb.append(" where fuserid = ? ");
        Long userId = req.getUserId();
        paramList.add(userId);
        //根据appId过滤
        String appId = req.getAppId();
        if (StringUtils.isNotEmpty(appId)) {
            sb.append(" and fbizappid = ? ");
            paramList.add(appId);
        }
        return DB.query(DBRoute.permission, sb.toString(), paramList.toArray(new Object[paramList.size()]), new ResultSetHandler<PermLevelHash>() {
            @Override
            public PermLevelHash handle(ResultSet rs) throws Exception {
                Map<String, Set<String>> funcDimMap = new HashMap<>(8);
                boolean hasIncludeSub = false;
                // 缓存hash记录
                String key = null;
                String value = null;
                while (rs.next()) {
                    String appId = rs.getString("fbizappid");
                    String entNum = rs.getString("fentitytypeid");
                    String permItemID = rs.getString("fpermitemid");
                    // Rows missing any part of the function key are skipped, so they never appear
                    // in the hash.
                    if (StringUtils.isEmpty(appId) || StringUtils.isEmpty(entNum) || StringUtils.isEmpty(permItemID)) {
                        continue;
                    }
                    // Keys take the form app@@entity@@item, for example "a@@b@@c".
                    key = appId + "@@" + entNum + "@@" + permItemID;
                    // 只查询功能项时，仅记录功能项，不处理维度信息
                    if (justPermItem && !funcDimMap.containsKey(key)) {
                        funcDimMap.put(key, new HashSet<>(1));
                        continue;
                    } else if (justPermItem) {
                        continue;
                    }
                    String fdimtype = rs.getString("fdimtype");
                    Long fdimid = rs.getLong("fdimid");
                    String fincludesub = rs.getString("fincludesub");
                    // getLong returns 0 for SQL NULL, so the zero check also drops rows with no
                    // org id.
                    if (StringUtils.isEmpty(fdimtype) || null == fdimid || Objects.equals(0L, fdimid) || StringUtils.isEmpty(fincludesub)) {
                        continue;
                    }
                    // 存在包含下级的记录
                    if (Objects.equals("1", fincludesub)) {
                        // A single include-sub row is enough to set the flag for the whole result.
                        hasIncludeSub = true;
                    }
                    // The value takes the form type@@id@@flag, for example dimension type "x", id
                    // 100 and flag "1" give "x@@100@@1". A set per key drops repeats.
                    value = new StringBuilder(fdimtype).append("@@").append(fdimid).append("@@").append(fincludesub).toString();
                    funcDimMap.computeIfAbsent(key, k -> new HashSet<>(8)).add(value);
                }
                return new PermLevelHash(hasIncludeSub, funcDimMap);
            }
        });
    }

    /**
     * 获取用户直接分配org禁用功能授权维度
     *
     * @param userId
     * @return
     */
    public static Map<String, Map<String, String>> getUserDirectAssignDisPermDim(Long userId) {
        // Returns a map from dimension type to a map of dimension id to a value string. The join
        // to t_perm_ctrltype supplies only the ordering sequence.
        StringBuilder sql = new StringBuilder()
                .append("SELECT DISTINCT a.forgid, a.fdimtype, b.fseq, a.fisincludesuborg FROM t_perm_disfunperm a ")
                .append("LEFT JOIN t_perm_ctrltype b ON a.fdimtype = b.fbizobjectid ")
                .append("WHERE a.fuserid = ").append(userId)
                .append(" ORDER BY b.fseq, a.forgid ");
        // The LinkedHashMaps keep the ORDER BY order, so types come out by fseq and ids by org id
        // within each type.
        return DB.query(DBRoute.permission, sql.toString(), rs -> {
            Map<String, Map<String, String>> result = new LinkedHashMap<>(16);
            StringBuilder value = new StringBuilder();
            while (rs.next()) {
                long dimId = rs.getLong(1);
                String dimType = rs.getString(2);
                String includeSub = rs.getString(4);
                // An org 100 row with flag "1" becomes "100,1,0". The trailing 0 is a fixed third
                // field.
                value.append(dimId).append(",")
                        .append(includeSub).append(",0");
                result.computeIfAbsent(dimType, k -> new LinkedHashMap<>(16))
                        .put(String.valueOf(dimId), value.toString());
                // The builder is reused across rows. Clearing it here keeps one row's text from
                // leaking into the next value.
                value.setLength(0);
            }
            return result;
        });
    }

    /**
     * Same value format as getUserDirectAssignDisPermDim, "id,flag,0". Here, though, org ids are
     * bound as parameters and the results can be restricted by dimension type.
     */
    public static Map<String, Map<String, String>> getUserDimDisFuncPerm(Long userId, List<Long> dimIds, String dimType) {
        StringBuilder sql = new StringBuilder()
                .append("SELECT DISTINCT a.forgid, a.fdimtype, b.fseq, a.fisincludesuborg FROM t_perm_disfunperm a ")
                .append("LEFT JOIN t_perm_ctrltype b ON a.fdimtype = b.fbizobjectid ")
                .append("WHERE a.fuserid = ").append(userId);
        List<Object> paramList = new ArrayList<>(2);
        if (!CollectionUtils.isEmpty(dimIds)) {
            // One placeholder per org id. Two ids, for example, give "IN (?,?)", and the ids come
            // before dimType in the parameter list.
            sql.append(" AND a.forgid IN (").append(String.join(",", Collections.nCopies(dimIds.size(), "?"))).append(")");
            paramList.addAll(dimIds);
        }
        if (StringUtils.isNotEmpty(dimType)) {
            sql.append(" AND a.fdimtype = ?");
            paramList.add(dimType);
        }
        sql.append(" ORDER BY b.fseq, a.forgid ");
        // Rows are filtered by dimIds and the dimType column when given, and filed under the
        // dimType argument.
        return DB.query(DBRoute.permission, sql.toString(), paramList.toArray(new Object[paramList.size()]), rs -> {
            Map<String, Map<String, String>> result = new LinkedHashMap<>(16);
            StringBuilder value = new StringBuilder();
            while (rs.next()) {
                long dimId = rs.getLong(1);
                String includeSub = rs.getString(4);
                value.append(dimId).append(",")
                        .append(includeSub).append(",0");
                // When dimType is empty, rows of every type are merged into one inner map. Two
                // types sharing an org id then overwrite each other's entry.
                result.computeIfAbsent(dimType, k -> new LinkedHashMap<>(16))
                        .put(String.valueOf(dimId), value.toString());
                // The reused builder is reset so the next row starts from empty text.
                value.setLength(0);
            }
            return result;
        });
    }
}
