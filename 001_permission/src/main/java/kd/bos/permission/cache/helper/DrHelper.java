/*
 * Reads, links and deletes data-rule records in the permission tables, compares old and new
 * data-rule permission sets, and adds "my has right" compare types to base-data filter fields.
 * Reads use DBRoute.base and deletes use DBRoute.basedata. getUserIdList first calls
 * getDataRulesId to find rule collections, then resolves their enabled roles to users through
 * PermRoleHelper, then adds users assigned to the rule directly. delByComRoleIdSet calls
 * getDrRulesIdAndRule0IdSetMap before deleting anything, because the ids it removes are found
 * through the link rows that its first delete removes. No state is shared between calls.
 */
package kd.bos.permission.cache.helper;

import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SingleOrgContextHelper;
import kd.bos.entity.filter.CompareInputType;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.permission.model.perm.NewDrPrPerm;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.product.ICoreProductSettingService;
import kd.bos.service.ServiceFactory;

/**
 * Every member is static, so callers use the class directly and no instance is needed.
 */
public class DrHelper {

    private static Log log = LogFactory.getLog(DrHelper.class);

    /**
     * @description 获取对应的数据规则id集合
     */
    public static List<Long> getDataRulesId(Long dataRuleId) {
        // A null or zero id returns an empty mutable list and runs no query.
        if (null == dataRuleId || 0L == dataRuleId) {
            return new ArrayList<>(1);
        }
        StringBuilder sb = new StringBuilder();
        // Each union branch returns fids of t_perm_datarules_entry rows whose fdataruleid equals
        // the fid of a t_perm_datarule_entry or t_perm_datarule_prop row that references the given
        // rule. UNION drops ids found by both branches.
        sb.append("select fid from t_perm_datarules_entry where fdataruleid in (");
        sb.append(" select fid from t_perm_datarule_entry where fdataruleid = ? ");
        sb.append(")");
        sb.append(" union ");
        sb.append("select fid from t_perm_datarules_entry where fdataruleid in (");
        sb.append(" select fid from t_perm_datarule_prop where fdataruleid = ? ");
        sb.append(")");
        // The same id is bound twice, once for each placeholder in the subqueries.
        Object[] params = {dataRuleId, dataRuleId};
        return (List<Long>)DB.query(DBRoute.base, sb.toString(), params, new ResultSetHandler<List<Long>>() {
            @Override
            public List<Long> handle(ResultSet rs) throws Exception {
                List<Long> innerList = new ArrayList<>(8);
                while (rs.next()) {
                    innerList.add(rs.getLong("fid"));
                }
                return innerList;
            }
        });
    }

