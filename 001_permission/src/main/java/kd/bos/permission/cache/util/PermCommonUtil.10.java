package kd.bos.permission.cache.util;

import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.FieldName;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterObject;
import kd.bos.entity.filter.FilterRow;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.mvc.report.ReportView;
import kd.bos.org.model.BizViewQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.MenuHelper;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 权限缓存工具类
 */
public class PermCommonUtil {

    private static Log logger = LogFactory.getLog(PermCommonUtil.class);

    /**
     * 获取应用下未发布到系统云应用中的菜单ID
     *
     * @param appNum : 应用ID
     * @return 未发布的菜单ID列表
     */
    public static List<String> getNotPublishedMenuIdByAppNum(String appNum) {
        List<String> result = new ArrayList<String>(10);
        StringBuilder sql = new StringBuilder();
        // Selects menus that have a non-blank form whose entity design does not belong to an app
        // of either listed cloud.
        sql.append("SELECT mr.fid menuid,mr.fformid formid FROM t_meta_menuruntime mr ")
                .append("WHERE mr.fappid = ?  AND mr.fformid <> ' ' ")
                .append("AND NOT EXISTS (SELECT 1 FROM t_meta_entitydesign ed ")
                .append("JOIN t_meta_bizapp app ON ed.fbizappid = app.fid ")
                .append("JOIN t_meta_bizcloud bc ON (app.fbizcloudid = bc.fid AND bc.fid in('83bfebc800000bac', '0QLCSO6KKZC9')) WHERE ed.fnumber = mr.fformid) ");
        Object[] params = {appNum};
        // key:表单标识,value:菜单ID
        Map<String, String> formMenuMap = DB.query(DBRoute.meta, sql.toString(), params, rs -> {
            Map<String, String> map = new HashMap<String, String>(16);
            while (rs.next()) {
                String menuId = rs.getString(1);
                String formId = rs.getString(2);
                // Keyed by form, so if several menus open the same form, only the menu from the
                // last row is kept.
                map.put(formId, menuId);
            }
            return map;
        });
        // With no candidate menus, or no published apps, the method returns an empty list.
        if (formMenuMap.isEmpty()) {
            return result;
        }
        sql.setLength(0);
        sql.append("SELECT app.fid app_id FROM t_meta_bizapp app ")
                .append(" INNER JOIN t_meta_bizcloud cloud ON (cloud.FID = app.FBIZCLOUDID) ")
                .append(" WHERE app.fdeploystatus = '2' AND cloud.FID in('83bfebc800000bac', '0QLCSO6KKZC9') ");
        List<String> appIds = DB.query(DBRoute.meta, sql.toString(), null, rs -> {
            List<String> res = new ArrayList<String>(10);
            while (rs.next()) {
                res.add(rs.getString(1));
            }
            return res;
        });
        if (appIds.isEmpty()) {
            return result;
        }
        StringBuilder appIdsBuilder = new StringBuilder("(");
        for (String bizappId : appIds) {
            if (StringUtils.isNotEmpty(bizappId)) {
                appIdsBuilder.append('\'').append(bizappId).append("',");
            }
        }
        // Removes the trailing comma, so ids a and b give ('a','b').
        appIdsBuilder.deleteCharAt(appIdsBuilder.length() - 1).append(')');
        Set<String> formIds = formMenuMap.keySet();
        Map<String, String> menuFormNum2EntNumMap = MenuHelper.getMenuFormNum2EntNumMap(formIds);
        Set<String> entAndFormEnumSet = menuFormNum2EntNumMap.values().stream().collect(Collectors.toSet());
        // Joined with "','" and wrapped in "('" … "')" below, so {x, y} gives ('x','y').
        String entAndFormEnumSetStr = String.join("','", entAndFormEnumSet);
        sql.setLength(0);
        sql.append("SELECT boa.fbizobjid FROM t_perm_bizobjapp boa ").append("WHERE boa.fbizappid IN ")
                .append(appIdsBuilder).append(" AND boa.fbizobjid IN ('").append(entAndFormEnumSetStr).append("')");
        List<String> publishedEntNum = DB.query(DBRoute.permission, sql.toString(), null, rs -> {
            List<String> res = new ArrayList<String>(10);
            while (rs.next()) {
                res.add(rs.getString(1));
            }
            return res;
        });
        // 去掉已发布的实体,剩下的即为未发布的表单
        Iterator<Map.Entry<String, String>> iterator = menuFormNum2EntNumMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            String value = entry.getValue();
            if (publishedEntNum.contains(value)) {
                iterator.remove();
            }
        }
        List<String> notPublishedFormList = new ArrayList<String>(menuFormNum2EntNumMap.keySet());
        for (String notPublishedFormId : notPublishedFormList) {
            result.add(formMenuMap.get(notPublishedFormId));
        }
        return result;
    }

    @Deprecated
    public static List<String> getSysCloudApp() {
        return AdminSchemeHelper.queryAllSysApp(false, true);
    }

    /**
     * 清除用户的表单功能权限及数据权限缓存
     *
     * @param userIds            : 用户ID
     * @param entityIds          : 实体信息
     * @param entityIdsEmptyCall : 实体信息为空时是否清除用户全部数据权限缓存
     */
    public static void cancelShowForm(List<Long> userIds, List<Map<String, String>> entityIds,
            boolean entityIdsEmptyCall) {
        // Nothing is cleared unless change notices are enabled.
        if (isEnableAuthorityChangeNotice()) {
            try {
                // Separate try blocks, so a failure clearing form rights still lets data rights be
                // cleared.
                if (!CollectionUtils.isEmpty(userIds)) {
                    FormConfigFactory.cancelShowFormRights(userIds);
                }
            } catch (Exception e) {
                logger.error("[PermCommonUtil.cancelShowFormRights]清除领域缓存异常", e);
            }
            try {
                // If entityIds is empty and the flag is set, all data rights of the users are
                // cleared. If entityIds is given, only those entities are cleared. If entityIds is
                // empty without the flag, or there are no users, nothing is cleared.
                if (CollectionUtils.isEmpty(entityIds) && entityIdsEmptyCall && !CollectionUtils.isEmpty(userIds)) {
                    FormConfigFactory.cancelShowFormDataRights(userIds);
                } else if (!CollectionUtils.isEmpty(entityIds) && !CollectionUtils.isEmpty(userIds)) {
                    FormConfigFactory.cancelShowFormDataRights(userIds, entityIds);
                }
            } catch (Exception e) {
                logger.error("[PermCommonUtil.cancelShowFormDataRights]清除领域缓存异常", e);
            }
        }
    }

    public static boolean needCheckAdminPerm(String appId, String entityNum) {
        List<String> adminPermExcludedEntities = getAdminPermExcludedEntities();
        Set<String> domainChargeEntityRange = getDomainChargeEntityRange();
        // && binds tighter than ||, so this reads (system-cloud app and entity not excluded) or
        // (HR-cloud app and entity in the domain charge range). Both lists are queried before the
        // test, even when the first half alone decides.
        return isInSysCloud(appId) && !adminPermExcludedEntities.contains(entityNum)
                || inHrCloud(appId) && domainChargeEntityRange.contains(entityNum);
    }

    public static Set<String> getDomainChargeEntityRange() {
        String sql = " SELECT DISTINCT fentitynum FROM T_PERM_ADMINDOMAINRANGE; ";
        Set<String> changeRange = DB.query(DBRoute.permission, sql, null, rs -> {
            Set<String> result = new HashSet<String>(50);
            while (rs.next()) {
                result.add(rs.getString(1));
            }
            return result;
        });
        return changeRange;
    }

    /**
     * 根据格式标识及节点id获取节点ID上携带的信息
     *
     * @param prefix : 各节点标识，例如cloud#，app#，entity#，permitem#等格式标识
     * @param nodeId : 节点id，例如：cloud#({cloud})，app#({app})，entity#({entity})@({app})，permitem#({permItemId})@({entity})|({app})等格式
     * @return current param string array,etc permitem# --> {appId, entityNum, permItemId}
     */
    public static String[] getPermInfoFromNodeId(String prefix, String nodeId) {
        // Returns the parts in the order app, entity, item, which is the reverse of their order in
        // the id. For example, "permitem#p1@e1|a1" gives {a1, e1, p1} and "entity#e1@a1" gives
        // {a1, e1}. An unknown prefix returns null. Entity ids need '@', and permitem ids also
        // need '|' after it, or substring throws.
        String[] result = null;
        int first = nodeId.indexOf('#');
        int second = nodeId.indexOf('@');
        int third = nodeId.indexOf('|');
        switch (prefix) {
            case "cloud#":
                String cloudId = nodeId.substring(first + 1);
                result = new String[]{cloudId};
                break;
            case "app#":
                String appId = nodeId.substring(first + 1);
                result = new String[]{appId};
                break;
            case "entity#":
                String entityNum = nodeId.substring(first + 1, second);
                appId = nodeId.substring(second + 1);
                result = new String[]{appId, entityNum};
                break;
            case "permitem#":
                String permItemId = nodeId.substring(first + 1, second);
                entityNum = nodeId.substring(second + 1, third);
                appId = nodeId.substring(third + 1);
                result = new String[]{appId, entityNum, permItemId};
                break;
            default:
        }
        return result;
    }

    public static void buildUserTypeMulCombo(ComboEdit userTypeField) {
        // Only enabled, visible user types are listed, preset ones first and then by number. If
        // none are found, the field's existing items are left unchanged.
        QFilter filter = new QFilter("enable", "=", Boolean.TRUE)
                .and(new QFilter("isvisible", "=", Boolean.TRUE));
        QFilter[] filters = {filter};
        String order = "ispreset desc,number";
        DynamicObjectCollection typeList = QueryServiceHelper.query("bos_usertype", "id,name", filters, order);
        if (typeList == null || typeList.isEmpty()) {
            return;
        }
        List<ComboItem> propertyItems = new ArrayList<ComboItem>(typeList.size());
        for (DynamicObject obj : typeList) {
            ComboItem comboItem = new ComboItem();
            // The type id serves as both the item id and the stored value.
            comboItem.setId(obj.getString("id"));
            comboItem.setValue(obj.getString("id"));
            comboItem.setCaption(new LocaleString(obj.getString("name")));
            propertyItems.add(comboItem);
        }
        userTypeField.setComboItems(propertyItems);
    }

    /**
     * 将过滤条件转为可读的字符串
     *
     * @param filterObject
     * @return java.lang.String
     */
    public static String filterObjectToString(FilterObject filterObject) {
        final int COMPARETYPE_FIELDCOMPARE = 9;
        try {
            String finalStr = "";
            if (filterObject == null) {
                return finalStr;
            }
            List<FilterRow> filterRows = filterObject.getFilterRows();
            if (filterRows == null || filterRows.isEmpty()) {
                return finalStr;
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < filterRows.size(); i++) {
                FilterRow filterRow = filterRows.get(i);
                // Rows without a field or compare type are skipped whole, brackets included.
                if (filterRow == null) {
                    continue;
                }
                FilterField filterField = filterRow.getFilterField();
                if (filterField == null) {
                    continue;
                }
                CompareType compareType = filterRow.getCompareType();
                if (compareType == null) {
                    continue;
                }
                // 添加左括号
                String leftBracket = filterRow.getLeftBracket();
                sb.append(leftBracket);
                String fieldName = filterField.getCaption().getLocaleValue();
                sb.append(fieldName);
                int groupId = compareType.getGroupId();
                String compareTypeName = compareType.getName().getLocaleValue();
                sb.append(' ').append(compareTypeName);
                StringBuilder sbValue = new StringBuilder(8);
                List<String> value = filterRow.getValue();
                if (value != null && !value.isEmpty()) {
                    for (String valueStr : value) {
                        if (StringUtils.isEmpty(valueStr)) {
                            continue;
                        }
                        // In a field-to-field compare, each value is a field key. It is shown by
                        // its caption, and the raw key is kept if the lookup fails.
                        if (COMPARETYPE_FIELDCOMPARE == groupId) {
                            try {
                                FieldName ormFieldName = EntityTypeUtil.getORMFieldName(valueStr, filterObject.getDataType());
                                if (null != ormFieldName) {
                                    // 字段比较时找到对应的fieldName
                                    valueStr = ormFieldName.getFieldCaption().getLocaleValue();
                                }
                            } catch (Exception e) {
                                logger.error(e);
                            }
                        }
                        sbValue.append(valueStr).append(',');
                    }
                    if (sbValue.length() > 0) {
                        sbValue.deleteCharAt(sbValue.length() - 1);
                        // One value gives "field op v". Several give "field op (v1,v2)". A single
                        // value that itself contains a comma is also put in brackets.
                        if (sbValue.indexOf(",") != -1) {
                            sb.append(" (").append(sbValue).append(')');
                        } else {
                            sb.append(' ').append(sbValue);
                        }
                    }
                }
                // 添加右括号
                String rightBracket = filterRow.getRightBracket();
                sb.append(rightBracket);
                if (i != filterRows.size() - 1) {
                    String logicName = filterRow.getLogic().getName();
                    sb.append(' ').append(logicName).append(' ');
                }
            }
            return sb.toString();
        } catch (Exception e) {
            logger.error(e);
        }
        // Any failure returns this fixed text instead of a partial string.
        return "Exception Occur, more detail in monitor log.";
    }

    /**
     * 构建当前实体的实体类型以及其子实体类型
     *
     * @param originalEntityType : 当前原始实体类型
     * @param entryFieldMap      : 子实体集合field映射关系，key:子集合标识,value:子集合中的字段标识
     * @return new data entity type med up with both main entity fields and entry fields
     */
    public static MainEntityType getNewEntityType(MainEntityType originalEntityType, Map<String, String> entryFieldMap) {
        // With no entry fields or no control types, the passed type is returned as is.
        if (null == entryFieldMap || entryFieldMap.isEmpty()) {
            return originalEntityType;
        }
        // Same request as buildDimTypeItemClassType makes on non-report pages: tree filter "1",
        // with bos_objecttype excluded.
        PermCtrlTypeReq permCtrlTypeReq = new PermCtrlTypeReq(Sets.newHashSet("1"), null, null, Sets.newHashSet("bos_objecttype"), null);
        List<PermCtrlType> permCtrlTypeList = IsoDimHelper.getPermCtrlTypeList(permCtrlTypeReq);
        if (null == permCtrlTypeList || permCtrlTypeList.isEmpty()) {
            return originalEntityType;
        }

        // If an exception occurs before the clone is made, the original type is returned
        // unchanged.
        MainEntityType newEntityType = originalEntityType;
        try {
            String entNum;
            //构建组织管控实体类型
            Map<String, DynamicObjectType> entNumEntTypeMap = new HashMap<String, DynamicObjectType>(permCtrlTypeList.size());
            for (PermCtrlType permCtrlType : permCtrlTypeList) {
                entNum = permCtrlType.getBizobjectid();
                try {
                    MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entNum);
                    // A dim type without metadata is logged and skipped, so it is simply missing
                    // from the merged item types.
                    if (dataEntityType == null) {
                        throw new IllegalArgumentException("Perm DimType [" + entNum + "] Not Found ");
                    }
                    entNumEntTypeMap.put(entNum, dataEntityType);
                } catch (Exception e) {
                    logger.info("PermCommonUtil.getNewEntityType,{}", e.getMessage());
                }
            }
            //构建最新的实体元数据类型
            newEntityType = (MainEntityType) originalEntityType.clone();
            //构建子单据体对应字段的组织类型
            EntryProp entryProp;
            ItemClassTypeProp itemClassTypeProp;
            Map<String, DynamicObjectType> itemClassTypeMap;
            for (Map.Entry<String, String> entryField : entryFieldMap.entrySet()) {
                entNum = entryField.getKey();
                String value = entryField.getValue();
                // The key must name an EntryProp, and the value must name an ItemClassTypeProp
                // inside that entry. Any mismatch throws and is caught below. The method then
                // returns the clone with only the entries processed so far.
                entryProp = (EntryProp) newEntityType.getProperty(entNum);
                itemClassTypeProp = (ItemClassTypeProp) entryProp.getDynamicCollectionItemPropertyType().getProperty(value);
                itemClassTypeMap = itemClassTypeProp.getItemTypes();
                itemClassTypeMap.putAll(entNumEntTypeMap);
            }
        } catch (Exception ex) {
            logger.info("PermCommonUtil.getNewEntityType", ex);
        }
        return newEntityType;
    }

    /**
     * 构建组织维度字段和设置数据源
     *
     * @param dimTypeField :维度字段
     */
    public static void buildDimTypeItemClassType(ItemClassTypeEdit dimTypeField) {
        Set<String> sysTreeFilterSet = null;
        // Report pages pass no tree filter and so list control types of every tree. Other pages
        // only list tree "1".
        boolean isReportPage = dimTypeField.getView() instanceof ReportView;
        if (!isReportPage) {
            sysTreeFilterSet = Sets.newHashSet("1");
        }
        Set<String> excludeBizEntNumSet = new HashSet<String>(2);
        excludeBizEntNumSet.add("bos_objecttype");
        PermCtrlTypeReq permCtrlTypeReq = new PermCtrlTypeReq(sysTreeFilterSet, null, null, excludeBizEntNumSet, null);
        List<PermCtrlType> permCtrlTypeList = IsoDimHelper.getPermCtrlTypeList(permCtrlTypeReq);
        List<ComboItem> propertyItems = new ArrayList<ComboItem>(permCtrlTypeList.size());
        ItemClassTypeProp property = (ItemClassTypeProp) dimTypeField.getProperty();
        Map<String, DynamicObjectType> itemTypes = property.getItemTypes();
        String entNum;
        //业务对象类型标识列表
        List<String> baseEntityIds = new ArrayList<String>(permCtrlTypeList.size());
        for (PermCtrlType permCtrlType : permCtrlTypeList) {
            entNum = permCtrlType.getBizobjectid();
            // Every returned type goes into baseEntityIds, even one whose metadata is missing.
            // Combo items and itemTypes only get the found ones.
            baseEntityIds.add(entNum);
            try {
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entNum);
                if (dataEntityType == null) {
                    throw new IllegalArgumentException("Perm DimType " + entNum + " Not Found ");
                }
                ComboItem comboItem = new ComboItem();
                comboItem.setId(entNum);
                comboItem.setValue(entNum);
                comboItem.setCaption(new LocaleString(permCtrlType.getName()));
                itemTypes.put(entNum, dataEntityType);
                propertyItems.add(comboItem);
            } catch (Exception e) {
                logger.info("Perm DimType " + entNum + " Not Found ");
            }
        }
        dimTypeField.setComboItems(propertyItems);
        property.setBaseEntityIds(baseEntityIds);
    }

    /**
     * 跳转到已经打开的页面
     *
     * @param newPageId :查找到的逻辑ID
     * @param curPage   :当前的View
     */
    public static void redirectToExistedPage(String newPageId, IFormView curPage) {
        //跳转到新的显示页面
        String parentPageId = curPage.getFormShowParameter().getParentPageId();
        if (StringUtils.isNotEmpty(parentPageId)) {
            IFormView parentView = curPage.getViewNoPlugin(parentPageId);
            //如果上级视图已存在，则重定向页签到指定页面
            if (parentView != null) {
                // Looks for the main tab in the parent view, and if it is not there, in the
                // grandparent only. If neither has it, nothing happens.
                Tab tab = parentView.getControl("_submaintab_");
                if (tab != null) {
                    tab.activeTab(newPageId);
                    // Sends the parent's pending actions, so the client actually switches to the
                    // activated tab.
                    curPage.sendFormAction(parentView);
                } else {
                    logger.info("parentView的tab控件为null,再取上一层的View的Tab");
                    parentPageId = parentView.getFormShowParameter().getParentPageId();
                    if (StringUtils.isNotEmpty(parentPageId)) {
                        parentView = parentView.getViewNoPlugin(parentPageId);
                        if (parentView != null) {
                            tab = parentView.getControl("_submaintab_");
                            if (tab != null) {
                                tab.activeTab(newPageId);
                                curPage.sendFormAction(parentView);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 根据组织视图编码获取视图ID
     *
     * @param orgViewNumber : 组织视图编码
     * @return 视图ID,未找到时返回null
     */
    public static Long getViewIdByNumber(String orgViewNumber) {
        BizViewQueryParam bizViewQueryParam = new BizViewQueryParam();
        bizViewQueryParam.setCustomFilter(new QFilter("number", "=", orgViewNumber));
        Map<Object, DynamicObject> viewMap = OrgUnitServiceHelper.getView(bizViewQueryParam);
        if (null == viewMap || viewMap.isEmpty()) {
            return null;
        }
        // If several views share the number, the first key the map yields is returned. The key is
        // cast to Long.
        Iterator<Object> iterator = viewMap.keySet().iterator();
        if (iterator.hasNext()) {
            return (Long) iterator.next();
        }
        return null;
    }

    /**
     * 校验当前用户能否打开超级用户页面
     *
     * @return 不能打开时的提示信息,能打开时返回空串
     */
    public static String validateOpenSuperUserPage() {
        DynamicObject enableAdminScheme = QueryServiceHelper.queryOne("perm_adminscheme", "id",
                new QFilter[]{new QFilter("enable", "=", '1')});
        long enableAdminSchemeId = enableAdminScheme.getLong("id");
        StringBuilder sql = new StringBuilder("select ul.fid,ul.ftruename ")
                .append("from t_perm_adminschemeentry adse ");
        // 该方案不按明细中的实体过滤
        if (586817719983145984L != enableAdminSchemeId) {
            sql.append("join t_perm_adminschemedetail adsd on adse.fentryid = adsd.fentryid ");
        }
        // Concatenating '' makes fadmintype a string so it can be compared with fadmintag. Users
        // without a t_sec_user_l row in the current language are left out of the result.
        sql.append("join t_perm_useradmintag uat on adse.fadmintype||'' = uat.fadmintag ")
                .append("join t_sec_user_l ul on (ul.fid = uat.fuserid and ul.flocaleid = ?) ")
                .append("where adse.fid = ? ");
        if (586817719983145984L != enableAdminSchemeId) {
            sql.append("and adsd.fentitynum = 'perm_superusercard'  ");
        }
        Object[] param = {RequestContext.get().getLang().name(), enableAdminSchemeId};
        Map<Long, String> userIdNameMap = DB.query(DBRoute.permission, sql.toString(), param, resultSet -> {
            Map<Long, String> result = new HashMap<Long, String>(3);
            while (resultSet.next()) {
                result.put(resultSet.getLong("fid"), resultSet.getString("ftruename"));
            }
            return result;
        });
        // There are three outcomes. If the current user is in the list, the method returns "". If
        // the list is not empty but lacks the user, the message names the allowed users. If the
        // list is empty, nobody may open the page.
        if (!userIdNameMap.isEmpty() && !userIdNameMap.containsKey(RequestContext.get().getCurrUserId())) {
            Collection<String> userNames = userIdNameMap.values();
            StringBuilder userNamesStr = new StringBuilder();
            for (String userName : userNames) {
                userNamesStr.append("“").append(userName).append("”、");
            }
            // Drops the trailing "、", so two names give “A”、“B”.
            userNamesStr.deleteCharAt(userNamesStr.length() - 1);
            return ResManager.loadKDString("您无法使用该功能，只有%s才可以使用。",
                    "PermCommonUtil_4", "bos-permission-cache", new Object[]{userNamesStr.toString()});
        }
        if (userIdNameMap.isEmpty()) {
            return ResManager.loadKDString("您无法使用该功能。", "PermCommonUtil_5",
                    "bos-permission-cache", new Object[0]);
        }
        return "";
    }
}
