/*
 * Shows which clouds, apps and forms one role can control, with one tab per permission-control
 * dimension and a list showing the current tab's entities. afterCreateNewData builds the tabs from
 * the opener's "roleDimTypeList" parameter, and selecting a tab refreshes the list. The inner data
 * provider reads the role id and role type from the show parameters, fetches that role's entities
 * for the current tab's dimension, then filters, sorts and pages them in memory into rows of type
 * perm_cloudappentform. setFilter and the provider share the page cache: setFilter stores the
 * serialized filters under "roleRightOverviewBilllist@@filter" before the provider reads them, and
 * the provider stores the total under "maxCount" for getMaxCount.
 */
package kd.bos.permission.formplugin.plugin;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.list.QueryResult;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.PermBusiRoleHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.model.perm.Entity;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.util.StringUtils;

/*
 * 角色授权总览插件
 */
public class RoleRightOverviewPlugin extends AbstractListPlugin implements TabSelectListener {
    /**
     * Used only by the comparator in sortAndSub to record entities whose sort fields are empty.
     */
    private static Log logger = LogFactory.getLog(RoleRightOverviewPlugin.class);

    /**
     * Resource project passed to every ResManager.loadKDString call for the column captions.
     */
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";//系统类型

    private static final String ROLERIGHTOVERVIEW_BILLLIST = "roleRightOverviewBilllist";

    private static final String TABAP = "tabap";
    private static final String BILLLISTAP = "billlistap";

    private static final String cloudname = "cloudname";//云名称
    private static final String appnum = "appnum";//应用编码
    private static final String appname = "appname";//应用名称
    private static final String entnum = "entnum";//业务对象编码
    private static final String entname = "entname";//表单名称

    /**
     * Page-cache key for the filtered total that getData writes and getMaxCount reads.
     */
    private static final String MAX_COUNT = "maxCount";

    /**
     * Each row holds a caption, a field key and a visibility flag. The field key becomes the
     * column key, the property set on each row in getData, and the property or order field that
     * filterData and sortAndSub match.
     */
    private static final String[][] listColumns = {
            {ResManager.loadKDString("云", "RoleRightOverviewPlugin_0", SYSTEM_TYPE), cloudname, "true"},
            {ResManager.loadKDString("应用编码", "RoleRightOverviewPlugin_1", SYSTEM_TYPE), appnum, "false"},
            {ResManager.loadKDString("应用", "RoleRightOverviewPlugin_2", SYSTEM_TYPE), appname, "true"},
            {ResManager.loadKDString("业务对象编码", "RoleRightOverviewPlugin_3", SYSTEM_TYPE), entnum, "false"},
            {ResManager.loadKDString("表单", "RoleRightOverviewPlugin_4", SYSTEM_TYPE), entname, "true"}
    };

