/*
 * Turns stored field permission schemes into FieldPermScheme models, finds the users those schemes
 * reach, builds query filters and lists for choosing schemes for one entity, and fills a combo box
 * with control field types. getFpsMap reads scheme records and their field entries from the
 * "perm_fieldscheme" cache. getUserIdSet merges users reached through enabled roles with users
 * assigned directly. getFpsQfilter calls getFpsIdSetByFieldType, which runs getFieldPermSchemes in
 * field-type mode, so a scheme can match an entity either by its entity number or by a field class
 * that entity uses. Both public combo builders resolve model types and pass them to one private
 * overload; the only shared state is the logger.
 */
package kd.bos.permission.cache.helper;

import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.domainmodel.Category;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.enums.EnumsFpsFieldFrom;
import kd.bos.permission.model.perm.FieldPerm;
import kd.bos.permission.model.perm.FieldPermScheme;
import kd.bos.permission.model.perm.UserFieldPermScheme;
import kd.bos.permission.model.perm.req.field.GetFieldPermSchemeF7Req;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class FieldPermSchemeHelper {
    private static Log log = LogFactory.getLog(FieldPermSchemeHelper.class);

    /**
     * @param idSet 字段屏蔽方案id集合
     * @return  字段屏蔽方案map
     */
    public static Map<Long, FieldPermScheme> getFpsMap(Set<Long> idSet) {

        // A null or empty id set returns an empty, mutable map without touching the cache.
        if (null == idSet || idSet.isEmpty()) {
            return new HashMap<>(1);
        }
        QFilter[] filters = {
                new QFilter("id", "in", idSet)
        };

        //根据id从缓存中获取数据
        Map<Object, DynamicObject> fromCacheMap = BusinessDataServiceHelper.loadFromCache("perm_fieldscheme", filters);
        // When the cache returns nothing at all, the map has no keys. This differs from a partial
        // hit, where missing ids are present with null values.
        if (null == fromCacheMap || fromCacheMap.isEmpty()) {
            return new HashMap<>(1);
        }
        Map<Long, FieldPermScheme> map = new HashMap<>(8);
        FieldPermScheme fieldPermScheme = null;
        List<FieldPerm> fieldPermList = null;
        FieldPerm fieldPerm = null;
        // The loop runs over the requested ids, not over the cache result, so every requested id
        // becomes a key. Ids absent from the cache map to null, and callers must null-check the
        // values.
        for (Long mainId : idSet) {
            DynamicObject value = fromCacheMap.get(mainId);
            if (null == value) {
                map.put(mainId, null);
                continue;
            }
            fieldPermScheme = new FieldPermScheme();
            fieldPermScheme.setId(mainId);
            fieldPermScheme.setNumber(value.getString("number"));
            fieldPermScheme.setName(value.getString("name"));
            fieldPermScheme.setFieldFrom(value.getString("fieldfrom"));
            boolean sensitive = value.getBoolean("sensitive");
            // The boolean is stored as the string "1" or "0". getFpsQfilter uses the same encoding
            // when it filters on "sensitive".
            fieldPermScheme.setSensitive(sensitive ? "1" : "0");
            fieldPermScheme.setControlFieldType(value.getString("controlfieldtype"));
            fieldPermScheme.setControlMode(value.getString("controlmode"));
            fieldPermScheme.setEnable(value.getString("enable"));
            fieldPermScheme.setDesc(value.getString("desc"));
            fieldPermScheme.setSystem(value.getString("issystem"));
            String entityNumber = value.getString("ent_id");
            fieldPermScheme.setEntityNumber(entityNumber);
            fieldPermScheme.setAppId(value.getString("app_id"));
            fieldPermScheme.setCreatorid(value.getLong("creator_id"));
            fieldPermScheme.setCreateTime(value.getString("createtime"));
            fieldPermScheme.setModifierid(value.getLong("modifier_id"));
            fieldPermScheme.setModifytime(value.getString("modifytime"));
            DynamicObjectCollection fieldperm_entry = value.getDynamicObjectCollection("fieldperm_entry");
            // A scheme with no field entries is still returned, but setFieldPermList is never
            // called on it.
            if (null == fieldperm_entry || fieldperm_entry.isEmpty()) {
                map.put(mainId, fieldPermScheme);
                continue;
            }
            fieldPermList = new ArrayList<>(fieldperm_entry.size());
            for (DynamicObject fieldperm : fieldperm_entry) {
                fieldPerm = new FieldPerm();
                String fieldName = fieldperm.getString("fieldperm_fieldnum");
                fieldPerm.setFieldName(fieldName);
                // The entry's row condition value is what gets stored as the field's control mode.
                String controlMode = fieldperm.getString("fieldperm_rowcondition");
                fieldPerm.setControlMode(controlMode);
                fieldPermList.add(fieldPerm);
            }
            fieldPermScheme.setFieldPermList(fieldPermList);
            map.put(mainId, fieldPermScheme);
        }
        return map;
    }

    /**
     * Returns the union of two user sources for the given scheme ids. The first is users of
     * enabled roles bound to the schemes, expanded through PermRoleHelper. The second is users
     * bound to the schemes directly. The Set removes duplicates, and an empty or null input gives
     * an empty set.
     */
    public static Set<Long> getUserIdSet(Set<Long> fpsIdSet) {
        if (null == fpsIdSet || fpsIdSet.isEmpty()) {
            return new HashSet<>(1);
        }
        final Set<Long> result = new HashSet<>(8);
        StringBuilder sb = new StringBuilder();
        List<String> fpsIdList = fpsIdSet.stream().map(String::valueOf).collect(Collectors.toList());
        // The Long ids are joined into literal SQL text rather than bound parameters. For example,
        // {5, 7} becomes "in (5,7)".
        String fpsIdStr = String.join(",", fpsIdList);

        sb.setLength(0);
        sb.append("select distinct a.froleid ");
        sb.append(" from t_perm_rolefieldscheme a ");
        // The join with fenable = '1' leaves out disabled roles, so their users are never added.
        sb.append(" inner join t_perm_role b on a.froleid = b.fid and b.fenable ='1' ");
        sb.append(" where a.ffieldpermschemeid in (").append(fpsIdStr).append(")");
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

        // Role users are added only when at least one enabled role matched. The direct-assignment
        // query below runs either way.
        if (null != roleIdSet && !roleIdSet.isEmpty()) {
            Map<String, Set<Long>> roleUserIdSetMap = PermRoleHelper.getRoleUserIdSetMap(roleIdSet);
            for (Map.Entry<String, Set<Long>> roleUserIdSet : roleUserIdSetMap.entrySet()) {
                result.addAll(roleUserIdSet.getValue());
            }
        }

        // The builder is cleared so the same text and id list can be reused for the second query.
        sb.setLength(0);
        sb.append("select distinct fuserid from t_perm_userfieldscheme where ffieldpermschemeid in (").append(fpsIdStr).append(")");
        // The handler adds rows straight into the shared result set and returns nothing. That is
        // why result is declared final, so the anonymous class can capture it.
        DB.query(DBRoute.base, sb.toString(), null, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    result.add(rs.getLong("fuserid"));
                }
                return null;
            }
        });
        return result;
    }

    /**
     * 获取字段屏蔽方案的过滤条件范围
     */
    public static List<QFilter> getFpsQfilter(String entNum, boolean sensitive, Set<String> excludeFpsIdSet) {
        // Returns a list of QFilters that the caller combines: an entity or field-type match, a
        // sensitivity flag, enabled only, and optional exclusions. An empty entNum returns an
        // empty list, which adds no restriction.
        List<QFilter> qList = new ArrayList<>(10);
        if (StringUtils.isEmpty(entNum)) {
            return qList;
        }
        QFilter q1 = new QFilter("ent", "=", entNum);
        Set<Long> fpsIdSetByFieldType = getFpsIdSetByFieldType(entNum);
        // If field-type schemes exist for the entity, the first filter becomes "ent = entNum OR id
        // in those ids". This lets type-based schemes stored under another entity apply here.
        if (null != fpsIdSetByFieldType && !fpsIdSetByFieldType.isEmpty()) {
            QFilter q2 = new QFilter("id", "in", fpsIdSetByFieldType);
            qList.add(q1.or(q2));
        } else {
            qList.add(q1);
        }
        qList.add(new QFilter("sensitive", "=", sensitive ? "1" : "0"));
        qList.add(new QFilter("enable", "=", "1"));
        if (null != excludeFpsIdSet && !excludeFpsIdSet.isEmpty()) {
            // Exclusion ids arrive as strings and are parsed with Long.valueOf, so a non-numeric
            // entry throws NumberFormatException. For example, {"10","20"} becomes "id not in {10,
            // 20}".
            Set<Long> collect = excludeFpsIdSet.stream().map(Long::valueOf).collect(Collectors.toSet());
            qList.add(new QFilter("id", "not in", collect));
        }
        return qList;
    }

    /**
     * 根据单据以及基础资料的控制字段类型获取对应的字段屏蔽方案id集合
     * @param entNum 单据/基础资料标识
     * @return FpsIdSet
     */
    private static Set<Long> getFpsIdSetByFieldType(String entNum) {
        // Asks getFieldPermSchemes for field-type schemes of entNum and keeps only their ids. An
        // empty result gives an empty set.
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(entNum)) {
            return new HashSet<>(1);
        }
        GetFieldPermSchemeF7Req req = new GetFieldPermSchemeF7Req(null, entNum, EnumsFpsFieldFrom.FIELD_TYPE.getType(), null);
        List<FieldPermScheme> list = getFieldPermSchemes(req);
        if (null != list && !list.isEmpty()) {
            return list.stream().map(FieldPermScheme::getId).collect(Collectors.toSet());
        }
        return new HashSet<>(1);
    }

    /**
     * Loads enabled schemes of the requested field source for one entity. It filters in SQL first,
     * then row by row. If the entity has no field-class map from FormHelper, the result is empty
     * for every field source.
     */
    public static List<FieldPermScheme> getFieldPermSchemes(GetFieldPermSchemeF7Req req) {
        String entNum = req.getEntNum();
        String appId = req.getAppId();
        Set<Long> excludeSchemeIdSet = req.getExcludeSchemeIdSet();
        String fieldFrom = req.getFieldFrom();
        if (StringUtils.isEmpty(entNum)) {
            return new ArrayList<>(1);
        }
        Map<String, Map<String, Set<String>>> entItemClassFieldMap = FormHelper.getEntityItemClassFieldMap(Sets.newHashSet(entNum));
        if (null == entItemClassFieldMap || entItemClassFieldMap.isEmpty()) {
            return new ArrayList<>(1);
        }
        Map<String, Set<String>> entityItemClassFieldMap = entItemClassFieldMap.get(entNum);
        if (null == entityItemClassFieldMap || entityItemClassFieldMap.isEmpty()) {
            return new ArrayList<>(1);
        }
        List<Object> paramList = new ArrayList<>(8);
        StringBuilder sb = new StringBuilder();
        sb.append("select b.fid, b.fnumber, b.fname bName, b.fcontrolfieldtype, b.fcontrolmode, b.fappid, b.fentnum, b.ffieldfrom, b.fsensitive, b.fenable, b.fdesc, ");
        sb.append(" b.fcreatorid, b.fcreatetime, b.fmodifierid, b.fmodifytime, b.fissystem, ");
        sb.append(" c.fname cName ");
        sb.append(" from t_perm_fieldscheme b ");
        // The inner join on the current request language drops any scheme that has no name row for
        // that locale.
        sb.append(" inner join t_perm_fieldscheme_l c on c.fid = b.fid and c.flocaleid = ? ");
        // Parameters are added in the same order as the ? placeholders: language first, then field
        // source, then app and entity.
        paramList.add(RequestContext.get().getLang().name());
        sb.append(" where b.fenable ='1' and b.ffieldfrom =? ");
        paramList.add(fieldFrom);

        // Only FIELD-source queries are narrowed by app and entity in SQL. FIELD_TYPE schemes are
        // matched later against the entity's field classes.
        if (Objects.equals(EnumsFpsFieldFrom.FIELD.getType(), fieldFrom)) {
            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(appId)) {
                sb.append(" and b.fappid = ? ");
                paramList.add(appId);
            }
            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(entNum)) {
                sb.append(" and b.fentnum = ? ");
                paramList.add(entNum);
            }
        }
        // 排除id
        if (null != excludeSchemeIdSet && !excludeSchemeIdSet.isEmpty()) {
            List<String> excludeSchemeIdList = excludeSchemeIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            String excludeSchemeIdStr = String.join(",", excludeSchemeIdList);
            // Excluded ids are written into the SQL as literals, not bound, in the same way as
            // getUserIdSet.
            sb.append(" and b.fid not in (").append(excludeSchemeIdStr).append(")");
        }
        // The DataSet holds an open cursor, so the finally block must close it even if building a
        // row throws.
        DataSet ds = DB.queryDataSet("FieldPermSchemeHelper.getFieldPermSchemes", DBRoute.basedata, sb.toString(), paramList.toArray(new Object[paramList.size()]));
        List<FieldPermScheme> list = new ArrayList<>(10);
        FieldPermScheme one = null;
        try {
        while (ds.hasNext()) {
            Row row = ds.next();
            String fentnum = row.getString("fentnum");
            // A row bound to a different entity is skipped. A row with an empty fentnum passes,
            // which keeps type-based schemes that have no entity.
            if (StringUtils.isNotEmpty(fentnum) && !Objects.equals(entNum, fentnum)) {
                continue;
            }
            String fcontrolfieldtype = row.getString("fcontrolfieldtype");
            // Each row becomes a UserFieldPermScheme instance but is held as its FieldPermScheme
            // supertype.
            one = new UserFieldPermScheme();
            Long fid = row.getLong("fid");
            one.setId(fid);
            one.setNumber(row.getString("fnumber"));
            String bName = row.getString("bName");
            String cName = row.getString("cName");
            // The localized name is preferred. The base table name is used only when the locale
            // row's name is empty.
            one.setName(StringUtils.isEmpty(cName) ? bName : cName);
            one.setFieldFrom(row.getString("ffieldfrom"));
            one.setSensitive(row.getString("fsensitive"));
            one.setControlFieldType(fcontrolfieldtype);
            one.setControlMode(row.getString("fcontrolmode"));
            one.setEnable(row.getString("fenable"));
            one.setDesc(row.getString("fdesc"));
            one.setAppId(row.getString("fappid"));
            one.setEntityNumber(fentnum);
            one.setCreatorid(row.getLong("fcreatorid"));
            String fcreatetime = row.getString("fcreatetime");
            one.setCreateTime(fcreatetime);
            one.setModifierid(row.getLong("fmodifierid"));
            String fmodifytime = row.getString("fmodifytime");
            one.setModifytime(fmodifytime);
            one.setSystem(row.getString("fissystem"));
            // In FIELD mode every row that passed the entity check is kept. Rows of any other
            // source value are built but never added.
            if (Objects.equals(EnumsFpsFieldFrom.FIELD.getType(), fieldFrom)) {
                list.add(one);
                continue;
            }
            if (Objects.equals(EnumsFpsFieldFrom.FIELD_TYPE.getType(), fieldFrom)) {
                try {
                    // In FIELD_TYPE mode a row is kept only if its control field type is a key in
                    // the entity's class-to-field map, meaning the entity actually has a field of
                    // that class.
                    if (StringUtils.isEmpty(fcontrolfieldtype)
                            || !entityItemClassFieldMap.containsKey(fcontrolfieldtype)) {
                        continue;
                    }
                    list.add(one);
                } catch (Exception e) {
                    // A failure is logged and that row is dropped; the loop goes on to the next
                    // row.
                    log.error("FieldPermSchemeHelper.getFieldPermSchemes analyse fcontrolfieldtype error.", e);
                }
            }
        }
        } finally {
            ds.close();
        }
        return list;
    }

    /**
     * 构建字段屏蔽方案的控制字段类型下拉框
     * @param entNum 数据实体缩写
     * @param comboEdit 下拉框
     */
    public static void buildControlFieldTypeComboEdit(String entNum, ComboEdit comboEdit) {
        // With no entity or no combo box, nothing changes. The same happens when the entity
        // metadata or its model type cannot be resolved below.
        if (StringUtils.isEmpty(entNum) || null == comboEdit) {
            return;
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entNum);
        if (dataEntityType == null) {
            log.info("FieldPermSchemeHelper.buildControlFieldTypeComboEdit, entNum:{} Not Found ", entNum);
            return;
        }
        // The entity's single model type is looked up and passed on as a one-element set.
        Map<String, String> entNumModelTypeMap = FormHelper.getEntNumModelTypeMap(Sets.newHashSet(entNum));
        if (CollectionUtils.isEmpty(entNumModelTypeMap)) {
            return;
        }
        String modelType = entNumModelTypeMap.get(entNum);
        if (StringUtils.isEmpty(modelType)) {
            return;
        }
        buildControlFieldTypeComboEdit(comboEdit, Sets.newHashSet(modelType));
    }

    /**
     * 构建字段屏蔽方案的控制字段类型下拉框
     * @param comboEdit 下拉框
     */
    public static void buildControlFieldTypeComboEdit(ComboEdit comboEdit) {
        // Without an entity, items are built from every distinct model type FormHelper reports.
        Set<String> distinctModelTypeSet = FormHelper.getDistinctModelTypeSet();
        buildControlFieldTypeComboEdit(comboEdit, distinctModelTypeSet);
    }

    /**
     * Walks model type, then category, then element type, and keeps element types whose class name
     * lies in the kd.bos.metadata.entity package. Each item uses the class name as both id and
     * value, with the localized element name as caption. Entries with blank names are skipped, and
     * duplicates across model types are not removed.
     */
    private static void buildControlFieldTypeComboEdit(ComboEdit comboEdit, Set<String> modelTypeSet) {
        // An early return here leaves the combo's existing items and required flag unchanged.
        if (null == comboEdit || null == modelTypeSet || modelTypeSet.isEmpty()) {
            return;
        }
        List<ComboItem> comboItemList = new ArrayList<>(10);
        ComboItem comboItem = null;
        //模型类型
        for (String modelType : modelTypeSet) {
            if (StringUtils.isEmpty(modelType)) {
                continue;
            }
            DomainModelType domainModelType = DomainModelType.getDomainModelType(modelType);
            List<Category> categories = domainModelType.getCategories();
            if (CollectionUtils.isEmpty(categories)) {
                continue;
            }
            // 控件类型
            for (Category category : categories) {
                List<ElementType> elementTypes = category.getElementTypes();
                if (null == elementTypes || elementTypes.isEmpty()) {
                    continue;
                }
                // 控件分类下面的元素类型
                for (ElementType elementType : elementTypes) {

                    String className = elementType.getClassName();
                    LocaleString localeString = elementType.getName();
                    if (StringUtils.isEmpty(className) || null == localeString) {
                        continue;
                    }
                    String name = localeString.getLocaleValue();
                    if (StringUtils.isEmpty(name)) {
                        continue;
                    }
                    // 仅保留元数据实体的类型
                    if (className.startsWith("kd.bos.metadata.entity")) {
                        comboItem = new ComboItem();
                        comboItem.setId(className);
                        comboItem.setValue(className);
                        comboItem.setCaption(new LocaleString(name));
                        comboItemList.add(comboItem);
                    }

                }
            }
        }
        // When a non-empty model set yields no matching element types, the combo is still marked
        // required and its items are replaced with an empty list.
        comboEdit.setMustInput(true);
        comboEdit.setComboItems(comboItemList);
    }
}
