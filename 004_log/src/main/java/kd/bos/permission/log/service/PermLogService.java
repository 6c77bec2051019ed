/*
 * Reads business types from permlog_busitype, and inserts, reads and deletes rows of t_perm_log on
 * the log route. addLogs inserts all rows in one batch, filling in operator, org and time from the
 * request context. It then runs, per row, the diff handler class registered for the row's business
 * type. A handler failure is logged and its message is written to fhasgendiff through
 * GenDiffService; the insert is not undone and the exception is not passed on.
 */
package kd.bos.permission.log.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.log.factory.PermLogServiceFactory;
import kd.bos.permission.log.handler.PermLogDiffHandler;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 权限日志服务：业务类型（permlog_busitype / t_permlog_busitype）、日志主表 t_perm_log 的写入、查询与删除。
 * 写入后按业务类型登记的差异处理器生成差异明细。
 */
public class PermLogService {

    private static final Log log = LogFactory.getLog(PermLogService.class);

    /** 日志数据的键，对应 t_perm_log 的列 f + 键 */
    private static final String[] LOG_KEYS = {"number", "busi_from", "busi_type", "cloud_id", "app_id",
            "form_identity", "op", "opbtn", "interface_method", "op_item_id", "op_item_number", "op_item_name", "op_desc",
            "diff_content", "pre_data", "after_data", "oper_id", "oper_org_id", "oper_time", "client_type", "client_ip",
            "client_name"};

    private PermLogService() {
    }

    /**
     * 业务类型未登记时返回null
     */
    public static PermLogBusiType getPermLogBusiType(String busiType) {
        // Empty type returns null without querying.
        if (StringUtils.isEmpty(busiType)) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>(1);
        filters.add(new QFilter("busitype", "=", busiType));
        // The map is keyed by busitype, so this yields the single matching type, or null when none
        // is registered.
        return loadBusiTypeMapFromDB(filters).get(busiType);
    }

    /**
     * key：业务类型标识，按标识排序
     */
    public static Map<String, PermLogBusiType> loadBusiTypeMapFromDB(List<QFilter> qFilterList) {
        // A null filter list means no filter, so every business type is loaded.
        QFilter[] filters = qFilterList == null ? new QFilter[0] : qFilterList.toArray(new QFilter[0]);
        Map<String, PermLogBusiType> busiTypeMap = new LinkedHashMap<>(64);
        // Rows arrive sorted by busitype and the LinkedHashMap keeps that order; a repeated
        // busitype would overwrite the earlier entry.
        for (DynamicObject obj : QueryServiceHelper.query("permlog_busitype",
                "id,busitype,busitypedesc,diffhandler,detailform,directsavediff,archiveaperiod,archivearetaindays,modifytime",
                filters, "busitype")) {
            PermLogBusiType busiType = new PermLogBusiType();
            busiType.setFid(obj.getLong("id"));
            busiType.setBusiType(obj.getString("busitype"));
            busiType.setBusiTypeDesc(obj.getString("busitypedesc"));
            busiType.setDiffHandler(obj.getString("diffhandler"));
            busiType.setDetailForm(obj.getString("detailform"));
            busiType.setDirectSaveDiff(obj.getString("directsavediff"));
            busiType.setArchiveaPeriod(obj.getInt("archiveaperiod"));
            busiType.setArchiveaRetaindays(obj.getInt("archivearetaindays"));
            busiType.setModifyTime(obj.getString("modifytime"));
            busiTypeMap.put(busiType.getBusiType(), busiType);
        }
        return busiTypeMap;
    }

    /**
     * 按日志ID查一条日志；key：结果名，value：t_perm_log 的列。映射为空返回null，无记录返回空map
     */
    public static Map<String, String> selectSingleFromPermLog(Map<String, String> selectField, Long fid) {
        if (CollectionUtils.isEmpty(selectField)) {
            return null;
        }
        // The map values go into the SQL text as column names; only fid is a bind parameter.
        String sql = "select " + String.join(",", selectField.values()) + " from t_perm_log where fid = ?";
        return DB.query(DBRoute.log, sql, new Object[] {fid}, rs -> {
            Map<String, String> result = new HashMap<>(8);
            // Only the first row is read; with no row the map stays empty.
            if (rs.next()) {
                for (Map.Entry<String, String> entry : selectField.entrySet()) {
                    // Each value is read by its column name and stored under the caller's result
                    // key.
                    result.put(entry.getKey(), rs.getString(entry.getValue()));
                }
            }
            return result;
        });
    }