    /**
     * 创建列表列时，动态设置列
     */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Appends the five columns, in array order, to the list the event already holds.
        List<IListColumn> columns = args.getListColumns();
        for (String[] listColumn : listColumns) {
            columns.add(createListColumn(listColumn));
        }
    }

    private ListColumn createListColumn(String[] arr) {
        ListColumn listColumn = new ListColumn();
        String flag = arr[1];
        LocaleString caption = new LocaleString(arr[0]);
        listColumn.setCaption(caption);
        listColumn.setFieldName(flag);
        listColumn.setKey(flag);
        listColumn.setListFieldKey(flag);
        listColumn.setColumnFilter(true);
        listColumn.setBlankFieldCanOrderAndFilter(true);
        listColumn.setColumnOrder(true);
        // Only the third element "true" selects 11; any other text selects 0, so the two code
        // columns get 0 and cloud, app and form get 11.
        listColumn.setVisible(Objects.equals("true", arr[2]) ? 11 : 0);
        return listColumn;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Copied into a set so duplicate dimension keys give a single tab and initDimTab can
        // remove "bos_org" without touching the parameter list.
        List<String> roleDimTypeList = (List<String>)getView().getFormShowParameter().getCustomParam("roleDimTypeList");

        Set<String> dimTypes = new HashSet<>(roleDimTypeList);

        initDimTab(dimTypes);
    }

    private void initDimTab(Set<String> dimTypes) {
        Tab tab = this.getControl(TABAP);

        // With no dimensions no tabs are added, so no tab is selected and the provider's current
        // tab comes from the form as designed.
        if(dimTypes == null || dimTypes.isEmpty()) {
            return;
        }

        //存储所有创建的tab页key
        List<String> allTabKeys = new ArrayList<>(10);

        List<Map<String, Object>> items = new ArrayList<>(10);
        PermCtrlTypeReq permCtrlTypeReq = new PermCtrlTypeReq(null, null, null, null, null);
        List<PermCtrlType> permCtrlTypeList = IsoDimHelper.getPermCtrlTypeList(permCtrlTypeReq);//获取所有权限控制维度
        // Appended to every tab name, after the dimension name.
        String permFormDesc = ConstantsHelper.getPermFormDesc();
        //微
        String weiDesc = ConstantsHelper.getWeiDesc();

        //组织
        if(dimTypes.remove("bos_org")) {
            // The organization tab is always placed first. Because remove took "bos_org" out of
            // dimTypes, the loop below cannot add it a second time even if it is a control type.
            TabPageAp tabPageAp = new TabPageAp();
            tabPageAp.setKey("bos_org");
            tabPageAp.setName(new LocaleString( IsoDimHelper.getCtrlTypeName("bos_org") + permFormDesc));
            items.add(tabPageAp.createControl());
            //添加组织tab
            allTabKeys.add("bos_org");
        }

        // Tabs after the organization one follow the order of the control-type list, not the
        // parameter order; a requested key missing from that list gets no tab.
        for (PermCtrlType permCtrlType : permCtrlTypeList) {
            String number = permCtrlType.getBizobjectid();
            if(dimTypes.contains(number)) {
                String name = permCtrlType.getName();
                TabPageAp tabPageAp = new TabPageAp();
                tabPageAp.setKey(number);
                // Only the "bos_objecttype" dimension gets weiDesc in front of its name.
                if(Objects.equals("bos_objecttype", number)) {//前缀加“微”
                    tabPageAp.setName(new LocaleString(weiDesc + name + permFormDesc));
                } else {
                    tabPageAp.setName(new LocaleString( name + permFormDesc));
                }

                items.add(tabPageAp.createControl());
                allTabKeys.add(number);
            }
        }
        // All tab pages are added in one call after they are built.
        tab.addControls(items);//添加tab页

        //默认选中第一个tab
        int size = allTabKeys.size();
        // Selects the organization tab if it was created, otherwise the first matching control
        // type; nothing is selected when no tab was created.
        if(size > 0) {
            String firstTabKey = allTabKeys.get(0);
            tab.selectTab(firstTabKey);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Registering this plugin lets tabSelected refresh the list whenever the user switches
        // dimension.
        super.registerListener(e);
        Tab dimTab = this.getControl(TABAP);
        dimTab.addTabSelectListener(this);
    }

    @Override
    public void initialize() {
        super.initialize();
        // Routes the list's column, data-provider and filter events to this plugin's methods.
        BillList billlistap = this.getControl(BILLLISTAP);
        // 动态设置列表列
        billlistap.addCreateListColumnsListener(this::beforeCreateListColumns);
        // 列表自定义设置服务端数据提供
        billlistap.addCreateListDataProviderListener(this::beforeCreateListDataProvider);
        billlistap.addSetFilterListener(this::setFilter);//自定义过滤
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // A new provider is made each time the list asks for one, but all of them share this
        // page's cache and so see the same filter and count entries.
        args.setListDataProvider(new RoleRightOverviewProvider(this.getPageCache()));
    }

    /*
     * 过滤条件设置
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Must stay equal to ROLERIGHTOVERVIEW_BILLLIST + "@@" + "filter" as built in getQfilter.
        String key = "roleRightOverviewBilllist@@filter";
        List<QFilter> qFilters = e.getQFilters();
        if (CollectionUtils.isEmpty(qFilters)){
            // An empty string makes getQfilter return null, so filterData returns every entity
            // unchanged.
            this.getPageCache().put(key, "");
        }else {
            List<String> qfilterStrs = new ArrayList<>(qFilters.size());
            for (QFilter qfilter : qFilters) {
                // Nested filters are flattened: each nest is serialized as its own entry, then
                // clearNests strips them from the parent (and so from the event's filter) before
                // the parent is serialized. filterData requires every entry to match.
                List<QFilter.QFilterNest> nests = qfilter.getNests(true);
                if (!CollectionUtils.isEmpty(nests)) {
                    for (QFilter.QFilterNest nest : nests) {
                        qfilterStrs.add(nest.getFilter().toSerializedString());
                    }
                    qfilter.clearNests();
                }
                String serializedFilter = qfilter.toSerializedString();
                qfilterStrs.add(serializedFilter);
            }
            // The cache stores one JSON list of serialized filter strings, which getQfilter reads
            // back in the same order.
            String qfilterStr = SerializationUtils.toJsonString(qfilterStrs);
            this.getPageCache().put(key, qfilterStr);
        }
    }

    public void tabSelected(TabSelectEvent tabSelectEvent) {
        BillList billlistap = this.getControl(BILLLISTAP);
        // Refreshing makes the provider read the newly selected tab key as its dimension.
        billlistap.refresh();
    }

    /**
     * 数据提供者，按角色和当前维度读取可控实体数据
     */
    private class RoleRightOverviewProvider extends ListDataProvider {
        private IPageCache pageCache;

        public RoleRightOverviewProvider(IPageCache pageCache) {
            this.pageCache = pageCache;
        }

        /**
         * Returns the total from the latest getData call, or 0 before any call has stored it.
         */
        public int getMaxCount() {
            String maxCount = pageCache.get(MAX_COUNT);
            return StringUtils.isEmpty(maxCount ) ? 0 : Integer.parseInt(maxCount);
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            //当前维度控制类型
            String curDimTabCtrlType = getCurDimTabCtrlType();
            //主键信息
            String rId = (String)RoleRightOverviewPlugin.this.getView().getFormShowParameter().getCustomParam("rId");
            // Both parameters come from the opener; each helper below is given singleton sets of
            // this role id and the current tab key.
            String roleType = (String)RoleRightOverviewPlugin.this.getView().getFormShowParameter().getCustomParam("roleType");

            //角色列表
            Set<String> rIds = Sets.newHashSet(rId);

            //当前维度
            Set<String> dimTypes = Sets.newHashSet(curDimTabCtrlType);
            //根据角色、维度获取可控实体列表
            Map<String, Map<String, Set<Entity>>> roleDimTypeEntityMap = null;
            // "comrole" uses PermRoleHelper and "busirole" uses PermBusiRoleHelper; any other role
            // type leaves the map null and gives an empty page.
            if(Objects.equals("comrole", roleType)) {//公共角色
                roleDimTypeEntityMap = PermRoleHelper.getRoleDimTypeEntityMap(rIds, dimTypes);
            } else if(Objects.equals("busirole", roleType)) {
                roleDimTypeEntityMap = PermBusiRoleHelper.getRoleDimTypeEntityMap(rIds, dimTypes);
            }
            // Each of the three guards sets the count to 0 and returns an empty collection,
            // whether the role, the dimension or its entity set is absent.
            if(null == roleDimTypeEntityMap || roleDimTypeEntityMap.isEmpty()) {
                getQueryResult().setDataCount(0);
                getQueryResult().setCollection(null);
                return new DynamicObjectCollection(new DynamicObjectType(), null);
            }
            // The map is keyed first by role id, then by dimension key.
            Map<String, Set<Entity>> roleDimTypeEntity = roleDimTypeEntityMap.get(rId);
            if(null == roleDimTypeEntity || roleDimTypeEntity.isEmpty()) {
                getQueryResult().setDataCount(0);
                getQueryResult().setCollection(null);
                return new DynamicObjectCollection(new DynamicObjectType(), null);
            }
            Set<Entity> entities = roleDimTypeEntity.get(curDimTabCtrlType);
            if(null == entities || entities.isEmpty()) {
                getQueryResult().setDataCount(0);
                getQueryResult().setCollection(null);
                return new DynamicObjectCollection(new DynamicObjectType(), null);
            }

            //过滤
            Set<Entity> afterFilterSet = filterData(entities, pageCache, ROLERIGHTOVERVIEW_BILLLIST);
            //排序分页
            String orderByExpr = getOrderByExpr();
            // Paging happens after filtering and sorting, so start and limit index into the
            // filtered, ordered list.
            List<Entity> afterSortAndSub = sortAndSub(afterFilterSet, start, limit, orderByExpr);


            //将实体列表数据根据分页处理，填充到动态列表的数据中
            DynamicObjectType itemType = EntityMetadataCache.getDataEntityType("perm_cloudappentform");
            //动态列表的数据集合
            DynamicObjectCollection resultDoc = new DynamicObjectCollection(itemType, null);
            // Each entity becomes one row whose properties use the same keys as the list columns.
            DynamicObject dyn = null;
            for (Entity entity : afterSortAndSub) {
                dyn = new DynamicObject(itemType);
                dyn.set(cloudname, entity.getCloudName());
                dyn.set(appnum, entity.getAppNumber());
                dyn.set(appname, entity.getAppName());
                dyn.set(entnum, entity.getEntityNumber());
                dyn.set(entname, entity.getEntityName());
                resultDoc.add(dyn);
            }
            //设置列表数据
            QueryResult queryResult = getQueryResult();
            // The count is taken before paging. For example, 45 matches with start 20 and limit 20
            // give 20 rows but a count of 45, so the pager still shows the full total.
            int dataCount = afterFilterSet.size();
            queryResult.setDataCount(dataCount);
            queryResult.setCollection(resultDoc);
            // Stored so getMaxCount can return the filtered total without running the query again.
            pageCache.put(MAX_COUNT, String.valueOf(dataCount));
            return resultDoc;
        }
    }

    private List<Entity> sortAndSub(Set<Entity> entities, int start, int limit, String orderByExpr) {
        // With no order expression, rows are sorted by a key built from the cloud, app and entity
        // ids, then skipped and limited.
        if(StringUtils.isEmpty(orderByExpr)) {
            return entities.stream()
                    .sorted(Comparator.comparing(x -> x.getCloudId() + x.getAppId() + x.getEntityId()))
                    .skip(start).limit(limit).collect(Collectors.toList());
        }
        // Only the first clause is used. It is split on a space into field and direction, for
        // example "appname desc" gives field appname and type desc.
        final String[] orderClauses = orderByExpr.split(",");
        return entities.stream()
                .sorted((o1, o2) -> {
                    String orderStr = orderClauses[0];
                    String [] orderParts = orderStr.split(" ");
                    String orderField = orderParts[0];
                    String orderType = orderParts[1];

                    // Ids joined with "|" feed the log lines and the comparison for a field that
                    // is not a column key.
                    String o1Id = o1.getCloudId() +"|" + o1.getAppId() +"|" + o1.getEntityId();
                    String o2Id = o2.getCloudId() +"|" + o2.getAppId() +"|" + o2.getEntityId();

                    // Empty sort fields are only logged with both entities' ids; the comparison
                    // below still runs on the values as they are.
                    String o1CloudName = o1.getCloudName();
                    if(StringUtils.isEmpty(o1CloudName)) {
                        logger.error("sortAndSub null,o1CloudName:{}, o1Id:{}, o2Id:{}", o1CloudName, o1Id, o2Id);
                    }
                    String o2CloudName = o2.getCloudName();
                    if(StringUtils.isEmpty(o2CloudName)) {
                        logger.error("sortAndSub null,o2CloudName:{}, o1Id:{}, o2Id:{}", o2CloudName, o1Id, o2Id);
                    }

                    String o1AppNumber = o1.getAppNumber();
                    if(StringUtils.isEmpty(o1AppNumber)) {
                        logger.error("sortAndSub null,o1AppNumber:{}, o1Id:{}, o2Id:{}", o1AppNumber, o1Id, o2Id);
                    }
                    String o2AppNumber = o2.getAppNumber();
                    if(StringUtils.isEmpty(o2AppNumber)) {
                        logger.error("sortAndSub null,o2AppNumber:{}, o1Id:{}, o2Id:{}", o2AppNumber, o1Id, o2Id);
                    }

                    String o1AppName = o1.getAppName();
                    if(StringUtils.isEmpty(o1AppName)) {
                        logger.error("sortAndSub null,o1AppName:{}, o1Id:{}, o2Id:{}", o1AppName, o1Id, o2Id);
                    }
                    String o2AppName = o2.getAppName();
                    if(StringUtils.isEmpty(o2AppName)) {
                        logger.error("sortAndSub null,o2AppName:{}, o1Id:{}, o2Id:{}", o2AppName, o1Id, o2Id);
                    }

                    String o1EntityNumber = o1.getEntityNumber();
                    if(StringUtils.isEmpty(o1EntityNumber)) {
                        logger.error("sortAndSub null,o1EntityNumber:{}, o1Id:{}, o2Id:{}", o1EntityNumber, o1Id, o2Id);
                    }
                    String o2EntityNumber = o2.getEntityNumber();
                    if(StringUtils.isEmpty(o2EntityNumber)) {
                        logger.error("sortAndSub null,o2EntityNumber:{}, o1Id:{}, o2Id:{}", o2EntityNumber, o1Id, o2Id);
                    }

                    String o1EntityName = o1.getEntityName();
                    if(StringUtils.isEmpty(o1EntityName)) {
                        logger.error("sortAndSub null,o1EntityName:{}, o1Id:{}, o2Id:{}", o1EntityName, o1Id, o2Id);
                    }
                    String o2EntityName = o2.getEntityName();
                    if(StringUtils.isEmpty(o2EntityName)) {
                        logger.error("sortAndSub null,o2EntityName:{}, o1Id:{}, o2Id:{}", o2EntityName, o1Id, o2Id);
                    }

                    // Any direction other than "desc" compares o1 to o2 (ascending string order)
                    // and "desc" compares o2 to o1 (descending string order).
                    if(!"desc".equals(orderType)) {
                        if(cloudname.equals(orderField)) {
                            return o1CloudName.compareTo(o2CloudName);
                        } else if(appnum.equals(orderField)) {
                            return o1AppNumber.compareTo(o2AppNumber);
                        } else if(appname.equals(orderField)) {
                            return o1AppName.compareTo(o2AppName);
                        } else if(entnum.equals(orderField)) {
                            return o1EntityNumber.compareTo(o2EntityNumber);
                        } else if(entname.equals(orderField)) {
                            return o1EntityName.compareTo(o2EntityName);
                        } else {
                            // An order field that matches no column falls back to the joined id
                            // string, for example "c1|a1|e1" sorting before "c1|a2|e0".
                            return o1Id.compareTo(o2Id);
                        }
                    } else {
                        if(cloudname.equals(orderField)) {
                            return o2CloudName.compareTo(o1CloudName);
                        } else if(appnum.equals(orderField)) {
                            return o2AppNumber.compareTo(o1AppNumber);
                        } else if(appname.equals(orderField)) {
                            return o2AppName.compareTo(o1AppName);
                        } else if(entnum.equals(orderField)) {
                            return o2EntityNumber.compareTo(o1EntityNumber);
                        } else if(entname.equals(orderField)) {
                            return o2EntityName.compareTo(o1EntityName);
                        } else {
                            return o1Id.compareTo(o2Id);
                        }
                    }
                })
                .skip(start)
                .limit(limit)
                .collect(Collectors.toList());
    }

    /**
     * 过滤
     */
    private Set<Entity> filterData(Set<Entity> entities, IPageCache pageCache, String keyFlag) {
        // Filters come from the page cache that setFilter wrote; when there are none, the original
        // set is returned as is.
        QFilter[] qFilters = getQfilter(pageCache, keyFlag);
        if(null == qFilters || 0 == qFilters.length) {
            return entities;
        }

        // Each filter whose property is a column key tests the matching entity field with
        // StrUtil.matchV, using the filter's compare operator and value.
        entities = entities.stream().filter(x -> {
            boolean finalMatch = true;
            // oneMatch is still true when each new filter starts, because a false result returns
            // at once. A filter on any other property therefore never excludes an entity.
            boolean oneMatch = true;
            for (QFilter filter : qFilters) {
                String property = filter.getProperty();
                String cp = filter.getCP();
                Object value = filter.getValue();
                if(cloudname.equals(property)) {
                    oneMatch = StrUtil.matchV(x.getCloudName(), cp, value);
                }

                if(appnum.equals(property)) {
                    oneMatch = StrUtil.matchV(x.getAppNumber(), cp, value);
                }

                if(appname.equals(property)) {
                    oneMatch = StrUtil.matchV(x.getAppName(), cp, value);
                }

                if(entnum.equals(property)) {
                    oneMatch = StrUtil.matchV(x.getEntityNumber(), cp, value);
                }

                if(entname.equals(property)) {
                    oneMatch = StrUtil.matchV(x.getEntityName(), cp, value);
                }
                // All filters must hold; the first one that fails rejects the entity without
                // checking the rest.
                finalMatch = finalMatch && oneMatch;
                if(!finalMatch) {
                    return false;
                }
            }

            return true;
        }).collect(Collectors.toSet());

        return entities;
    }


    private static QFilter[] getQfilter(IPageCache pageCache, String keyFlag) {
        // Builds the same key that setFilter writes, for example
        // "roleRightOverviewBilllist@@filter".
        String key = keyFlag + "@@" + "filter";
        String filterJson = pageCache.get(key);
        QFilter[] filter = null;
        if (StringUtils.isNotEmpty(filterJson)) {
            // The cached JSON is a list of serialized filters, each turned back into a QFilter in
            // order. The method returns null when the entry is missing or empty.
            List<String> list = (List) SerializationUtils.fromJsonString(filterJson, List.class);
            filter = new QFilter[list.size()];
            int i = 0;
            for (String qfilterStr : list) {
                filter[i++] = QFilter.fromSerializedString(qfilterStr);
            }
        }
        return filter;
    }


    /**
     * 获取当前选中的tab（即当前维度控制类型）
     */
    private String getCurDimTabCtrlType() {
        Tab tab = this.getControl(TABAP);

        // The tab key is "bos_org" or a control type's bizobjectid, as set in initDimTab, and is
        // passed to the helpers as the dimension.
        String currentTab = tab.getCurrentTab();
        return currentTab;
    }

}