    /**
     * @description 通过数据规则获取相关角色所关联的用户列表
     */
    public static List<Long> getUserIdList(Long dataRuleId) {
        // A null or zero id returns an empty list before either query runs.
        if (null == dataRuleId || 0L == dataRuleId) {
            return new ArrayList<>(1);
        }
        // The set merges users found through roles with users assigned directly, so a user reached
        // both ways is returned once.
        Set<Long> result = new HashSet<>(8);
        StringBuilder sb  = new StringBuilder();
        List<Long> dataRulesIds = getDataRulesId(dataRuleId);
        if(null != dataRulesIds && !dataRulesIds.isEmpty()){
            List<String> dataRulesIdList = dataRulesIds.stream()
                    .map(String::valueOf).collect(Collectors.toList());
            // The ids are Longs, so the joined text holds only digits and commas and is placed
            // straight into the IN list; for example ids 11 and 12 give "in (11,12)".
            String dataRulesIdStr = String.join(",", dataRulesIdList);
            sb.setLength(0);
            sb.append("select distinct a.froleid ");
            sb.append(" from t_perm_roledatarules a ");
            // The inner join keeps only roles whose fenable is '1', so users of disabled roles are
            // not collected.
            sb.append(" inner join t_perm_role b on a.froleid = b.fid and b.fenable ='1' ");
            sb.append(" where a.fdatarulesid in (").append(dataRulesIdStr).append(")");
            Set<String> roleIdSet = DB.query(DBRoute.base, sb.toString(), null, new ResultSetHandler<Set<String>>() {
                @Override
                public Set<String> handle(ResultSet rs) throws Exception {
                    Set<String> set = new HashSet<>(8);
                    while (rs.next()) {
                        set.add(rs.getString("froleid"));
                    }
                    return set;
                }
            });
            if(null != roleIdSet && !roleIdSet.isEmpty()){
                // PermRoleHelper maps each role id to its user ids, and all of those sets are
                // merged into the result.
                Map<String, Set<Long>> roleUserIdSetMap = PermRoleHelper.getRoleUserIdSetMap(roleIdSet);
                for(Map.Entry<String, Set<Long>> roleUserIdSet: roleUserIdSetMap.entrySet()){
                    result.addAll(roleUserIdSet.getValue());
                }
            }
        }
        // The direct-assignment query runs even when no rule collections or roles were found. It
        // covers users bound to the rule itself and users bound to it as a property rule.
        sb.setLength(0);
        sb.append("select distinct fuserid from t_perm_userdatarule where fdataruleid = ? ");
        sb.append("union ");
        sb.append("select distinct fuserid from t_perm_userdatarule_prop where fdataruleid = ? ");
        DB.query(DBRoute.base, sb.toString(), new Object[]{dataRuleId, dataRuleId}, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while(rs.next()){
                    result.add(rs.getLong("fuserid"));
                }
                return null;
            }
        });
        // The list follows HashSet iteration order, so callers must not rely on any sort.
        return new ArrayList<>(result);
    }

    /**
     * @description 通过数据规则id集合批量获取数据规则
     */
    public static Map<Long, Map<String, Object>> getDataRuleMap(List<Long> dataRuleIdList) {
        // Null or empty input returns an empty map and runs no query.
        if (CollectionUtils.isEmpty(dataRuleIdList)) {
            return new HashMap<>(1);
        }
        List<String> dataRuleIds =
                dataRuleIdList.stream().map(String::valueOf).collect(Collectors.toList());
        // The numeric ids are joined into the IN list, so [5, 6] gives "in (5,6)".
        String dataRuleIdsStr = String.join(",", dataRuleIds);
        StringBuilder sb = new StringBuilder();
        sb.append("select fid, fnumber, fname, fentitynum from t_perm_datarule where fid in (")
                .append(dataRuleIdsStr).append(")");
        return DB.query(DBRoute.base, sb.toString(), null, new ResultSetHandler<Map<Long, Map<String, Object>>>() {
                    @Override
                    public Map<Long, Map<String, Object>> handle(ResultSet rs) throws Exception {
                        // Ids that have no row in t_perm_datarule are simply missing from the map.
                        // Each value map uses the column names fnumber, fname and fentitynum as
                        // its keys.
                        Map<Long, Map<String, Object>> resultMap = new HashMap<>(dataRuleIdList.size());
                        Map<String, Object> map = null;
                        while (rs.next()) {
                            Long fid = rs.getLong("fid");
                            String fnumber = rs.getString("fnumber");
                            String fname = rs.getString("fname");
                            String fentitynum = rs.getString("fentitynum");
                            map = new HashMap<>(3);
                            map.put("fnumber", fnumber);
                            map.put("fname", fname);
                            map.put("fentitynum", fentitynum);
                            resultMap.put(fid, map);
                        }
                        return resultMap;
                    }
                });
    }

    /**
     * @description 获取数据规则明细id集合
     */
    public static Set<Long> getAllDrDetailFidSet() {
        StringBuilder sb = new StringBuilder();
        // Only rows with fisdetail set to '1' are collected. The result has no size limit and may
        // be empty.
        sb.append("select fid from t_perm_datarule where fisdetail = '1'");
        return DB.query(DBRoute.base, sb.toString(), null, new ResultSetHandler<Set<Long>>() {
            @Override
            public Set<Long> handle(ResultSet rs) throws Exception {
                Set<Long> result = new HashSet<>(8);
                while (rs.next()) {
                    result.add(rs.getLong("fid"));
                }
                return result;
            }
        });
    }

    /**
     * @description 获取所有的数据规则对象明细map
     */
    public static Map<Long, Map<String, Object>> getAllDrDetailMap() {
        StringBuilder sb = new StringBuilder();
        // The base name and the localized name are aliased aName and bName so that both can be
        // read from the same row.
        sb.append("select a.fid, a.fnumber, a.fname aName, b.fname bName");
        sb.append(" from t_perm_datarule a ");
        // The locale id is the enum name of the current request's language. Because this is an
        // inner join, a detail rule with no row for that locale is left out entirely rather than
        // falling back.
        sb.append(" inner join t_perm_datarule_l b on a.fid = b.fid and b.flocaleid=? ");
        sb.append(" where fisdetail = '1' ");
        return DB.query(DBRoute.base, sb.toString(), new Object[]{RequestContext.get().getLang().name()}, new ResultSetHandler<Map<Long, Map<String, Object>>>() {
            @Override
            public Map<Long, Map<String, Object>> handle(ResultSet rs) throws Exception {
                Map<Long, Map<String, Object>> result = new HashMap<>(8);
                Map<String, Object> innerMap = null;
                while (rs.next()) {
                    Long fid = rs.getLong("fid");
                    String aName = rs.getString("aName");
                    String bName = rs.getString("bName");
                    String fnumber = rs.getString("fnumber");
                    innerMap = new HashMap<>(2);
                    // The localized name is preferred. A null or empty bName falls back to the
                    // base-table name; for example bName "" and aName "X" store "X".
                    innerMap.put("fname", StringUtils.isEmpty(bName) ? aName : bName);
                    innerMap.put("fnumber", fnumber);
                    result.put(fid, innerMap);
                }
                return result;
            }
        });
    }

    /**
     * @description 获取角色id跟对应的rulesId和rule0Id集合
     */
    public static Map<String, Object> getDrRulesIdAndRule0IdSetMap(Set<String> roleIdSet) {
        // Both inner maps are put under fixed keys before any query, so callers can always fetch
        // "roleIdRulesIdSetMap" and "roleIdRule0IdSetMap", even for empty input.
        Map<String, Object> map = new HashMap<>(8);
        Map<String, Set<Long>> roleIdRulesIdSetMap = new HashMap<>(8);
        Map<String, Set<Long>> roleIdRule0IdSetMap = new HashMap<>(8);
        map.put("roleIdRulesIdSetMap", roleIdRulesIdSetMap);
        map.put("roleIdRule0IdSetMap", roleIdRule0IdSetMap);
        if (null == roleIdSet || roleIdSet.isEmpty()){
            return map;
        }
        // Each role gets one bound placeholder, so three roles give "in (?,?,?)". Order does not
        // matter for an IN list.
        String rolePlaceholders = roleIdSet.stream().map(id -> "?").collect(Collectors.joining(","));
        Object[] roleParams = roleIdSet.toArray();
        StringBuilder sb = new StringBuilder();
        sb.append(" select a.froleid, a.fdatarulesid,  b.fdataruleid ");
        sb.append(" from t_perm_roledatarules a ");
        // With a left join, a rule collection with no entry rows still returns a row, with
        // fdataruleid NULL. JDBC getLong reads NULL as 0, so such a role gets 0 in its rule0 set.
        sb.append(" left join t_perm_datarules_entry b on a.fdatarulesid = b.fid  ");
        sb.append(" where a.froleid in (").append(rolePlaceholders).append(") ");
        DB.query(DBRoute.base, sb.toString(), roleParams, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    String froleid = rs.getString("froleid");
                    Long fdatarulesid = rs.getLong("fdatarulesid");
                    Long fdataruleid = rs.getLong("fdataruleid");
                    // A role can appear on many rows. computeIfAbsent creates each role's set
                    // once, and duplicate ids collapse within the set.
                    roleIdRulesIdSetMap.computeIfAbsent(froleid,  k -> new HashSet<>()).add(fdatarulesid);
                    roleIdRule0IdSetMap.computeIfAbsent(froleid,  k -> new HashSet<>()).add(fdataruleid);
                }
                return null;
            }
        });
        return map;
    }

    /**
     * @description 通过角色id集合删除数据规则角色关联关系数据
     */
    public static void delByComRoleIdSet(Set<String> roleIdSet) {
        // Null or empty input deletes nothing.
        if (null == roleIdSet || roleIdSet.isEmpty()) {
            return;
        }
        Set<Long> rulesIdSet = new HashSet<>(8);
        Set<Long> rule0IdSet = new HashSet<>(8);
        // The ids must be collected before the delete below, because the lookup joins through
        // t_perm_roledatarules and would find nothing once those rows are gone.
        Map<String, Object> drRulesIdAndRule0IdSetMap = DrHelper.getDrRulesIdAndRule0IdSetMap(roleIdSet);
        Map<String, Set<Long>> roleIdRulesIdSetMap = (Map<String, Set<Long>>) drRulesIdAndRule0IdSetMap
                .get("roleIdRulesIdSetMap");
        // The per-role sets are flattened, so a collection shared by several roles is deleted
        // once.
        for (Map.Entry<String, Set<Long>> roleIdRulesIdSet : roleIdRulesIdSetMap.entrySet()) {
            Set<Long> value = roleIdRulesIdSet.getValue();
            if(null != value && !value.isEmpty()){
                rulesIdSet.addAll(value);
            }
        }
        Map<String, Set<Long>> roleIdRule0IdSetMap = (Map<String, Set<Long>>) drRulesIdAndRule0IdSetMap
                .get("roleIdRule0IdSetMap");
        for (Map.Entry<String, Set<Long>> roleIdRule0IdSet : roleIdRule0IdSetMap.entrySet()) {
            Set<Long> value = roleIdRule0IdSet.getValue();
            if(null != value && !value.isEmpty()){
                rule0IdSet.addAll(value);
            }
        }
        StringBuilder sb = new StringBuilder();
        //删除角色下所有的数据规则关联
        String rolePlaceholders = roleIdSet.stream().map(id -> "?").collect(Collectors.joining(","));
        // All role link rows go first, with the role ids bound as parameters, one placeholder
        // each.
        DB.execute(DBRoute.basedata,
                sb.append("delete from t_perm_roledatarules where froleid in (").append(rolePlaceholders)
                        .append(") ").toString(), roleIdSet.toArray());
        // For rule collections, the entry rows and localized names are deleted before the header
        // rows in t_perm_datarules.
        if (null != rulesIdSet && !rulesIdSet.isEmpty()) {
            String rulesIdStr = rulesIdSet.stream().map(String::valueOf)
                    .collect(Collectors.joining(","));
            sb.setLength(0);
            DB.execute(DBRoute.basedata,
                    sb.append("delete from t_perm_datarules_entry where fid in (")
                            .append(rulesIdStr).append(") ").toString());
            sb.setLength(0);
            DB.execute(DBRoute.basedata,
                    sb.append("delete from t_perm_datarules_l where fid in (").append(rulesIdStr)
                            .append(") ").toString());
            sb.setLength(0);
            DB.execute(DBRoute.basedata, sb.append("delete from t_perm_datarules where fid in (")
                    .append(rulesIdStr).append(") ").toString());
        }
        // The rule0 set can contain 0 when a collection had no entries. The id 0 then just goes
        // into the IN lists below. Entries, property rows and localized names are removed before
        // the t_perm_datarule headers.
        if (null != rule0IdSet && !rule0IdSet.isEmpty()) {
            String rule0IdSetStr =
                    rule0IdSet.stream().map(String::valueOf).collect(Collectors.joining(","));
            sb.setLength(0);
            DB.execute(DBRoute.basedata,
                    sb.append("delete from t_perm_datarule_entry where fid in (")
                            .append(rule0IdSetStr).append(") ").toString());
            sb.setLength(0);
            DB.execute(DBRoute.basedata,
                    sb.append("delete from t_perm_datarule_prop where fid in (")
                            .append(rule0IdSetStr).append(") ").toString());
            sb.setLength(0);
            DB.execute(DBRoute.basedata,
                    sb.append("delete from t_perm_datarule_l where fid in (")
                            .append(rule0IdSetStr).append(") ").toString());
            sb.setLength(0);
            DB.execute(DBRoute.basedata, sb.append("delete from t_perm_datarule where fid in (")
                    .append(rule0IdSetStr).append(") ").toString());
        }
    }

    /**
     * @description 比较新旧数据规则权限
     */
    public static Map<String, List<NewDrPerm>> compareNewDrPerm(Set<NewDrPerm> pre,
                                                                Set<NewDrPerm> after) {
        // Copying the sets into lists lets ListUtil.removeAll be run in both directions: pre
        // against after gives the delete candidates, and after against pre gives the add
        // candidates.
        List<NewDrPerm> preList = new ArrayList<>(pre);
        List<NewDrPerm> afterList = new ArrayList<>(after);
        List<NewDrPerm> delList_ = ListUtil.removeAll(preList, afterList);
        // A CopyOnWriteArrayList stream walks a snapshot, so the loop can remove from delList and
        // addList while iterating without a ConcurrentModificationException.
        CopyOnWriteArrayList<NewDrPerm> delList = new CopyOnWriteArrayList<>(delList_);
        List<NewDrPerm> addList_ = ListUtil.removeAll(afterList, preList);
        CopyOnWriteArrayList<NewDrPerm> addList = new CopyOnWriteArrayList<>(addList_);
        List<NewDrPerm> updateList = new ArrayList<>(8);
        delList.stream().forEach(x -> {
            // A delete and an add with the same app, entity and permission item count as a change
            // of rule on the same slot. Only the first match is used, and removing it from addList
            // stops a later delete from pairing with it again.
            Optional<NewDrPerm> first = addList.stream().filter(
                    y -> y.getAppId().equals(x.getAppId())
                    && y.getEntityNumber().equals(x.getEntityNumber())
                    && y.getPermItemId().equals(x.getPermItemId())
            ).findFirst();
            if (first.isPresent()) {
                NewDrPerm ldr = first.get();
                // An update entry keeps the new rule id in dataRuleId and the old id as text in
                // dataRuleName; for example old 100 and new 200 give dataRuleId 200 and
                // dataRuleName "100".
                ldr.setDataRuleName(String.valueOf(x.getDataRuleId()));
                updateList.add(ldr);
                delList.remove(x);
                addList.remove(ldr);
            }
        });
        delList.stream().forEach(ldr -> {
            Long dataRuleId = ldr.getDataRuleId();
            // A pure delete has its id cleared to 0 and its old id moved into the name field, so
            // old 100 becomes dataRuleId 0 with dataRuleName "100".
            ldr.setDataRuleId(0L);
            //设置为旧的数据规则id
            ldr.setDataRuleName(String.valueOf(dataRuleId));
        });
        addList.stream().forEach(ldr -> {
            //只是一种标识
            ldr.setDataRuleName("0");
        });
        // Callers read the result by the fixed keys "delList", "addList" and "updateList". The
        // delete and add lists are copy-on-write lists.
        Map<String, List<NewDrPerm>> map = new HashMap<>(3);
        map.put("delList", delList);
        map.put("addList", addList);
        map.put("updateList", updateList);
        return map;
    }

    /**
     * @description 比较新的数据规则属性权限
     */
    public static Map<String, List<NewDrPrPerm>> compareNewDrPrPerm(Set<NewDrPrPerm> pre, Set<NewDrPrPerm> after) {
        // This follows the same steps as compareNewDrPerm, but the pairing key is app, entity,
        // property key and property entity number instead of the permission item.
        List<NewDrPrPerm> preList = new ArrayList<>(pre);
        List<NewDrPrPerm> afterList = new ArrayList<>(after);
        List<NewDrPrPerm> delList_ = ListUtil.removeAll(preList, afterList);
        CopyOnWriteArrayList<NewDrPrPerm> delList = new CopyOnWriteArrayList<>(delList_);
        List<NewDrPrPerm> addList_ = ListUtil.removeAll(afterList, preList);
        CopyOnWriteArrayList<NewDrPrPerm> addList = new CopyOnWriteArrayList<>(addList_);
        List<NewDrPrPerm> updateList = new ArrayList<>(8);
        delList.stream().forEach(x -> {
            Optional<NewDrPrPerm> first = addList.stream().filter(
                    y -> y.getAppId().equals(x.getAppId())
                    && y.getEntityNumber().equals(x.getEntityNumber())
                    && y.getPropKey().equals(x.getPropKey())
                    && y.getPropEntNum().equals(x.getPropEntNum())
            ).findFirst();
            // The paired add entry becomes the update and carries the old rule id as text in
            // dataRuleName.
            if (first.isPresent()) {
                NewDrPrPerm ldrp = first.get();
                ldrp.setDataRuleName(String.valueOf(x.getDataRuleId()));
                updateList.add(ldrp);
                delList.remove(x);
                addList.remove(ldrp);
            }
        });
        delList.stream().forEach(ldrp -> {
            Long dataRuleId = ldrp.getDataRuleId();
            // A deleted property rule is left with dataRuleId 0 and its previous id as text in the
            // name.
            ldrp.setDataRuleId(0L);
            //设置为旧的数据规则id
            ldrp.setDataRuleName(String.valueOf(dataRuleId));
        });
        addList.stream().forEach(ldrp -> {
            //只是一种标识
            ldrp.setDataRuleName("0");
        });
        // Result keys match compareNewDrPerm, so both kinds of result can be read the same way.
        Map<String, List<NewDrPrPerm>> map = new HashMap<>(3);
        map.put("delList", delList);
        map.put("addList", addList);
        map.put("updateList", updateList);
        return map;
    }

    /**
     * The compare type id is "perm_myhasright_" plus the given control type, so "abc" gives
     * "perm_myhasright_abc". Its display name is the localized prefix followed by the control type
     * name, and the input type is INTEGER.
     */
    public static CompareType getMyHasRightCtrlTypeCompareType(String permctrlType,
                                                         String permctrlTypeName) {
        return CompareType.createContant("perm_myhasright_" + permctrlType,
                new LocaleString(getMyHasRightPrefixDesc() + permctrlTypeName),
                "", false, CompareInputType.INTEGER);
    }

    public static String getMyHasRightPrefixDesc() {
        // The text is loaded through ResManager under the key DrHelper_0 in the
        // bos-permission-cache resource, so the displayed prefix follows the current language.
        return ResManager.loadKDString("我有权的", "DrHelper_0", "bos-permission-cache");
    }

    /**
     * 添加自定义控制类型,控制类型只针对基础资料字段
     */
    public static void addCustomCompareType(Map<String, Set<CompareType>> filterGridObjectMap,
                                         GetFilterFieldsParameter parameterObject) {
        // Filter fields come from the parameter object. Its data entity type is cast to
        // MainEntityType, so a type of any other class fails here.
        List<FilterField> filterFields = EntityTypeUtil.getFilterFields(parameterObject);
        MainEntityType mainType = (MainEntityType) parameterObject.getDataEntityType();
        ICoreProductSettingService pService = ServiceFactory
                .getService(ICoreProductSettingService.class);
        //查询该表单不可访问的字段
        List<String> fields = pService.getFormDisVisitField(
                parameterObject.getDataEntityType().getName());

        //获取实体对应的权限控制类型
        PermCtrlTypeReq req = new PermCtrlTypeReq(null, Sets.newHashSet("1"), null, null, null);
        // The returned map is keyed by referenced entity id, which is used for the lookup below.
        Map<String, PermCtrlType> permCtrlTypeMap = IsoDimHelper.getEntPermCtrlTypeMap(req);
        Map<String, CompareType> paraObjectMap = new HashMap<>(8);
        for (FilterField filterField : filterFields) {
            String oriFieldName = filterField.getFieldName();
            // Only the first path segment is checked against the hidden-field list and the
            // entity's properties, so "org.name" is checked as "org".
            String fieldKey = oriFieldName.split("\\.")[0];
            if (!fields.isEmpty() && fields.contains(fieldKey)) {
                continue;
            }
            // Only in compatible product mode are fields that the single-org context hides also
            // skipped.
            if (parameterObject.isbCompatibleProductMode()) {
                IDataEntityProperty prop = mainType.getAllFields().get(fieldKey);
                if (SingleOrgContextHelper.isFieldNeedHide(prop)) {
                    continue;
                }
            }
            IDataEntityProperty grpreffieldProp = mainType.findProperty(fieldKey);
            // 只处理基础资料属性
            if (!(grpreffieldProp instanceof BasedataProp)) {
                continue;
            }
            String refEntityId = filterField.getRefEntityId();
            // A base-data field whose referenced entity has no control type is skipped.
            PermCtrlType permCtrlType = permCtrlTypeMap.get(refEntityId);
            if (null == permCtrlType) {
                continue;
            }
            String permCtrlTypeName = permCtrlType.getName();
            CompareType myHasRightCtrlTypeCompareType = getMyHasRightCtrlTypeCompareType(
                    refEntityId, permCtrlTypeName);
            //去掉字段名的最后一段
            int index = oriFieldName.lastIndexOf(".");
            String ff = oriFieldName.substring(0, index);
            // paraObjectMap keeps only the last compare type for each prefix, while
            // filterGridObjectMap collects every one in a set.
            paraObjectMap.put(ff, myHasRightCtrlTypeCompareType);
            filterGridObjectMap.computeIfAbsent(ff, k -> new HashSet<>(8)).add(
                    myHasRightCtrlTypeCompareType);
        }
        // Registration runs after the loop, so each prefix is added to the parameter object once,
        // using the entry left in paraObjectMap.
        for (Map.Entry<String, CompareType> paraObject : paraObjectMap.entrySet()) {
            parameterObject.addCustomCompareTypes(paraObject.getKey(), paraObject.getValue());
        }
    }

    /**
     * @description 获取对应的比较类型对应的使用过的数据规则编码集合
     */
    public static Set<String> getUsedDrNumFirst4SetByCompareType(String compareTypeStr) {
        // At most four numbers are read. With no ORDER BY, which four come back is not fixed, and
        // the set may hold fewer than four.
        StringBuilder sb = new StringBuilder();
        //只查出前四个编码
        sb.append("select top 4 fnumber from t_perm_datarule where fisdetail = '1' ").
                append(" and frule like ?");
        // The LIKE pattern matches rule text containing the JSON pair "compareType":"value"; for
        // example "10" becomes %"compareType":"10"%.
        Object[] params = {"%\"compareType\":\"" + compareTypeStr + "\"%"};
        return DB.query(DBRoute.base, sb.toString(), params, new ResultSetHandler<Set<String>>() {
            @Override
            public Set<String> handle(ResultSet rs) throws Exception {
                Set<String> set = new HashSet<>(8);
                while (rs.next()) {
                    set.add(rs.getString("fnumber"));
                }
                return set;
            }
        });
    }

}
