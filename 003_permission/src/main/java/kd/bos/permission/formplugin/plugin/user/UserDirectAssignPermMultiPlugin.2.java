package kd.bos.permission.formplugin.plugin.user;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.IBillPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.AdminUserCache;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.model.Dim;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.AssignPermCacheUtil;
import kd.bos.permission.formplugin.util.FuncPermTreeUtil;
import kd.bos.permission.service.PermissionServiceImpl;
import kd.bos.util.StringUtils;

public class UserDirectAssignPermMultiPlugin  extends AbstractFormPlugin
        implements IBillPlugin, TreeNodeQueryListener, TreeNodeClickListener, TabSelectListener, RowClickEventListener, BeforeF7SelectListener, BeforeQuickAddNewListener, SearchEnterListener {


    private FuncPermTreeUtil funcPermTreeUtil;
    private AssignPermCacheUtil assignPermCacheUtil;

    /**
     * 数据规则tab选中事件
     */
    private void dataRuleTabSelected(String tabKey){
        getPageCache().put("lastClickDataRuleTab", tabKey);
        String sourceKey = getPageCache().get("lastEntryRowClick");
        String nodeId = getPageCache().get("lastClickDataRuleNode");

        Map<String, Map<String,String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
        Map<String, String> curDataRule = assignPermCurInfoMap.get("tree_datarule");

        String dimCurDataRuleStr = curDataRule.get(sourceKey);

        if (StringUtils.isEmpty(dimCurDataRuleStr)) {
            return;
        }

        // Layout after parsing: nodeId to setting group (e.g. "pgcache_datarule") to item key to
        // value.
        Map<String, Map<String, Map<String,String>>> dimCurDataRuleMap = (Map<String, Map<String, Map<String, String>>>)SerializationUtils.fromJsonString(dimCurDataRuleStr, Map.class);

        Map<String, Map<String,String>> curNodeSetting = dimCurDataRuleMap.get(nodeId);
        if (CollectionUtils.isEmpty(curNodeSetting)){
            return;
        }

        // Element 1 of the parsed node id is used as the entity number.
        String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
        String entityNum = nodeInfoArr[1];

        if ("tabpage_datarule".equals(tabKey)){
            // The entry is cleared before it is refilled, so rows from a previously clicked node
            // never remain, even when this node has no settings.
            getModel().deleteEntryData("datarule_entry");
            Map<String,String> dataRuleSetting = curNodeSetting.get("pgcache_datarule");
            if (!CollectionUtils.isEmpty(dataRuleSetting)){
                IDataModel dataModel = this.getModel();
                // beginInit and endInit bracket the batch row creation and must stay paired around
                // it.
                dataModel.beginInit();
                TableValueSetter vs = new TableValueSetter(new String[0]);
                vs.addField("permitem", new Object[0]);
                vs.addField("datarule", new Object[0]);
                for (Map.Entry<String, String> entry : dataRuleSetting.entrySet()) {
                    String value = entry.getValue();
                    // An empty value becomes a null rule instead of going to Long.valueOf, which
                    // throws NumberFormatException on an empty string.
                    if (StringUtils.isEmpty(value)) {
                        vs.addRow(new Object[]{entry.getKey(), null});
                        continue;
                    }
                    vs.addRow(new Object[]{entry.getKey(), Long.valueOf(entry.getValue())});
                }
                ((AbstractFormDataModel) dataModel).batchCreateNewEntryRow("datarule_entry", vs);
                dataModel.endInit();
                this.getView().updateView("datarule_entry");
            }
            //清bddatarule_entry
            getModel().deleteEntryData("bddatarule_entry");
            this.getView().updateView("bddatarule_entry");
        } else if ("tabpage_bddatarule".equals(tabKey)){
            Map<String, Map<String, String>> entityFieldNameMap = funcPermTreeUtil.getEntityFieldNameMap();
            Map<String, String> fieldNameMap = entityFieldNameMap.get(entityNum);
            // Field names are loaded lazily per entity and written back to the page cache, so
            // later requests reuse them.
            if (fieldNameMap == null){
                fieldNameMap = getEntityFieldNameInfo(entityNum);
                entityFieldNameMap.put(entityNum, fieldNameMap);
                getPageCache().putBigObject("entityFieldNameMap", SerializationUtils.toJsonString(entityFieldNameMap));
            }

            getModel().deleteEntryData("bddatarule_entry");
            Map<String,String> bdDataRuleSetting = curNodeSetting.get("pgcache_bddatarule");
            if (!CollectionUtils.isEmpty(bdDataRuleSetting)) {
                IDataModel dataModel = this.getModel();
                dataModel.beginInit();
                TableValueSetter vs = new TableValueSetter(new String[0]);
                vs.addField("bdpropkey", new Object[0]);
                vs.addField("bdpropname", new Object[0]);
                vs.addField("bdentity", new Object[0]);
                vs.addField("bddatarule", new Object[0]);
                for (Map.Entry<String, String> entry : bdDataRuleSetting.entrySet()) {
                    String value = entry.getValue();
                    // Each base-data rule value is stored as "propKey|entity|dataRuleId", e.g.
                    // "org|bos_org|123" gives key "org", entity "bos_org" and rule id 123. The
                    // pipe is escaped because split takes a regex.
                    String[] arr = value.split("\\|");
                    String propKey = arr[0];
                    String propEntity = arr[1];
                    Long dataRuleId = null;
                    String dataRuleIdStr = arr[2];
                    if (StringUtils.isNotEmpty(dataRuleIdStr)){
                        dataRuleId = Long.valueOf(dataRuleIdStr);
                    }
                    // bdPropName is null when the field key is not in the entity's name map.
                    String bdPropName = fieldNameMap.get(propKey);

                    vs.addRow(new Object[]{propKey, bdPropName, propEntity, dataRuleId});
                }
                ((AbstractFormDataModel) dataModel).batchCreateNewEntryRow("bddatarule_entry", vs);
                dataModel.endInit();
                this.getView().updateView("bddatarule_entry");
            }
            //清datarule_entry
            getModel().deleteEntryData("datarule_entry");
            this.getView().updateView("datarule_entry");
        }
    }

    /**
     * 字段权限tab选中事件
     */
    private void fieldTabSelected(String tabKey){
        getPageCache().put("lastClickFieldTab", tabKey);
        String sourceKey = getPageCache().get("lastEntryRowClick");
        String nodeId = getPageCache().get("lastClickFieldPermNode");

        Map<String, Map<String,String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
        Map<String, String> curFP = assignPermCurInfoMap.get("tree_fieldperm");

        String dimCurFpsStr = curFP.get(sourceKey);

        if (StringUtils.isEmpty(dimCurFpsStr)) {
            return;
        }

        Map<String, Map<String,Map<String,String>>> dimCurFpsMap = (Map<String, Map<String,Map<String,String>>>)SerializationUtils.fromJsonString(dimCurFpsStr, Map.class);

        Map<String, Map<String,String>> nodeFieldPerm = dimCurFpsMap.get(nodeId);
        if (CollectionUtils.isEmpty(nodeFieldPerm)){
            return;
        }

        if ("tab_fp_scheme".equals(tabKey)) {
            //方案
            fieldTabSelectLoadFps("entryentity_fps", nodeFieldPerm, "pgcache_fps","fps");
        } else if ("tab_fp_sensitive".equals(tabKey)) {
            //敏感
            fieldTabSelectLoadFps("entryentity_fps_sensitive", nodeFieldPerm, "pgcache_fpssensitive","fps_sensitive");
        }else if ("tab_fp_detail".equals(tabKey)) {
            //详细
            Map<String, String> fpTypeFieldPerm = nodeFieldPerm.computeIfAbsent("pgcache_fieldpermdetail", k -> new LinkedHashMap<>(16));
            if (CollectionUtils.isEmpty(fpTypeFieldPerm)) {
                return;
            }

            String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
            String entityNum = nodeInfoArr[1];

            //实体编码 -> 各字段名称
            Map<String, Map<String, String>> entityFieldNameMap = funcPermTreeUtil.getEntityFieldNameMap();
            Map<String, String> fieldNameMap = entityFieldNameMap.get(entityNum);
            //加载高级设置里的东西至页面
            fillFP_fieldpermdetailToPage(fpTypeFieldPerm, fieldNameMap);
        }
    }

    /**
     * Shared loader for the scheme and sensitive grids. Empty values are skipped, and every other
     * value must parse as a Long id.
     */
    private void fieldTabSelectLoadFps(String entryentityFps, Map<String, Map<String,String>> nodeFieldPerm, String pgcacheFps, String entrypropFps){
        getModel().deleteEntryData(entryentityFps);
        Map<String,String> fpsSetting = nodeFieldPerm.get(pgcacheFps);
        if (!CollectionUtils.isEmpty(fpsSetting)){
            IDataModel dataModel = this.getModel();
            dataModel.beginInit();
            TableValueSetter vs = new TableValueSetter(new String[0]);
            vs.addField(entrypropFps, new Object[0]);
            for (Map.Entry<String, String> entry : fpsSetting.entrySet()) {
                String value = entry.getValue();
                if (StringUtils.isEmpty(value)) {
                    continue;
                }
                vs.addRow(new Object[]{Long.valueOf(value)});
            }
            ((AbstractFormDataModel) dataModel).batchCreateNewEntryRow(entryentityFps, vs);
            dataModel.endInit();
            this.getView().updateView(entryentityFps);
        }
    }

    /**
     * 权限tab选中事件
     */
    private void permTabSelected(String tabKey){
        //清空所有树节点的搜索模式
        clearAllSearchMode();



        Map<String, Map<String,String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();

        //切换Tab页时需要更新数据授权缓存
        needUpdateDataPermPageCache(null, assignPermCurInfoMap);

        //同一个tab重复选中时直接返回
        String lastPermTabKey = getPageCache().get("lastClickPermTab");
        // On the first selection lastPermTabKey is null, so equals returns false and loading
        // continues.
        if (tabKey.equals(lastPermTabKey)){
            return;
        }
        // The tab is recorded before the sourceKey check, so it is remembered even when no
        // dimension row has been clicked yet.
        getPageCache().put("lastClickPermTab", tabKey);

        String sourceKey = getPageCache().get("lastEntryRowClick");
        // With no dimension row clicked there is nothing to render in any right-hand tree.
        if (sourceKey == null){
            return;
        }

        String batchAssignFlag = getPageCache().get("batchAssignFlag");

        switch (tabKey){
            case "tab_perm_funcperm":
                // Node selections that belong to other permission tabs are dropped so they are not
                // applied to this tab.
                getPageCache().remove("lastClickFieldPermNode");
                getPageCache().remove("lastClickDataPermNode");
                getPageCache().remove("lastClickDataRuleNode");


                TreeView tv = getControl("tree_allfunctionperm");
                String dimType = (String) getModel().getValue("dimtype");
                boolean showNum = (boolean) getModel().getValue("shownum");
                //初始化左树--所有功能权限设定树
                funcPermTreeUtil.initFuncPermLeftTree(tv,dimType, showNum);

                if (StringUtils.isEmpty(batchAssignFlag)) {
                    // sourceKey has the form "dimType|dimId", e.g. "bos_org|100" gives dim type
                    // "bos_org" and id 100. The id must parse as a Long.
                    String[] arr = sourceKey.split("\\|");
                    initFuncPermRightTree(null, null, arr[0], Long.valueOf(arr[1]));
                    // In single mode both node buttons are enabled. In batch mode only adding is
                    // allowed.
                    this.getView().setEnable(Boolean.TRUE, new String[]{"btn_addnode", "btn_delnode"});
                }else {
                    buildFuncPermRightTree("batchAssign", null);
                    this.getView().setEnable(Boolean.TRUE, new String[]{"btn_addnode"});
                }
                break;
            case "tab_perm_fieldperm":
                getPageCache().remove("lastClickDataPermNode");
                getPageCache().remove("lastClickDataRuleNode");
                //点击字段权限tab渲染右树
                if(StringUtils.isEmpty(batchAssignFlag)) {
                    // A set setup flag is one-shot: it is cleared and the tree rebuild is skipped
                    // for this selection only.
                    boolean setup = (boolean) getModel().getValue("fieldpermsetup");
                    if (setup) {
                        getModel().setValue("fieldpermsetup", false);
                        return;
                    }
                    String[] sourceKeyInfo = sourceKey.split("\\|");
                    initFieldPermTree(sourceKeyInfo[0], Long.valueOf(sourceKeyInfo[1]));
                }else {
                    //处理特殊提示
                    EntryGrid eg = (EntryGrid)this.getControl("dim_entry");
                    // In batch mode the tip shows only when dimension rows are selected. With
                    // nothing selected the tab switch returns silently.
                    if(null != eg && 0 != eg.getSelectRows().length) {
                        this.getView().showTipNotification(ResManager.loadKDString("“字段权限”页签暂不支持批量授权。", "UserDirectAssignPermMultiPlugin_3", "bos-permission-formplugin", new Object[0]), 2000);
                    }else {
                        return;
                    }
                }
                break;
            case "tab_perm_dataperm":
                getPageCache().remove("lastClickFieldPermNode");
                getPageCache().remove("lastClickDataRuleNode");
                //点击数据权限tab渲染右树
                if(StringUtils.isEmpty(batchAssignFlag)) {
                    boolean setup = (boolean) getModel().getValue("datapermsetup");
                    if (setup) {
                        getModel().setValue("datapermsetup", false);
                        return;
                    }
                    String[] sourceKeyInfo = sourceKey.split("\\|");
                    initDataPermTree(sourceKeyInfo[0], Long.valueOf(sourceKeyInfo[1]));
                }else {
                    //处理特殊提示
                    EntryGrid eg = (EntryGrid)this.getControl("dim_entry");
                    if(null != eg && 0 != eg.getSelectRows().length) {
                        this.getView().showTipNotification(ResManager.loadKDString("“数据规则”页签暂不支持批量授权。", "UserDirectAssignPermMultiPlugin_4", "bos-permission-formplugin", new Object[0]), 2000);
                    }else {
                        return;
                    }
                }
                break;
            case "tab_perm_datarule":
                getPageCache().remove("lastClickFieldPermNode");
                getPageCache().remove("lastClickDataPermNode");
                //点击数据规则tab渲染右树
                if(StringUtils.isEmpty(batchAssignFlag)) {
                    boolean setup = (boolean) getModel().getValue("datarulesetup");
                    if (setup) {
                        getModel().setValue("datarulesetup", false);
                        return;
                    }
                    String[] sourceKeyInfo = sourceKey.split("\\|");
                    initDataRuleTree(sourceKeyInfo[0], Long.valueOf(sourceKeyInfo[1]));
                }else {
                    //处理特殊提示
                    EntryGrid eg = (EntryGrid)this.getControl("dim_entry");
                    if(null != eg && 0 != eg.getSelectRows().length) {
                        this.getView().showTipNotification(ResManager.loadKDString("“数据规则”页签暂不支持批量授权。", "UserDirectAssignPermMultiPlugin_4", "bos-permission-formplugin", new Object[0]), 2000);
                    }else {
                        return;
                    }
                }
                break;
            default:
        }
    }

    /**
     * 切换维度tab后，重置一些缓存数据
     * @param oldDimType 切换前的dimType
     */
    private void clearCacheAfterChangeDimTab(String oldDimType){
        IPageCache pageCache = getPageCache();
        // Row selection, tree node selections, the function tree cache and the node info map are
        // all tied to the previous dimension tab and are dropped together.
        pageCache.remove("lastEntryRowClick");
        pageCache.remove("lastClickFieldPermNode");
        pageCache.remove("lastClickDataPermNode");
        pageCache.remove("lastClickDataRuleNode");
        pageCache.removeBigObject("tree_allfunctionperm");
        // oldDimType is null when no dimension tab was selected before, so there is no per-type
        // object to remove.
        if (oldDimType != null){
            pageCache.removeBigObject(oldDimType);
        }
        //清allPermNodeInfoMap
        pageCache.removeBigObject("allPermNodeInfoMap");
    }

    /**
     * 清除所有搜索节点的搜索模式
     */
    private void clearAllSearchMode(){
        Search funcPermSearch = getControl("searchap");
        // All five search boxes and their cached search modes are reset together, so no tree keeps
        // a stale filter after a switch.
        funcPermSearch.setSearchKey("");
        getPageCache().removeBigObject("allFuncPermTreeSearchMode");
        Search userFuncPermSearch = getControl("userfuncpermsearchap");
        userFuncPermSearch.setSearchKey("");
        getPageCache().removeBigObject("userFuncPermTreeSearchMode");
        Search fieldPermSearch = getControl("fieldpermsearchap");
        fieldPermSearch.setSearchKey("");
        getPageCache().removeBigObject("fieldPermTreeSearchMode");
        Search dataPermSearch = getControl("datapermsearchap");
        dataPermSearch.setSearchKey("");
        getPageCache().removeBigObject("dataPermTreeSearchMode");
        Search dataRuleSearch = getControl("datarulesearchap");
        dataRuleSearch.setSearchKey("");
        getPageCache().removeBigObject("dataRuleTreeSearchMode");
    }

    /**
     * 维度类型tab选中事件
     */
    private void dimTabSelected(String tabKey) {
        getPageCache().put("lastClickDimTab", tabKey);
        String[] tabInfo = tabKey.split("\\|");
        String curDimType = tabInfo[0];
        // The old dim type is read before it is overwritten, because clearCacheAfterChangeDimTab
        // needs it to drop that type's cached big object.
        String oldDimType = (String) getModel().getValue("dimtype");
        getModel().setValue("dimtype", curDimType);
        // The include-sub-org field only applies to the org dimension.
        if (!"bos_org".equals(curDimType)){
            this.getView().setVisible(Boolean.FALSE, new String[]{"includesuborg"});
        }else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"includesuborg"});
        }
        loadDimEntryData(oldDimType, curDimType);
        // The first row is auto-clicked so the trees render without user input. This does nothing
        // when the entry is empty.
        clickFirstRow();
    }

    /**
     * 默认点击dim_entry第一行
     */
    private void clickFirstRow(){
        EntryGrid eg = getControl("dim_entry");
        int entryCount = getModel().getEntryRowCount("dim_entry");
        if (entryCount>0){
            // Selection, entry state, focus and the row click event are all set so that the view
            // and the row click handlers agree on row 0.
            eg.selectRows(0);
            eg.getEntryState().selectRow(0);
            eg.getEntryState().setFocusRow(0);
            eg.entryRowClick(0);
        }
    }

    /**
     * 权限维度切换tab时，加载维度列表分录数据
     */
    private void loadDimEntryData(String oldDimType, String dimType) {
        //清除树和分录数据
        clearTreeViewAndEntry();
        //清除所有搜索节点的搜索模式
        clearAllSearchMode();
        //切换Tab页，清除缓存
        clearCacheAfterChangeDimTab(oldDimType);

        IDataModel dataModel = this.getModel();
        dataModel.deleteEntryData("dim_entry");

        //dimType -> dimId -> 维度分配信息
        Map<String, Map<String,String>> dimAssignInfo = (Map<String, Map<String, String>>) SerializationUtils.fromJsonString(getPageCache().get("pgcache_user_assign_dim_info"), Map.class);
        Map<String, String> curDimInfo = dimAssignInfo.get(dimType);

        if (!CollectionUtils.isEmpty(curDimInfo)) {
            //get Map<Long, Dim>
            Set<String> dimIdStr = curDimInfo.keySet();
            // The string keys are turned into Long ids for the lookup and the admin filter.
            List<Long> assignDims = dimIdStr.stream().map(Long::valueOf).collect(Collectors.toList());
            /*组织维度，且启用仅显示管理员管辖范围时*/
            if (dimType.contains("bos_org") && PermCommonUtil.isEnableJustShowAdminCharged()) {
                long currUserId = RequestContext.get().getCurrUserId();
                /*判断当前用户是否是管理员*/
                if (AdminUserCache.isAdminUser(currUserId + "")) {
                    /*获取管理员管辖的组织与业务单元*/
                    HasPermOrgResult adminChargeOrgAndBizUnit = new PermissionServiceImpl().getAdminChargeOrgAndBizUnit(currUserId);
                    //过滤掉无权限的组织
                    if (!adminChargeOrgAndBizUnit.hasAllOrgPerm()) {
                        List<Long> hasPermOrgs = adminChargeOrgAndBizUnit.getHasPermOrgs();
                        assignDims.removeIf(k -> !hasPermOrgs.contains(k));
                    }
                }
            }
            Map<Long, Dim> dimMap = IsoDimHelper.getDimMap(assignDims, dimType);

            /*缓存维度信息*/
            Map<String, String> dimInfoMap = assignPermCacheUtil.getDimInfoMap();
            dataModel.beginInit();
            TableValueSetter vs = new TableValueSetter(new String[0]);
            vs.addField("dimnum", new Object[0]);
            vs.addField("dimname", new Object[0]);
            vs.addField("entitydimtype", new Object[0]);
            vs.addField("includesuborg", new Object[0]);
            for (Map.Entry<String, String> entry : curDimInfo.entrySet()) {
                Long dimId = Long.valueOf(entry.getKey());
                String[] dimInfo = entry.getValue().split(",");
                Dim dim = dimMap.get(dimId);
                // Ids filtered out above, or not returned by getDimMap, get no row and no
                // dimInfoMap entry.
                if (null == dim) {
                    continue;
                }

                //维度名称，维度编码
                String dimName = dim.getDimName();
                String dimNumber = dim.getDimNumber();

                //维度信息缓存起来: dimType|dimId -> 编码,名称
                dimInfoMap.put(dimType + "|" + dimId, dimNumber + "," + dimName);

                //是否包含下级
                String includeSubStr = dimInfo[1];
                boolean includeSub = "1".equals(includeSubStr);

                vs.addRow(new Object[]{dimId, dimId, dimType, includeSub});
            }
            ((AbstractFormDataModel) dataModel).batchCreateNewEntryRow("dim_entry", vs);
            dataModel.endInit();
            //将维度信息缓存起来
            getPageCache().put("dimInfoMap", SerializationUtils.toJsonString(dimInfoMap));
            this.getView().updateView("dim_entry");
            // After a reload the node buttons stay disabled until a row click enables them again.
            this.getView().setEnable(Boolean.FALSE, new String[]{"btn_addnode", "btn_delnode"});
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("baritem_save".equals(itemKey)) {
            //保存之前，更新pageCache，防止数据行授权信息没有更新到缓存
            needUpdateDataPermPageCache(null,null);
            save();
        }else if("baritem_dim_add".equals(itemKey)){
            showDimF7();
        }
    }
}