    /**
     * 删除日志及其影响用户
     */
    public static void del(Set<Long> fids) {
        if (CollectionUtils.isEmpty(fids)) {
            return;
        }
        List<Object[]> params = new ArrayList<>(fids.size());
        fids.forEach(fid -> params.add(new Object[] {fid}));
        // Affected-user rows for each log id are removed first, then the log rows themselves; each
        // fid is one batch entry in both statements.
        DB.executeBatch(DBRoute.log, "delete from t_perm_log_user where fperm_logid = ?", params);
        DB.executeBatch(DBRoute.log, "delete from t_perm_log where fid = ?", params);
    }

    /**
     * 写入日志（每个map一条，键见 LOG_KEYS），再交给业务类型的差异处理器；返回日志ID。
     * 未给操作人、组织、时间时取当前上下文与当前时间。
     */
    public static List<Long> addLogs(List<Map<String, Object>> logs) {
        List<Long> fids = new ArrayList<>();
        if (CollectionUtils.isEmpty(logs)) {
            return fids;
        }
        // One id per log is generated up front; ids[i] belongs to logs.get(i), and the returned
        // list keeps that order.
        long[] ids = ID.genLongIds(logs.size());
        StringBuilder sql = new StringBuilder("insert into t_perm_log(fid");
        for (String key : LOG_KEYS) {
            sql.append(", f").append(key);
        }
        // With the 22 keys this gives "values(?" plus 22 ", ?" parts, that is 23 placeholders: fid
        // and one per key.
        sql.append(") values(?").append(", ?".repeat(LOG_KEYS.length)).append(')');
        List<Object[]> params = new ArrayList<>(logs.size());
        for (int i = 0; i < logs.size(); i++) {
            // A copy, so the defaults below never change the caller's maps.
            Map<String, Object> map = new HashMap<>(logs.get(i));
            // HashMap.putIfAbsent also fills a key that maps to null, so an explicit null operator
            // is replaced as well.
            map.putIfAbsent("oper_id", RequestContext.get().getCurrUserId());
            map.putIfAbsent("oper_org_id", RequestContext.get().getOrgId());
            if (map.get("oper_time") == null) {
                map.put("oper_time", new Date());
            }
            Object[] row = new Object[LOG_KEYS.length + 1];
            row[0] = ids[i];
            for (int k = 0; k < LOG_KEYS.length; k++) {
                // A key missing from the map inserts NULL for its column; keys not in LOG_KEYS are
                // ignored.
                row[k + 1] = map.get(LOG_KEYS[k]);
            }
            params.add(row);
            fids.add(ids[i]);
        }
        // All rows are inserted before any handler runs, so each row exists when a handler or
        // GenDiffService updates it by fid.
        DB.executeBatch(DBRoute.log, sql.toString(), params);
        for (int i = 0; i < logs.size(); i++) {
            // Handlers get the caller's original map, not the copy with defaults; the keys they
            // read are not defaulted anyway.
            genDiff(fids.get(i), logs.get(i));
        }
        return fids;
    }

    /**
     * 业务类型没有登记差异处理器时不生成差异，日志保留前后镜像
     */
    private static void genDiff(Long fid, Map<String, Object> logMap) {
        // One business-type query per log entry.
        PermLogBusiType busiType = getPermLogBusiType((String) logMap.get("busi_type"));
        if (busiType == null || StringUtils.isEmpty(busiType.getDiffHandler())) {
            return;
        }
        try {
            PermLogDiffHandler handler = (PermLogDiffHandler) PermLogServiceFactory.getServiceByClassName(
                    busiType.getDiffHandler());
            // "1" means the handler stores diff_content as given; anything else makes it compute
            // the diff from pre_data and after_data.
            if ("1".equals(busiType.getDirectSaveDiff())) {
                handler.saveLogDiff(fid, (String) logMap.get("diff_content"));
            } else {
                handler.genLogDiff(fid, (String) logMap.get("pre_data"), (String) logMap.get("after_data"));
            }
        } catch (Exception e) {
            log.error("PermLogService.genDiff error, fid:" + fid, e);
            // If the exception has no message, GenDiffService stores an empty string.
            GenDiffService.updateHasGenDiff(fid, e.getMessage());
        }
    }
}
