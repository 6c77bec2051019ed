/*
 * Runs two independent read-only queries on the metadata database. One loads runtime menus grouped
 * by business app id; the other maps menu form ids to entity numbers. Each query optionally adds
 * an IN clause built by SqlUtil.wrapInParam into paramList, and that list is then passed as the
 * bind parameters. A null or empty input set adds no IN clause, so all rows are read.
 */
package kd.bos.permission.cache.helper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppMenuInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.util.StringUtils;

public class MenuHelper {
    private static Log log = LogFactory.getLog(MenuHelper.class);

    /**
     * Menus are grouped under the app table's internal fid (aliased appId), not under the menu's
     * fappid, which is matched against the app number.
     */
    public static Map<String, List<AppMenuInfo>> getAppIdMenuRuntimeListMap(Set<String> appIdSet) {
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fid, a.fseq, a.fappid, a.fformid, a.fparamtype, a.fparams, a.fopentype, a.fparentid, a.fnavivector, a.fshortcuticon, a.fpermission, b.fid appId ");
        sb.append(" from t_meta_menuruntime a ");
        // The inner join drops menus whose fappid matches no business app number.
        sb.append(" inner join t_meta_bizapp b on a.fappid = b.fnumber ");
        sb.append(" where 1=1 ");
        List<Object> paramList = new ArrayList<>(10);
        if (null != appIdSet && !appIdSet.isEmpty()) {
            String inStr = SqlUtil.wrapInParam(appIdSet.stream().map(x -> x).collect(Collectors.toSet()), paramList);
            // If wrapInParam returns empty text, the IN clause is skipped and every app's menus
            // are returned.
            if (StringUtils.isNotEmpty(inStr)) {
                sb.append(" and b.fid in (").append(inStr).append(")");
            }
        }
        return DB.query(DBRoute.meta, sb.toString(), paramList.toArray(new Object[paramList.size()]), new ResultSetHandler<Map<String, List<AppMenuInfo>>>() {
            @Override
            public Map<String, List<AppMenuInfo>> handle(ResultSet rs) throws Exception {
                Map<String, List<AppMenuInfo>> map = new HashMap<>(8);
                AppMenuInfo one = null;
                while (rs.next()) {
                    one = new AppMenuInfo();
                    String appId = rs.getString("appId");
                    one.setId(rs.getString("fid"));
                    one.setSeq(rs.getShort("fseq"));
                    one.setAppId(rs.getString("fappid"));
                    one.setFormId(rs.getString("fformid"));
                    one.setParamType(rs.getString("fparamtype"));
                    one.setParams(rs.getString("fparams"));
                    one.setOpenType(rs.getString("fopentype"));
                    one.setParentId(rs.getString("fparentid"));
                    one.setNaviVector(rs.getString("fnavivector"));
                    one.setShortcutIcon(rs.getString("fshortcuticon"));
                    one.setPermission(rs.getString("fpermission"));
                    // Each app id gets its own list, created on first use. Rows are appended in
                    // the order the database returns them.
                    map.computeIfAbsent(appId, k -> new ArrayList<>()).add(one);
                }
                return map;
            }
        });
    }

    /**
     * Follows the chain menu form id to form design to entity design, and returns a map of form id
     * to entity number.
     */
    public static Map<String, String> getMenuFormNum2EntNumMap(Set<String> menuFormNumSet) {
        StringBuilder sb = new StringBuilder();
        sb.append("select c.fformid, a.fnumber ");
        sb.append(" from t_meta_entitydesign a ");
        sb.append(" inner join t_meta_formdesign b on b.fentityid = a.fid ");
        sb.append(" inner join t_meta_menuruntime c on c.fformid= b.fnumber ");
        // Menus whose form id is a single space are excluded.
        sb.append(" where c.fformid != ' ' ");
        List<Object> paramList = new ArrayList<>(10);
        if (null != menuFormNumSet && !menuFormNumSet.isEmpty()) {
            String inStr = SqlUtil.wrapInParam(menuFormNumSet.stream().map(x -> x).collect(Collectors.toSet()), paramList);
            if (StringUtils.isNotEmpty(inStr)) {
                sb.append(" and c.fformid in (").append(inStr).append(") ");
            }
        }

        return DB.query(DBRoute.meta, sb.toString(), paramList.toArray(paramList.toArray(new Object[paramList.size()])), new ResultSetHandler<Map<String, String>>() {
            @Override
            public Map<String, String> handle(ResultSet rs) throws Exception {
                Map<String, String> map = new HashMap<>(8);
                while (rs.next()) {
                    // If one form id appears on several menus, put is called again for each row,
                    // and the value from the last row read wins.
                    map.put(rs.getString("fformid"), rs.getString("fnumber"));
                }
                return map;
            }
        });
    }

}
