package kd.bos.permission.formplugin.plugin.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.model.Dim;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.AssignPermCacheUtil;
import kd.bos.permission.formplugin.util.FuncPermTreeUtil;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

/**
 * Form plugin for assigning permissions directly to a user across several dimensions. Dimension
 * rows, permission trees and per-dimension snapshots live in the page cache between requests.
 */
public class UserDirectAssignPermMultiPlugin extends AbstractFormPlugin
        implements IBillPlugin, TreeNodeQueryListener, TreeNodeClickListener, TabSelectListener, RowClickEventListener,
        BeforeF7SelectListener, BeforeQuickAddNewListener, SearchEnterListener {
    /**
     * Static single-thread pool shared by all instances, so submitted tasks run one at a time.
     */
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("Perm_UserDirectAssignPermMultiPlugin_Pool", 1);
    private static final Log logger = LogFactory.getLog(UserDirectAssignPermMultiPlugin.class);
    private FuncPermTreeUtil funcPermTreeUtil;
    private AssignPermCacheUtil assignPermCacheUtil;

    private void handleAddDimCallBack(Object returnData) {
        if (returnData instanceof ListSelectedRowCollection) {

            // 维度操作相关缓存对象
            Map<String, Map<String, String>> assignPermOriInfoMap = assignPermCacheUtil.getAssignPermOriInfoMap();
            Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
            Map<String, String> oriFuncPermMap = assignPermOriInfoMap.get("tree_funcperm");
            Map<String, String> curFuncPermMap = assignPermCurInfoMap.get("tree_funcperm");
            Map<String, String> oriFieldPermMap = assignPermOriInfoMap.get("tree_fieldperm");
            Map<String, String> curFieldPermMap = assignPermCurInfoMap.get("tree_fieldperm");
            Map<String, String> oriDataPermMap = assignPermOriInfoMap.get("tree_dataperm");
            Map<String, String> curDataPermMap = assignPermCurInfoMap.get("tree_dataperm");
            Map<String, String> oriDataRuleMap = assignPermOriInfoMap.get("tree_datarule");
            Map<String, String> curDataRuleMap = assignPermCurInfoMap.get("tree_datarule");

            Tab tab = this.getControl("dimtab");
            String currentTab = tab.getCurrentTab();
            // The tab key has the form "dimType|dimTypeName", as built in
            // handleAddAuthScopeCallBack. A key without the separator would fail on index 1.
            String[] tabInfoArr = currentTab.split("\\|");
            String dimType = tabInfoArr[0];
            String dimTypeName = tabInfoArr[1];
            Map<String, Map<String, String>> userDirectAssignDim =
                    SerializationUtils.fromJsonString(this.getPageCache().get("pgcache_user_assign_dim_info"),
                            Map.class);
            // Expects an entry for dimType in the cached assign info; handleAddAuthScopeCallBack
            // creates an empty one when a tab is added. Without it the put below fails.
            Map<String, String> curDimTypeAssignInfo = userDirectAssignDim.get(dimType);
            ListSelectedRowCollection col = (ListSelectedRowCollection)returnData;
            // The LinkedHashSet drops duplicate selections but keeps the order they were picked
            // in, so rows are added in that order.
            Set<Long> dimIds = new LinkedHashSet<>(col.size());
            for (ListSelectedRow row : col) {
                Long dimId = (Long)row.getPrimaryKeyValue();
                dimIds.add(dimId);
            }
            Map<Long, Dim> dimMap = IsoDimHelper.getDimMap(new ArrayList<>(dimIds), dimType);

            //维度操作缓存对象
            Map<String, String> dimInfoMap = assignPermCacheUtil.getDimInfoMap();
            Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();
            Set<String> addDimSet = assignPermCacheUtil.getAddDimSet();
            Map<String, String> emptyDimMap = assignPermCacheUtil.getEmptyDimMap();

            getModel().beginInit();

            TableValueSetter vs = new TableValueSetter();
            vs.addField("dimnum");
            vs.addField("dimname");
            vs.addField("entitydimtype");
            vs.addField("includesuborg");

            for (Long dimId : dimIds) {
                Dim dim = dimMap.get(dimId);
                // Ids with no matching dimension get neither a row nor any cache entries.
                if (null == dim) {
                    continue;
                }
                String dimName = dim.getDimName();
                vs.addRow(new Object[]{dimId, dimId, dimType, false});
                // Each new dimension is stored as six comma-separated fields: the id, two zeros
                // and three single spaces, e.g. "1001,0,0, , , ". The blanks are spaces rather
                // than empty strings because String.split drops trailing empty strings, so a comma
                // split still gives six parts.
                curDimTypeAssignInfo.put(String.valueOf(dimId),
                        String.join(",", String.valueOf(dimId), "0", "0", " ", " ", " "));
                // Key format is "dimType|dimId". The same key indexes addDimSet, emptyDimMap,
                // dimDataChangeSet, dimInfoMap and all eight original/current permission maps
                // below.
                String sourceKey = dimType + "|" + dimId;
                addDimSet.add(sourceKey);
                emptyDimMap.put(sourceKey, dimTypeName + "," + dimName);
                dimDataChangeSet.add(sourceKey);

                String dimNumber = dim.getDimNumber();
                dimInfoMap.put(sourceKey, dimNumber + "," + dimName);
                // 功能权限
                String oriFuncPermStr = SerializationUtils.toJsonString(new ArrayList<>(10));
                oriFuncPermMap.put(sourceKey, oriFuncPermStr);
                curFuncPermMap.put(sourceKey, oriFuncPermStr);
                // 字段权限
                String oriStr = SerializationUtils.toJsonString(new HashMap<>(16));
                oriFieldPermMap.put(sourceKey, oriStr);
                curFieldPermMap.put(sourceKey, oriStr);
                // 数据权限
                oriDataPermMap.put(sourceKey, oriStr);
                curDataPermMap.put(sourceKey, oriStr);
                // 数据规则
                oriDataRuleMap.put(sourceKey, oriStr);
                curDataRuleMap.put(sourceKey, oriStr);
            }

            ((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow("dim_entry", vs);
            this.getModel().endInit();
            this.getView().updateView("dim_entry");

            // Everything changed above is written back under the same page cache keys. The two
            // permission snapshots are large and go to the big-object store.
            Map<String, String> newDataMap = new HashMap<>(16);
            newDataMap.put("pgcache_user_assign_dim_info", SerializationUtils.toJsonString(userDirectAssignDim));
            newDataMap.put("addDimSet", SerializationUtils.toJsonString(addDimSet));
            newDataMap.put("emptyDimMap", SerializationUtils.toJsonString(emptyDimMap));
            newDataMap.put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
            newDataMap.put("dimInfoMap", SerializationUtils.toJsonString(dimInfoMap));


            this.getPageCache().put(newDataMap);
            this.getPageCache().putBigObject("assignPermOriInfoMap",
                    SerializationUtils.toJsonString(assignPermOriInfoMap));
            this.getPageCache().putBigObject("assignPermCurInfoMap",
                    SerializationUtils.toJsonString(assignPermCurInfoMap));
            clearTreeViewAndEntry();
            // Tree node buttons stay disabled until a dimension row is clicked again.
            this.getView().setEnable(Boolean.FALSE, "btn_addnode", "btn_delnode");

            // Marks the page as having unsaved changes.
            this.getModel().setValue("datachangeflag", true);
            EntryGrid eg = this.getControl("dim_entry");
            // Registered before the simulated click below, so this plugin receives that row click.
            eg.addRowClickListener(this);

            int entryCount = this.getModel().getEntryRowCount("dim_entry");
            if (entryCount > 0) {
                // Rows are appended after the existing ones, so this is the zero-based index of
                // the first new row. For example, with 3 existing rows and 2 added, entryCount is
                // 5 and selRow is 3.
                int selRow = entryCount - dimMap.size(); // 选中第一个添加的权限维度
                eg.selectRows(selRow);
                // The grid selection, the entry state and the focus row are all set before the
                // click. The click then loads the first added dimension's permissions.
                eg.getEntryState().selectRow(selRow);
                eg.getEntryState().setFocusRow(selRow);
                eg.entryRowClick(selRow);
            }
        }
    }

    private void handleAddAuthScopeCallBack(Object returnData) {
        if (returnData instanceof String) {
            String key = (String)returnData;
            // The returned string is "dimType|tabName"; the whole string becomes the tab key.
            String[] returnDataArr = key.split("\\|");
            String tabName = returnDataArr[1];
            TabPageAp tabPageAp = new TabPageAp();
            tabPageAp.setKey(key);
            tabPageAp.setName(new LocaleString(tabName));

            Tab tab = this.getControl("dimtab");
            tab.addTabSelectListener(this);
            List<Map<String, Object>> items = new ArrayList<>(10);
            items.add(tabPageAp.createControl());
            tab.addControls(items);

            String pageCache_tabKeys = this.getPageCache().get("pgcache_dimtabkeys");
            List<String> tabKeyList = SerializationUtils.fromJsonString(pageCache_tabKeys, List.class);
            // The key list in the page cache is what keeps the dynamically added tab known across
            // requests.
            tabKeyList.add(tabPageAp.getKey());

            Map<String, String> newDataCache = new HashMap<>(16);
            newDataCache.put("pgcache_dimtabkeys", SerializationUtils.toJsonString(tabKeyList));

            Map<String, Map<String, String>> userDirectAssignDim =
                    SerializationUtils.fromJsonString(this.getPageCache().get("pgcache_user_assign_dim_info"),
                            Map.class);
            // put replaces any existing entry for this dimension type with an empty map.
            userDirectAssignDim.put(returnDataArr[0], new LinkedHashMap<>(16));
            newDataCache.put("pgcache_user_assign_dim_info", SerializationUtils.toJsonString(userDirectAssignDim));
            this.getPageCache().put(newDataCache);

            // 选择并激活新增的tab页
            tab.selectTab(key);
            tab.activeTab(key);
        }
    }

    @SuppressWarnings("rawtypes")
    private void handleTaskCallBack(Object returnData) {
        try {
            if (returnData instanceof Map) {
                Map<String, Object> result = (Map)returnData;
                if (result.containsKey("taskinfo")) {
                    String taskInfoStr = (String)result.get("taskinfo");
                    if (!StringUtils.isBlank(taskInfoStr)) {
                        TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                        // Only a finished task is handled; intermediate progress callbacks are
                        // ignored.
                        if (taskInfo.isTaskEnd()) {
                            String data = taskInfo.getData();
                            Map dataMap = SerializationUtils.fromJsonString(data, Map.class);
                            IFormView view = this.getView();
                            String msg = String.valueOf(dataMap.get("msg"));
                            // String.valueOf turns a missing value into "null", which matches no
                            // case, so unknown types show nothing.
                            String msgType = String.valueOf(dataMap.get("msgType"));
                            switch (msgType) {
                                case "errorNotice":
                                    view.showErrorNotification(msg);
                                    break;
                                case "showMess":
                                    view.showMessage(msg);
                                    break;
                                case "successNotice":
                                    Map<String, Map<String, String>> updateDimUserPermMap =
                                            (Map<String, Map<String, String>>)dataMap.get("updateDimInfo");
                                    // 重新填充最新数据到分录
                                    fillDimUserPermInfo(updateDimUserPermMap);
                                    // The cache is cleared only after the entry is refilled from
                                    // the saved data.
                                    clearCacheAfterSave();
                                    Integer showTime = (Integer)dataMap.get("showTime");
                                    view.showSuccessNotification(msg, showTime);
                                    break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a non-Integer showTime, is only logged; no message reaches
            // the user.
            logger.error("UserDirectAssignPermMultiPlugin.handleTaskCallBack error", e);
        }
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent e) {
        TreeView tv = (TreeView)e.getSource();
        String nodeId = (String)e.getNodeId();
        String dimType = (String)this.getModel().getValue("dimtype");
        boolean showNum = (boolean)this.getModel().getValue("shownum");
        String sourceKey;
        Map<String, Map<String, List<String>>> dataResource;
        // The all-function and data-rule trees load by dimension type. The per-dimension trees
        // load by the last clicked dimension row, or by "batchAssign" while batch assignment is
        // active.
        switch (tv.getKey()) {
            case "tree_allfunctionperm":
            case "tree_datarule":
                sourceKey = dimType;
                dataResource =
                        SerializationUtils.fromJsonString(this.getPageCache().getBigObject(sourceKey), Map.class);
                funcPermTreeUtil.commonAddNode(tv, nodeId, dataResource, showNum);
                break;
            case "tree_funcperm":
            case "tree_fieldperm":
            case "tree_dataperm":
                sourceKey = this.getPageCache().get("lastEntryRowClick");
                String batchAssignFlag = this.getPageCache().get("batchAssignFlag");
                if (StringUtils.isNotEmpty(batchAssignFlag)) {
                    sourceKey = "batchAssign";
                }
                dataResource =
                        SerializationUtils.fromJsonString(this.getPageCache().getBigObject(sourceKey), Map.class);
                funcPermTreeUtil.commonAddNode(tv, nodeId, dataResource, showNum);
                break;
            default:
                break;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = (String)evt.getNodeId();
        TreeView tv = (TreeView)evt.getSource();
        String key = tv.getKey();
        String sourceKey =
                this.getPageCache().get("lastEntryRowClick");
        // Only "entity#" nodes are business objects; clicking any other node clears the detail
        // panels.
        if (nodeId.startsWith("entity#")) {
            if ("tree_fieldperm".equals(key)) {
                //记录一下上一次点击的节点
                String lastFieldPermCheckNode = this.getPageCache().get("lastClickFieldPermNode");
                // Clicking the same node again returns early, so unsaved edits in the field
                // entries are not reloaded.
                if (nodeId.equals(lastFieldPermCheckNode)) {
                    return;
                }
                this.getPageCache().put("lastClickFieldPermNode", nodeId);
                this.getView().setVisible(Boolean.TRUE, "tab_fieldperm");

                this.getModel().deleteEntryData("entryentity_fps_sensitive");
                this.getModel().deleteEntryData("entryentity_fps");
                this.getModel().deleteEntryData("fieldperm_entry");

                Tab fieldTab = this.getControl("tab_fieldperm");
                String lastClickFieldTab = this.getPageCache().get("lastClickFieldTab");
                if (StringUtils.isEmpty(lastClickFieldTab)) {
                    lastClickFieldTab = "tab_fp_sensitive";
                }
                fieldTab.selectTab(lastClickFieldTab);
                fieldTab.activeTab(lastClickFieldTab);
            } else if ("tree_dataperm".equals(key)) {
                Map<String, Map<String, String>> assignPermCurInfoMap =
                        this.assignPermCacheUtil.getAssignPermCurInfoMap();
                assert assignPermCurInfoMap != null;
                // Runs before the repeated-click check, so the data-permission cache is updated
                // even when the same node is clicked again.
                this.needUpdateDataPermPageCache(sourceKey, assignPermCurInfoMap);

                String lastDataPermCheckNode = this.getPageCache().get("lastClickDataPermNode");
                if (nodeId.equals(lastDataPermCheckNode)) {
                    return;
                }
                this.getPageCache().put("lastClickDataPermNode", nodeId);
                //curDataPerm里面的key值就是允许访问的数据实体的特定格式entity#entityNum，value是对应的规则。
                Map<String, String> curDataPerm = assignPermCurInfoMap.get("tree_dataperm");
                // For this dimension the map is keyed by "entity#entityNum" node id, and the value
                // is the rule as FilterCondition JSON.
                Map<String, String> dimCurDataPerm =
                        SerializationUtils.fromJsonString(curDataPerm.get(sourceKey), Map.class);
                String rule = dimCurDataPerm.get(nodeId);
                //entity#entityNum
                String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
                String entityNum = nodeInfoArr[1];
                clearDataPermFilterGrid();
                FilterGrid filterGrid = this.getControl("filtergrid_dataperm");
                filterGrid.setEntityNumber(entityNum);
                //用来得到制定实体的所有字段
                EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNum);
                List<Map<String, Object>> filterColumns = entityTypeUtil.getFilterColumns(entityType);
                PermCommonUtil.removeExtraColumn(filterColumns, entityType);
                filterGrid.setFilterColumns(filterColumns);
                // With no stored rule, the filter grid stays empty with only its columns set.
                if (StringUtils.isNotEmpty(rule)) {
                    FilterCondition filterCondition = SerializationUtils.fromJsonString(rule, FilterCondition.class);
                    filterGrid.SetValue(filterCondition);
                }
                String opName = ResManager.loadKDString("修改旧数据规则", "UserDirectAssignPermMultiPlugin_18",
                        "bos-permission-formplugin", new Object[0]);
                boolean chargeOrg = this.checkAdminChargeOrg(opName);
                if (chargeOrg) {
                    this.getView().setEnable(false, "flexpanelap121");
                } else {
                    this.getView().setEnable(true, "flexpanelap121");
                }
                this.getView().setVisible(Boolean.TRUE, "filtergrid_dataperm");
                this.getView().updateView("filtergrid_dataperm");
            } else if ("tree_datarule".equals(key)) {
                String lastDataRuleCheckNode = this.getPageCache().get("lastClickDataRuleNode");
                if (nodeId.equals(lastDataRuleCheckNode)) {
                    return;
                }
                this.getPageCache().put("lastClickDataRuleNode", nodeId);
                String lastClickDataRuleTab = this.getPageCache().get("lastClickDataRuleTab");
                this.getView().setVisible(Boolean.TRUE, "tab_datarule");
                this.getModel().deleteEntryData("datarule_entry");
                this.getModel().deleteEntryData("bddatarule_entry");
                Tab dataRuleTab = this.getControl("tab_datarule");
                String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
                String entityNum = nodeInfoArr[1];
                // Report forms always open the basic data rule tab, ignoring the last chosen tab.
                boolean isReportForm = this.recordIsReportFormOrNot(entityNum);
                if (isReportForm) {
                    dataRuleTab.selectTab("tabpage_bddatarule");
                    dataRuleTab.activeTab("tabpage_bddatarule");
                } else {
                    if (StringUtils.isEmpty(lastClickDataRuleTab)) {
                        lastClickDataRuleTab = "tabpage_datarule";
                    }
                    dataRuleTab.selectTab(lastClickDataRuleTab);
                    dataRuleTab.activeTab(lastClickDataRuleTab);
                }
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择业务对象节点。", "UserDirectAssignPermMultiPlugin_19", "bos-permission-formplugin", new Object[0]));
            this.resetEntryInfo();
        }
    }

    /**
     * 获取单据是否为报表
     * @param entityNum 实体编码
     */
    public boolean recordIsReportFormOrNot(String entityNum) {
        Boolean isReportFormModel = false;
        String sql = "select fmodeltype from t_meta_mainentityinfo where fid = ? ";
        // The entity number is bound as a parameter. An unknown entity yields false.
        isReportFormModel = DB.query(DBRoute.meta, sql,  new Object[] {entityNum }, rs -> {
            if (rs.next()) {
                return "ReportFormModel".equals(rs.getString("fmodeltype"));
            } else {
                return false;
            }
        });
        // Also stored as "true"/"false" so later requests can read the result without querying
        // again.
        this.getPageCache().put("treeNodeIsReportForm",isReportFormModel.toString());
        return isReportFormModel;
    }

    private void resetEntryInfo() {
        //要先选择业务节点

        try {
            clearDataPermFilterGrid();
            Future<Void> submit = pool.submit(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    UserDirectAssignPermMultiPlugin.this.getModel().deleteEntryData("entryentity_fps_sensitive");
                    UserDirectAssignPermMultiPlugin.this.getModel().deleteEntryData("entryentity_fps");
                    UserDirectAssignPermMultiPlugin.this.getModel().deleteEntryData("fieldperm_entry");
                    UserDirectAssignPermMultiPlugin.this.getModel().deleteEntryData("datarule_entry");
                    UserDirectAssignPermMultiPlugin.this.getModel().deleteEntryData("bddatarule_entry");
                    return null;
                }
            });
            // Waits for the deletions to finish before hiding panels and clearing node keys.
            submit.get();
            this.getView().setVisible(Boolean.FALSE, "filtergrid_dataperm", "tab_datarule", "tab_fieldperm");
            // Clearing the last-clicked keys makes the next click on the same node reload instead
            // of returning early.
            this.getPageCache().remove("lastClickFieldPermNode");
            this.getPageCache().remove("lastClickDataPermNode");
            this.getPageCache().remove("lastClickDataRuleNode");
        } catch (Exception e) {
            // On failure the remaining steps are skipped and the error is only logged.
            logger.error("UserDirectAssignPermMultiPlugin.resetEntryInfo error", e);
        }
    }
}
