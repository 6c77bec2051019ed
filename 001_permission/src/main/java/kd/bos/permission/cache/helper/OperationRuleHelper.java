/*
 * Loads operation rules for a request from the permission database and turns each row into an
 * OperationRule whose display name is resolved from operation-name maps. With no app id, one query
 * reads only public rules. With an app id, it reads public rules plus those bound to the given
 * entity and app, then left-joins them to their per-entity enablement rows in
 * t_perm_operationruleobj. The request's operation type and key narrow both paths. Entity metadata
 * and operation maps are loaded first because the joined path uses them to drop rules and resolve
 * names.
 */
package kd.bos.permission.cache.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.OperationRule;
import kd.bos.permission.model.perm.req.OperationRuleReq;
import kd.bos.util.StringUtils;

public class OperationRuleHelper {
    private static Log logger = LogFactory.getLog(OperationRuleHelper.class);

    /**
     * The SQL text and its parameter list are built together, so the order of the appends must
     * match the order of the params.add calls.
     */
    public static List<OperationRule> getOperationRule(OperationRuleReq req) {
        String appId = req.getAppId();
        String entityNum = req.getEntityNum();
        String opType = req.getOperationType();
        String opKey = req.getOperationKey();

        Set<String> fieldKeys = new HashSet<>(16);
        Map<String, String> templateOpInfoMap = OperationHelper.getOperationInfoMap("bos_billtpl");
        Map<String, String> curEntityOpInfoMap = new HashMap<>(16);
        Map<String, String> operationKeyMap = new HashMap<>(16);
        // Metadata loads only for a non-null entity number; otherwise the field keys and entity
        // maps stay empty, so lookups find nothing.
        if (entityNum != null) {
            MainEntityType entityTypeInfo = EntityMetadataCache.getDataEntityType(entityNum);
            fieldKeys = entityTypeInfo.getAllFields().keySet();
            curEntityOpInfoMap = OperationHelper.getOperationTypeInfoMap(entityNum);
            operationKeyMap = OperationHelper.getOperationInfoMap(entityNum);
        }

        StringBuilder sql = new StringBuilder();
        List<Object> params = new ArrayList<>(4);
        if (StringUtils.isEmpty(appId)) {
            sql.append("SELECT fid, fname, fbizappid, foperationtype, foperationkey, frule, fispublic, fispreset, fenabled FROM t_perm_operationrule WHERE fispublic = '1' ");
        } else {
            sql.append("SELECT fid, fname, fbizappid, fentitytypeid, foperationtype, foperationkey, frule, fispublic, fispreset, fenabled FROM t_perm_operationrule a ")
                    .append("WHERE (fispublic = '1' ").append("OR (fentitytypeid = ? AND fbizappid = ?)) ");
            params.add(entityNum);
            params.add(appId);
        }
        // The operation key filter is added only together with a type, so a key sent without a
        // type is ignored.
        if (!StringUtils.isEmpty(opType)) {
            sql.append("AND foperationtype = ? ");
            params.add(opType);
            if (!StringUtils.isEmpty(opKey)) {
                sql.append("AND foperationkey = ? ");
                params.add(opKey);
            }
        }

        List<OperationRule> opRules = null;
        if (StringUtils.isEmpty(appId)) {
            // 查询基础规则集合
            Map<String, String> finalOperationKeyMap = operationKeyMap;
            opRules = DB.query(DBRoute.permission, sql.toString(), params.toArray(), rs -> {
                List<OperationRule> result = new ArrayList<>(10);
                while(rs.next()) {
                    String ruleId = rs.getString("fid");
                    String name = rs.getString("fname");
                    String operationType = rs.getString("foperationtype");
                    String operationKey = rs.getString("foperationkey");

                    // The name comes from the template map by type; a non-empty key replaces it
                    // with the lookup by key, even when that lookup finds nothing.
                    String operationName = templateOpInfoMap.get(operationType);
                    if(StringUtils.isNotEmpty(operationKey)) {
                        operationName = finalOperationKeyMap.get(operationKey);
                    }

                    String rule = rs.getString("frule");
                    boolean isPublic = rs.getBoolean("fispublic");
                    boolean preset = rs.getBoolean("fispreset");
                    boolean enable = rs.getBoolean("fenabled");
                    // Rules on this path carry no rule-object id, app or entity, and their enabled
                    // flag comes from the rule's own fenabled column.
                    OperationRule opRule = new OperationRule(ruleId, null, name, null, null, operationType, operationKey, operationName, isPublic, preset, enable, rule);
                    result.add(opRule);
                }
                return result;
            });
        } else {
            DataSet operationRuleDS = null;
            DataSet operationRuleObjDS = null;
            DataSet resultDS = null;
            opRules = new ArrayList<>(10);
            try {
                // 查询操作规则
                operationRuleDS = DB.queryDataSet("getOperationRule-queryOperationRule", DBRoute.permission, sql.toString(), params.toArray());

                // 查询操作规则关联的应用集合
                sql.setLength(0);
                // Only binding rows for this entity and app are read, so rules with no such row
                // come out of the left join with null object columns.
                sql.append("SELECT fid objid, foperationruleid, fobjenabled, fbizappid objappid, fentitytypeid objentity FROM t_perm_operationruleobj ")
                        .append("WHERE fentitytypeid = ? AND fbizappid = ? ");
                operationRuleObjDS = DB.queryDataSet("getOperationRule-queryOperationRuleObj", DBRoute.permission, sql.toString(),
                        new Object[]{entityNum, appId});

                resultDS = operationRuleDS.join(operationRuleObjDS, JoinType.LEFT)
                        .on("fid", "foperationruleid")
                        .select(new String[]{"fid", "fname", "fbizappid", "fentitytypeid", "foperationtype", "foperationkey",
                                        "frule", "fispublic", "fispreset", "fenabled"},
                                new String[]{"objid", "fobjenabled", "objappid", "objentity"})
                        .finish();

                label:
                while (resultDS.hasNext()) {
                    Row row = resultDS.next();
                    boolean isPublic = row.getBoolean("fispublic");
                    String operationType = row.getString("foperationtype");
                    String operationKey = row.getString("foperationkey");

                    // Enablement here comes from the binding row, not from the rule's fenabled
                    // column: a rule with no binding row has a null fobjenabled and counts as
                    // disabled.
                    boolean enable = true;
                    String fobjenabled = row.getString("fobjenabled");
                    if (!"1".equals(fobjenabled)) {
                        enable = false;
                    }

                    String rule = null;
                    if (StringUtils.isNotEmpty(entityNum)) {
                        // A public rule is skipped when it is disabled for this entity and its
                        // operation type is not among the entity's operation types.
                        if (curEntityOpInfoMap.get(operationType) == null && isPublic && !enable) {
                            continue;
                        }
                        // The rule text is read only when an entity number is given; otherwise
                        // rule stays null in the result.
                        rule = row.getString("frule");
                        rule = PermCommonUtil.replaceBackSlach(rule);
                        // 若规则包括分录等信息，则需要做判断
                        JSONObject jsonObj = JSONObject.parseObject(rule);
                        JSONArray jsonArray = jsonObj.getJSONArray("filterRow");
                        for (int i = 0; i < jsonArray.size(); i++) {
                            JSONObject filterRow = (JSONObject) jsonArray.getObject(i, JSONObject.class);
                            // 获取规则所涉及的字段
                            String fieldName = filterRow.getString("fieldName");
                            // A dotted field such as entry.qty is cut to its first segment, entry,
                            // before it is checked against the entity's field keys.
                            if (fieldName.contains(".")) {
                                fieldName = fieldName.substring(0, fieldName.indexOf('.'));
                            }
                            // 判断单据中是否存在该字段，不存在则跳过
                            if (enable || fieldKeys.contains(fieldName)) {
                                continue;
                            }
                            continue label;
                        }
                    }
                    String operationName = "";
                    // Public rules take their name from the template map and private rules from
                    // the entity's type map; a non-empty key overrides both.
                    if (isPublic) {
                        operationName = templateOpInfoMap.get(operationType);
                    } else {
                        operationName = curEntityOpInfoMap.get(operationType);
                    }
                    if(StringUtils.isNotEmpty(operationKey)) {
                        operationName = operationKeyMap.get(operationKey);
                    }
                    String ruleId = row.getString("fid");
                    String ruleObjId = row.getString("objid");
                    String name = row.getString("fname");
                    boolean preset = row.getBoolean("fispreset");
                    String entity = row.getString("objentity");
                    // A public rule with no binding row has no objentity, so the rule's own entity
                    // column is used instead.
                    if (StringUtils.isEmpty(entity)) {
                        entity = row.getString("fentitytypeid");
                    }
                    OperationRule opRule = new OperationRule(ruleId, ruleObjId, name, appId, entity,
                            operationType, operationKey, operationName, isPublic, preset, enable, rule);
                    opRules.add(opRule);
                }
            } finally {
                // Closing in finally releases the three datasets even when a query or the JSON
                // parsing throws.
                PermCommonUtil.closeDataSet(operationRuleDS, operationRuleObjDS, resultDS);
            }
        }
        return opRules;
    }
}
