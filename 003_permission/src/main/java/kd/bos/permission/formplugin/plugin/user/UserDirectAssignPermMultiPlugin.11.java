package kd.bos.permission.formplugin.plugin.user;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.FieldPermSchemeHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.AssignPermCacheUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

public class UserDirectAssignPermMultiPlugin extends AbstractFormPlugin implements IBillPlugin, TreeNodeQueryListener,
        TreeNodeClickListener, TabSelectListener, RowClickEventListener, BeforeF7SelectListener,
        BeforeQuickAddNewListener, SearchEnterListener {

    /**
     * Static and single-threaded, so every page instance shares this one worker and entry
     * deletions submitted from different pages run one after another.
     */
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("Perm_UserDirectAssignPermMultiPlugin_Pool",1);

    private static final Log logger = LogFactory.getLog(UserDirectAssignPermMultiPlugin.class);

    private AssignPermCacheUtil assignPermCacheUtil;

    /**
     * Drops the given dimensions from every pending-change set and error map, then writes all of
     * them back to the page cache. A null or empty list does nothing and leaves the change flag
     * untouched.
     */
    private void clearCacheAfterDelDim(List<String> delDims) {
        if (CollectionUtils.isEmpty(delDims)) {
            return;
        }
        getModel().setValue("datachangeflag", true);
        // 当前维度对象类型
        String dimType = (String) getModel().getValue("dimtype");
        Map<String, Map<String, String>> userDirectAssignDim =
            (Map<String, Map<String, String>>) SerializationUtils.fromJsonString(getPageCache().get(
                "pgcache_user_assign_dim_info"), Map.class);
        // 当前维度对象类型已分配维度id信息
        Map<String, String> curDimTypeAssignInfo = userDirectAssignDim.get(dimType);
        // 启用数据权限变更维度
        Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();
        Set<String> addDimSet = assignPermCacheUtil.getAddDimSet();
        Map<String, String> emptyDimMap = assignPermCacheUtil.getEmptyDimMap();
        Set<String> removeDimSet = assignPermCacheUtil.getRemoveDimSet();
        Set<String> changeFieldPermDimSet = assignPermCacheUtil.getChangeFieldPermDimSet();
        Set<String> removeFieldPermDimSet = assignPermCacheUtil.getRemoveFieldPermDimSet();
        Set<String> changeDataPermDimSet = assignPermCacheUtil.getChangeDataPermDimSet();
        Set<String> removeDataPermDimSet = assignPermCacheUtil.getRemoveDataPermDimSet();
        Set<String> changeDataRuleDimSet = assignPermCacheUtil.getChangeDataRuleDimSet();
        Set<String> removeDataRuleDimSet = assignPermCacheUtil.getRemoveDataRuleDimSet();
        Set<String> changeFpsDimSet = assignPermCacheUtil.getChangeFpsDimSet();
        Set<String> removeFpsDimSet = assignPermCacheUtil.getRemoveFpsDimSet();
        Map<String, Map<String, String>> assignPermOriInfoMap = assignPermCacheUtil.getAssignPermOriInfoMap();
        Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
        Map<String, Map<String, String>> dataPermSettingErrorMap = assignPermCacheUtil.getDataPermSettingErrorMap();
        Map<String, Map<String, Map<String, String>>> dataRuleSettingErrorMap = assignPermCacheUtil
            .getDataRuleSettingErrorMap();
        Map<String, Map<String, Map<String, String>>> fpSettingErrorMap = assignPermCacheUtil.getFPSettingErrorMap();
        Set<String> removeDimTypeDimIdSet = new HashSet<>(8);
        for (String dimId : delDims) {
            String sourceKey = dimType + "|" + dimId;
            // 维度下各项权限信息
            String[] dimAssignInfoArr = curDimTypeAssignInfo.get(dimId).split(",");
            emptyDimMap.remove(sourceKey);
            addDimSet.remove(sourceKey);
            dimDataChangeSet.remove(sourceKey);
            String userPermId = dimAssignInfoArr[3];
            if (StringUtils.isNotEmpty(userPermId)) {
                // Entries here are "dimType|dimId|userPermId". The field and data perm removal
                // sets below hold the bare record id instead.
                removeDimSet.add(sourceKey + "|" + userPermId);
            }
            String userFieldPermId = dimAssignInfoArr[4];
            if (StringUtils.isNotEmpty(userFieldPermId)) {
                removeFieldPermDimSet.add(userFieldPermId);
            } else {
                changeFieldPermDimSet.remove(sourceKey);
            }
            String userDataPermId = dimAssignInfoArr[5];
            if (StringUtils.isNotEmpty(userDataPermId)) {
                removeDataPermDimSet.add(userDataPermId);
            } else {
                changeDataPermDimSet.remove(sourceKey);
            }
            // Data rules and field permission schemes are always queued for removal, whether or
            // not anything was stored for the dimension.
            removeDataRuleDimSet.add(sourceKey);
            changeDataRuleDimSet.remove(sourceKey);
            removeFpsDimSet.add(sourceKey);
            changeFpsDimSet.remove(sourceKey);
            // Every inner map is keyed by "dimType|dimId", so the dimension is removed under every
            // outer key.
            assignPermOriInfoMap.values().forEach(x -> x.remove(dimType + "|" + dimId));
            assignPermCurInfoMap.values().forEach(x -> x.remove(dimType + "|" + dimId));
            // 当前维度移除的维度对象类型ID
            removeDimTypeDimIdSet.add(dimType + "|" + dimId);
            // 当前维度对象类型已分配维度信息
            curDimTypeAssignInfo.remove(dimId);
            dataPermSettingErrorMap.remove(sourceKey);
            dataRuleSettingErrorMap.remove(sourceKey);
            fpSettingErrorMap.remove(sourceKey);
        }
        // The page cache also holds one entry per dimension under "dimType|dimId". These are
        // removed in one batch after the loop.
        getPageCache().batchRemove(new ArrayList<>(removeDimTypeDimIdSet));
        // 存储处理后的用户已分配数据
        Map<String, String> newDataCache = new HashMap<>(16);
        newDataCache.put("pgcache_user_assign_dim_info", SerializationUtils.toJsonString(userDirectAssignDim));
        newDataCache.put("emptyDimMap", SerializationUtils.toJsonString(emptyDimMap));
        newDataCache.put("addDimSet", SerializationUtils.toJsonString(addDimSet));
        newDataCache.put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
        newDataCache.put("removeDimSet", SerializationUtils.toJsonString(removeDimSet));
        newDataCache.put("changeFieldPermDimSet", SerializationUtils.toJsonString(changeFieldPermDimSet));
        newDataCache.put("removeFieldPermDimSet", SerializationUtils.toJsonString(removeFieldPermDimSet));
        newDataCache.put("changeDataPermDimSet", SerializationUtils.toJsonString(changeDataPermDimSet));
        newDataCache.put("removeDataPermDimSet", SerializationUtils.toJsonString(removeDataPermDimSet));
        newDataCache.put("changeDataRuleDimSet", SerializationUtils.toJsonString(changeDataRuleDimSet));
        newDataCache.put("removeDataRuleDimSet", SerializationUtils.toJsonString(removeDataRuleDimSet));
        newDataCache.put("changeFpsDimSet", SerializationUtils.toJsonString(changeFpsDimSet));
        newDataCache.put("removeFpsDimSet", SerializationUtils.toJsonString(removeFpsDimSet));
        newDataCache.put("dataPermSettingErrorMap", SerializationUtils.toJsonString(dataPermSettingErrorMap));
        newDataCache.put("dataRuleSettingErrorMap", SerializationUtils.toJsonString(dataRuleSettingErrorMap));
        newDataCache.put("fpSettingErrorMap", SerializationUtils.toJsonString(fpSettingErrorMap));
        // These two maps go through putBigObject; the rest are written in a single batch put.
        getPageCache().putBigObject("assignPermOriInfoMap", SerializationUtils.toJsonString(assignPermOriInfoMap));
        getPageCache().putBigObject("assignPermCurInfoMap", SerializationUtils.toJsonString(assignPermCurInfoMap));
        getPageCache().put(newDataCache);
        // The trees are emptied below, so these node ids would refer to nodes that no longer
        // exist. showFieldForm then refuses to open until a node is clicked again.
        getPageCache().remove("lastClickFieldPermNode");
        getPageCache().remove("lastClickDataPermNode");
        getPageCache().remove("lastClickDataRuleNode");
        clearTreeViewAndEntry();
        clearAllSearchMode();
    }

    /**
     * 按分录类型打开字段或方案的选择列表
     * @param pageType 分录标识
     */
    private void showFieldForm(String pageType) {
        String nodeId = "";
        String idField = "";
        String nameField = "";
        int listRowCount = 0;
        // The default list form. The two scheme branches replace it with the one built by
        // PermFormCommonUtil.
        ListShowParameter fsp = ShowFormHelper.createShowListForm("perm_choosefieldpage", true, 0, true);
        if ("fieldperm_entry".equals(pageType)) {
            nodeId = getPageCache().get("lastClickFieldPermNode");
            // Only business-object nodes, whose id starts with "entity#", can take fields.
            // Otherwise a tip shows for 2000 ms and nothing opens.
            if (StringUtils.isEmpty(nodeId) || !nodeId.startsWith("entity#")) {
                // 请先选择业务对象节点。
                getView().showTipNotification(
                    ResManager.loadKDString("请先选择业务对象节点。", "UserDirectAssignPermMultiPlugin_19",
                        "bos-permission-formplugin", new Object[] {}), 2000);
                return;
            }
            idField = "fieldperm_fieldnum";
            nameField = "fieldperm_fieldname";
            listRowCount = getModel().getEntryRowCount("fieldperm_entry");
            fsp.setCloseCallBack(new CloseCallBack(this, "perm_choosefieldpage"));
        } else if ("entryentity_fps_sensitive".equals(pageType)) {
            nodeId = getPageCache().get("lastClickFieldPermNode");
            if (StringUtils.isEmpty(nodeId) || !nodeId.startsWith("entity#")) {
                // 请先选择业务对象节点。
                getView().showTipNotification(
                    ResManager.loadKDString("请先选择业务对象节点。", "UserDirectAssignPermMultiPlugin_19",
                        "bos-permission-formplugin", new Object[] {}), 2000);
                return;
            }
            idField = "fps_sensitive";
            String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
            String currEntNum = nodeInfoArr[1];
            // 获取子查询已选择字段的值
            Set<String> excludeFpsIdSet = getExcludeFpsIdSet("entryentity_fps_sensitive", "fps_sensitive");
            // The flag is true for sensitive schemes and false for ordinary ones. Schemes already
            // in the entry are excluded so they are not offered again.
            List<QFilter> qList = FieldPermSchemeHelper.getFpsQfilter(currEntNum, true, excludeFpsIdSet);
            fsp = PermFormCommonUtil.getFpsF7ListShowParameter(getPageCache(), qList);
            fsp.setCloseCallBack(new CloseCallBack(this, "CLOSECALLBACK_ADDFPS_SENSITIVE"));
        } else if ("entryentity_fps".equals(pageType)) {
            nodeId = getPageCache().get("lastClickFieldPermNode");
            if (StringUtils.isEmpty(nodeId) || !nodeId.startsWith("entity#")) {
                // 请先选择业务对象节点。
                getView().showTipNotification(
                    ResManager.loadKDString("请先选择业务对象节点。", "UserDirectAssignPermMultiPlugin_19",
                        "bos-permission-formplugin", new Object[] {}), 2000);
                return;
            }
            idField = "fps";
            String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
            String currEntNum = nodeInfoArr[1];
            // 获取子查询已选择字段的值
            Set<String> excludeFpsIdSet = getExcludeFpsIdSet("entryentity_fps", "fps");
            List<QFilter> qList = FieldPermSchemeHelper.getFpsQfilter(currEntNum, false, excludeFpsIdSet);
            fsp = PermFormCommonUtil.getFpsF7ListShowParameter(getPageCache(), qList);
            fsp.setCloseCallBack(new CloseCallBack(this, "CLOSECALLBACK_ADDFPS"));
        } else if ("bddatarule_entry".equals(pageType)) {
            nodeId = getPageCache().get("lastClickDataRuleNode");
            if (StringUtils.isEmpty(nodeId) || !nodeId.startsWith("entity#")) {
                // 请先选择业务对象节点。
                getView().showTipNotification(
                    ResManager.loadKDString("请先选择业务对象节点。", "UserDirectAssignPermMultiPlugin_19",
                        "bos-permission-formplugin", new Object[] {}), 2000);
                return;
            }
            idField = "bdpropkey";
            nameField = "bdpropname";
            listRowCount = getModel().getEntryRowCount("bddatarule_entry");
            fsp.setCloseCallBack(new CloseCallBack(this, "CallBackId_bdPropKey"));
            fsp.setCustomParam("param_ifShowBaseDataProp", "true");
        } else {
            return;
        }
        // Scheme lists are shown as the helper built them, without preselected rows or the fieldid
        // filter.
        if ("entryentity_fps_sensitive".equals(pageType) || "entryentity_fps".equals(pageType)) {
            getView().showForm(fsp);
        } else {
            String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
            String entityNum = nodeInfoArr[1];

            Set<String> idSet = new HashSet<>();
            // 获取现有字段！
            String id = null;
            String name = null;
            ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
            // Reused for every row and reset after each one. A row with id "amount" and name
            // "Amount" gives "amount||Amount". Data rule rows also append "||" and the number of
            // their bdentity.
            StringBuilder key = new StringBuilder();
            for (int index = 0; index < listRowCount; index++) {
                Object obj = getModel().getValue(idField, index);
                // Rows without an id are skipped. Rows with an empty id are still preselected but
                // are not excluded from the list.
                if (null != obj) {
                    id = (String) obj;
                    name = (String) getModel().getValue(nameField, index);
                    key.append(id).append("||").append(name);
                    if ("bddatarule_entry".equals(pageType)) {
                        // For data rule rows with an id, bdentity must be set, or reading its
                        // number throws.
                        DynamicObject value = (DynamicObject) getModel().getValue("bdentity", index);
                        String propEntity = value.getString("number");
                        key.append("||").append(propEntity);
                    }
                    ListSelectedRow listSelectedRow = new ListSelectedRow(key.toString(), false);
                    listSelectedRow.setName(name);
                    listSelectedRow.setNumber(id);
                    listSelectedRowCollection.add(listSelectedRow);
                    if (StringUtils.isNotEmpty(id)) {
                        idSet.add(id);
                    }
                    key.setLength(0);
                }
            }

            fsp.setCustomParam("paramEntityName", entityNum);
            fsp.setCustomParam("paramAllReadySelectedPropertyNameSet", idSet);
            fsp.setListSelectedRowCollection(listSelectedRowCollection);
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            // The "not in" filter is added only when there are ids, so an empty set never reaches
            // the query.
            if (!CollectionUtils.isEmpty(idSet)) {
                fsp.getListFilterParameter().getQFilters()
                    .add(new QFilter("fieldid", "not in", idSet));
            }

            fsp.setShowTitle(true);
            fsp.setHasRight(true);
            getView().showForm(fsp);
        }
    }

    /**
     * Collects the non-empty "id" values of the scheme objects in the given entry column. An empty
     * entry gives an empty, mutable set.
     */
    private Set<String> getExcludeFpsIdSet(String entryentity_fps, String entryprop_fps) {
        int listRowCount = getModel().getEntryRowCount(entryentity_fps);
        if (0 == listRowCount) {
            return new HashSet<>(1);
        }
        Set<String> idSet = new HashSet<>(listRowCount);
        String id = null;
        for (int index = 0; index < listRowCount; index++) {
            Object obj = getModel().getValue(entryprop_fps, index);
            if (null != obj) {
                DynamicObject dyn = (DynamicObject) obj;
                if (null != dyn) {
                    id = dyn.getString("id");
                    if (StringUtils.isNotEmpty(id)) {
                        idSet.add(id);
                    }
                }
            }
        }
        return idSet;
    }

    /**
     * Any failure stops the remaining steps and is only logged. The page can then be left partly
     * cleared.
     */
    private void clearTreeViewAndEntry() {
        try {
            TreeView allFuncPermTree = (TreeView)this.getControl("tree_allfunctionperm");
            allFuncPermTree.deleteAllNodes();
            TreeView funcPermTree = (TreeView)this.getControl("tree_funcperm");
            funcPermTree.deleteAllNodes();
            TreeView fieldPermTree = (TreeView)this.getControl("tree_fieldperm");
            fieldPermTree.deleteAllNodes();
            TreeView dataPermTree = (TreeView)this.getControl("tree_dataperm");
            dataPermTree.deleteAllNodes();
            TreeView dataRuleTree = (TreeView)this.getControl("tree_datarule");
            dataRuleTree.deleteAllNodes();
            // get() blocks until the pool thread has deleted all five entries. Only then are the
            // filter grid cleared and the tabs hidden. An exception inside call() reaches the
            // catch below wrapped in an ExecutionException.
            Future<Void> submit = pool.submit(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    getModel().deleteEntryData("fieldperm_entry");
                    getModel().deleteEntryData("datarule_entry");
                    getModel().deleteEntryData("bddatarule_entry");
                    getModel().deleteEntryData("entryentity_fps_sensitive");
                    getModel().deleteEntryData("entryentity_fps");
                    return null;
                }
            });
            submit.get();
            clearDataPermFilterGrid();
            getView().setVisible(Boolean.FALSE, new String[] {"filtergrid_dataperm", "tab_datarule", "tab_fieldperm"});
        } catch (Exception e) {
            logger.error("UserDirectAssignPermMultiPlugin.clearTreeViewAndEntry error", e);
        }
    }

    /**
     * 业务属性数据规则 选中行的属性标识
     */
    private List<String> getDelBdDataRule() {
        EntryGrid eg = (EntryGrid) getControl("bddatarule_entry");
        int[] selectRows = eg.getSelectRows();
        // One entry per selected row, in selection order. An empty bdpropkey is added as null.
        List<String> data = new ArrayList<>(selectRows.length);
        for (int selectRow : selectRows) {
            String bdPropKey = (String) getModel().getValue("bdpropkey", selectRow);
            data.add(bdPropKey);
        }
        return data;
    }

    /**
     * 数据规则 选中行的权限项ID，空行记为emptyRow
     */
    private List<String> getDelDataRule() {
        EntryGrid eg = (EntryGrid) getControl("datarule_entry");
        int[] selectRows = eg.getSelectRows();
        List<String> data = new ArrayList<>(selectRows.length);
        // Rows without a permission item add "emptyRow", so the list still has one entry per
        // selected row.
        for (int selectRow : selectRows) {
            DynamicObject permItem = (DynamicObject) getModel().getValue("permitem", selectRow);
            if (permItem != null) {
                String permItemId = permItem.getString("id");
                data.add(permItemId);
            } else {
                data.add("emptyRow");
            }
        }
        return data;
    }

    /**
     * 字段权限方案 选中行的方案ID，空行记为emptyRow
     */
    private List<String> getDelFps(String fpsEntity, String fpsField) {
        EntryGrid eg = (EntryGrid) getControl(fpsEntity);
        int[] selectRows = eg.getSelectRows();
        List<String> data = new ArrayList<>(selectRows.length);
        // Rows without a scheme add "emptyRow", so the list still has one entry per selected row.
        for (int selectRow : selectRows) {
            DynamicObject dyn = (DynamicObject) getModel().getValue(fpsField, selectRow);
            if (dyn != null) {
                String id = dyn.getString("id");
                data.add(id);
            } else {
                data.add("emptyRow");
            }
        }
        return data;
    }

    /**
     * 字段权限 选中行的字段编码
     */
    private List<String> getDelFieldPerm() {
        EntryGrid eg = (EntryGrid) getControl("fieldperm_entry");
        int[] selectRows = eg.getSelectRows();
        List<String> data = new ArrayList<>(selectRows.length);
        for (int selectRow : selectRows) {
            // An empty field number is added as null.
            String filedNum = (String) getModel().getValue("fieldperm_fieldnum", selectRow);
            data.add(filedNum);
        }
        return data;
    }

    /**
     * 维度分录 选中行的维度ID
     */
    private List<String> getSelectedDimEntry() {
        EntryGrid eg = (EntryGrid) getControl("dim_entry");
        int[] selectRows = eg.getSelectRows();
        List<String> data = new ArrayList<>(selectRows.length);
        for (int selectRow : selectRows) {
            // String.valueOf turns a missing dimension id into the text "null", not a null
            // element.
            Long dimId = (Long) getModel().getValue("dimnum_id", selectRow);
            data.add(String.valueOf(dimId));
        }
        return data;
    }
}
