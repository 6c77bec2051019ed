/*
 * Draws bill numbers from the code rule set up for "perm_log", and reads the columns of one log
 * row by log id. Both number methods hand the code rule service a blank perm_log dynamic object.
 * selectSingleFromInfo builds its select list from the map's values and returns the results under
 * the map's keys.
 */
package kd.bos.permission.cache.util;

import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class PermLogUtil {

    /**
     * 批量获取编码规则生成的单据编号
     * @param count 批量个数
     * @return 返回编号
     */
    public static String[] getPermLogFnumbers(Integer count) {
        // The count is passed through unchanged, and the array comes straight from the code rule
        // service.
        return CodeRuleServiceHelper.getBatchNumber("perm_log", BusinessDataServiceHelper.newDynamicObject("perm_log"),null, count);
    }

    /**
     * 获取编码规则生成的单个单据编号
     * @return 返回编号
     */
    public static String getPermLogFnumber() {
        return CodeRuleServiceHelper.getNumber("perm_log", BusinessDataServiceHelper.newDynamicObject("perm_log"), null);
    }

    /**
     *
     * @param copyObjNameAndselectField 映射map
     * @param id 主键id
     * @param tableName 表名
     * @return 返回查询结果
     */
    public static Map<String, String> selectSingleFromInfo(final Map<String, String> copyObjNameAndselectField, Long id,String tableName) {
        Collection<String> fields = null;
        if (copyObjNameAndselectField != null) {
            fields = copyObjNameAndselectField.values();
        }
        // A null or empty mapping returns null rather than an empty map, and no query is run.
        if (CollectionUtils.isEmpty(fields)) {
            return null;
        }
        boolean isFirst = true;
        StringBuilder sql = new StringBuilder().append("select ");

        // Joins the column names with commas. {"name": "fname", "num": "fnumber"} with id 5 on
        // table T gives "select fname,fnumber from T where fperm_logid = '5'".
        for (String field : fields) {
            if (isFirst) {
                sql.append(field);
                isFirst = false;
            } else {
                sql.append(',').append(field);
            }
        }
        sql.append(" from ").append(tableName).append(" where fperm_logid = '").append(id).append('\'');
        Map<String, String> results =
                DB.query(DBRoute.log, sql.toString(), new ResultSetHandler<Map<String, String>>() {
                    @Override
                    public Map<String, String> handle(ResultSet rs) throws Exception {

                        Map<String, String> result = new HashMap<>(8);
                        while (rs.next()) {
                            // Each matching row writes every key again, so with several rows the
                            // last row's values remain. With no match the map stays empty.
                            for (Map.Entry<String, String> fieldAndName : copyObjNameAndselectField.entrySet()) {
                                result.put(fieldAndName.getKey(), rs.getString(fieldAndName.getValue()));
                            }
                        }
                        return result;
                    }
                });
        return results;
    }

}
