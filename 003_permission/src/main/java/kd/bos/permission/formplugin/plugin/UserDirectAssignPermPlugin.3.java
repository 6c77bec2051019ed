package kd.bos.permission.formplugin.plugin;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.formplugin.util.UserFuncPermTreeUtil;
import kd.bos.util.StringUtils;

/**
 * <p>
 * 直接分配权限的插件: 功能权限，字段权限，数据权限
 * </p>
 */
public class UserDirectAssignPermPlugin extends AssignPermPlugin implements IBillPlugin, TreeNodeQueryListener {

    private String curCtrlType = null;
    private String curCtrlTypeName = null;
    private boolean isOrgDimType = true;

    @Override
    protected void addListener() {
        super.addListener();

        // (操作方案树)增加授权组织按钮
        addClickListeners("btn_addnode", "btn_delnode");

        addItemClickListeners("toolbar_org", "tabap");

        // 用户f7过滤
        BasedataEdit userF7 = this.getControl("user");
        // Runs on every open of the user F7. Id 1 is always excluded, and at most one of the two
        // cached user restrictions is applied, the serialized QFilter taking precedence over the
        // id list.
        userF7.addBeforeF7SelectListener(evt -> {

            // 排除id为1的用户
            QFilter qFilter = new QFilter("id", "!=", 1L);
            userF7.setQFilter(qFilter);

            // 是否组织管理员
            evt.getFormShowParameter().setCustomParam("isOrgBaseAdmin", Boolean.TRUE);

            if (evt.getFormShowParameter() instanceof ListShowParameter) {

                // 优先取自定义用户过滤条件缓存
                List<QFilter> qList = new ArrayList<>();
                String userQFilterCache = permPageCacheUtil.get("CustomQFilter_UserIds");
                if (StringUtils.isNotEmpty(userQFilterCache)) {
                    QFilter userQFilter = QFilter.fromSerializedString(userQFilterCache);
                    qList.add(userQFilter);
                    ((ListShowParameter)evt.getFormShowParameter())
                            .setListFilterParameter(new ListFilterParameter(qList, null));
                    // Returning here keeps the id-list filter below from also being applied.
                    return;
                }

                // 其次取自定义用户id缓存
                String customUserIds = permPageCacheUtil.get("CustomFilter_UserIds");
                if (StringUtils.isNotEmpty(customUserIds)) {
                    // Ids are stored as a JSON list and parsed through toString, so numeric or
                    // string entries both work. A non-numeric entry throws NumberFormatException.
                    List<String> strUserIdList = (List<String>)SerializationUtils.fromJsonString(customUserIds, List.class);
                    List<Long> userIdList = new ArrayList<>(strUserIdList.size());
                    for (Object strUserId : strUserIdList) {
                        userIdList.add(Long.parseLong(strUserId.toString()));
                    }
                    qList.add(new QFilter("id", "in", userIdList));
                    ((ListShowParameter)evt.getFormShowParameter())
                            .setListFilterParameter(new ListFilterParameter(qList, null));
                    return;
                }
            }
        });

        allFuncPermTreeUtil.initListener();

        // 授权组织按钮监听
        Button btnAddNode = this.getControl("btn_addnode");
        btnAddNode.addClickListener(new ClickListener() {

            @Override
            public void click(final EventObject arg0) {

                // 未选择要授权的功能权限树
                List<String> selNodeIds = allFuncPermTreeView.getTreeState().getSelectedNodeId();
                if (CollectionUtils.isEmpty(selNodeIds)) {
                    getView()
                        .showTipNotification(ResManager.loadKDString("请先选择功能权限树。", "UserDirectAssignPermPlugin_3",
                            "bos-permission-formplugin", new Object[] {}));
                    return;
                }

                // 已构造用户功能权限树工具时才处理
                if (userFuncPermTreeUtil != null) {

                    // The user field must hold a value here; the cast and getLong fail if no user
                    // has been chosen.
                    Long userId = ((DynamicObject)getModel().getValue("user")).getLong("id");
                    // 取当前的授权组织
                    List<String> orgIds = userFuncPermTreeUtil.getOrgIds();
                    if (orgIds == null || orgIds.isEmpty()) {
                        return;
                    }

                    // On a KDBizException the handler returns before recordDataChangeFlag, so a
                    // failed add does not mark the page as changed.
                    try {
                        userFuncPermTreeUtil.setScene("userDirectAssignPerm");
                        userFuncPermTreeUtil.setMainObjId(String.valueOf(userId));
                        // 用户功能权限树新增节点
                        userFuncPermTreeUtil.addFuncPermNode(null);
                    } catch (KDBizException e) {
                        getView().showErrorNotification(e.getMessage());
                        return;
                    }
                    recordDataChangeFlag();

                    // 批量新增组织权限方案授权的cache
                    if (ifBatchAddPermMode()) {
                        // The loaded-org set is written back at the end of this block even when
                        // batchAddOrgsPermCache throws. After a failure the three trees are
                        // cleared but the cache is still updated.
                        String hasLoadOrgIdsJsonStr = permPageCacheUtil.get("pageCache_HasLoadOrgIds");
                        Set<String> hasLoadedOrgIds = (Set<String>)SerializationUtils.fromJsonString(hasLoadOrgIdsJsonStr, Set.class);
                        try {
                            userFuncPermTreeUtil.batchAddOrgsPermCache(userId, hasLoadedOrgIds,
                                    permPageCacheUtil.getPageCache().getPageId());
                        } catch (KDBizException e) {
                            // 显示错误信息
                            userFuncPermTreeUtil.clearAllTreeNode(
                                    funcPermTreeView, fieldPermTreeView, dataPermTreeView);
                            getView().showMessage(e.getMessage());
                        }
                        permPageCacheUtil.put("pageCache_HasLoadOrgIds", SerializationUtils.toJsonString(hasLoadedOrgIds));
                    }
                    // 清空右边字段权限分录
                    clearAllEntryRow("list_fieldperm");
                    // 聚焦字段分配树时，要刷新一下，进入对应的字段权限列表界面
                    TreeNode treeNode = new TreeNode();
                    // Focusing an empty TreeNode forces the field tree to refresh, so the cleared
                    // field list matches the new assignment.
                    fieldPermTreeView.focusNode(treeNode);

                    // The change flag is recorded a second time after the field list has been
                    // cleared and refocused.
                    recordDataChangeFlag();
                }
            }
        });

        // 取消授权组织按钮监听
        Button btnDelNode = this.getControl("btn_delnode");
        btnDelNode.addClickListener(new ClickListener() {

            @Override
            public void click(final EventObject arg0) {

                // 未勾选已分配权限树节点
                List<Map<String, Object>> checkedList = funcPermTreeView.getTreeState().getCheckedNodes();
                if (CollectionUtils.isEmpty(checkedList)) {
                    getView()
                        .showTipNotification(ResManager.loadKDString("请先选择已分配权限树。", "UserDirectAssignPermPlugin_4",
                            "bos-permission-formplugin", new Object[] {}));
                    return;
                }

                // 已构造用户功能权限树工具时才处理
                if (userFuncPermTreeUtil != null) {
                    // 取当前的授权组织
                    List<String> orgIds = userFuncPermTreeUtil.getOrgIds();
                    if (orgIds == null || orgIds.isEmpty()) {
                        return;
                    }

                    userFuncPermTreeUtil.setScene("userDirectAssignPerm");
                    Long userId = ((DynamicObject)getModel().getValue("user")).getLong("id");
                    userFuncPermTreeUtil.setMainObjId(String.valueOf(userId));
                    // 用户功能权限树 删除节点
                    userFuncPermTreeUtil.removeFuncPermNode(checkedList);

                    // A null or zero current org leaves strDimObjId null, so cache lookups use a
                    // null key and the cache keys end in "$null".
                    Long dimObjId = getCurSelDimObjId();
                    String strDimObjId = null;
                    if ((dimObjId != null) && (dimObjId != 0)) {
                        strDimObjId = String.valueOf(dimObjId);
                    }

                    // 字段权限处理，把已不在字段权限树中的实体从fieldPermCache中删除
                    Map<String, Map<String, List<Map<String, String>>>> fieldPermCache = getFieldPermInfoFromCache();
                    if (fieldPermCache != null && fieldPermCache.size() > 0) {
                        // For org 100 the key is "tree_fieldperm$100", the same format the field
                        // tree click handler builds.
                        String fieldCacheKey = "tree_fieldperm" + '$' + strDimObjId;
                        Map<String,  List<Map<String, String>>> fieldCacheMap = fieldPermCache.get(strDimObjId);
                        if ((fieldCacheMap != null) && (fieldCacheMap.size() > 0)) {
                            // keySet is a live view. Removing through its iterator also removes
                            // entries from fieldCacheMap, and so from fieldPermCache, which is
                            // then re-serialized whole.
                            Set<String> entityKeyCacheSet = fieldCacheMap.keySet();
                            List<String> allEntityKeyList = getAllEntityKey(fieldCacheKey);
                            if (!entityKeyCacheSet.isEmpty()) {
                                // 删除多余的需要保存到PageCache里的数据
                                Iterator<String> iterator = entityKeyCacheSet.iterator();
                                while (iterator.hasNext()) {
                                    String entityKey = iterator.next();
                                    if (!(allEntityKeyList.contains(entityKey))) {
                                        iterator.remove();
                                    }
                                }
                            }
                            permPageCacheUtil.put("fieldPermCache", SerializationUtils.toJsonString(fieldPermCache));
                        }
                    }

                    // 数据权限处理，把已不在数据权限树中的节点从dataPermCache中删除
                    Map<String, Map<String, Object>> allDimObjDataPermCache = loadAllDimObjDataPermFromPageCache();
                    if (allDimObjDataPermCache != null && allDimObjDataPermCache.size() > 0) {
                        Map<String, Object> entityCacheMap = allDimObjDataPermCache.get(strDimObjId);
                        if ((entityCacheMap != null) && (entityCacheMap.size() > 0)) {
                            Iterator<String> treeNodeKeySetIter = entityCacheMap.keySet().iterator();
                            // Stale node ids are collected first and removed after the loop,
                            // because removing from the map while iterating its keySet with a
                            // plain iterator would throw ConcurrentModificationException.
                            List<String> forDelEntityCache = new ArrayList<>();
                            while (treeNodeKeySetIter.hasNext()) {
                                String curNodeId = treeNodeKeySetIter.next();
                                // The key does not depend on the node, so every node is checked
                                // against "nodeMap$<org id>".
                                String DataRuleCacheKey = "nodeMap" + '$' + strDimObjId;
                                if (checkIfExistInDataPermTree(DataRuleCacheKey, curNodeId) == false) {
                                    forDelEntityCache.add(curNodeId);
                                }
                            }

                            for (String forDelNodeKey : forDelEntityCache) {
                                entityCacheMap.remove(forDelNodeKey);
                            }
                            permPageCacheUtil.put("dataPermCache", SerializationUtils.toJsonString(allDimObjDataPermCache));
                        }
                    }
                    recordDataChangeFlag();		//记录数据变化情况
                    // 清空右边规则Tab页
                    clearAllEntryRow("entryentity_datarule");
                    clearAllEntryRow("entryentity_bddatarule");
                    clearDataPermFilterGrid();	//清空过滤条件表格
                    // No data-permission node is focused after removal, so the filter grid's add
                    // button is hidden along with the cleared grid.
                    PermFormCommonUtil.setFilterGridAddBtnVisible(getView(), "filtergrid_dataperm", false);
                    // 清空右边字段权限分录
                    clearAllEntryRow("list_fieldperm");
                    // 聚焦字段分配树时，要刷新一下，进入对应的字段权限列表界面
                    TreeNode treeNode = new TreeNode();
                    fieldPermTreeView.focusNode(treeNode);
                }
            }
        });

        // 授权组织分录监听
        EntryGrid orgList = this.getControl("orglist");
        orgList.addRowClickListener(new RowClickEventListener() {
            /**
             * <p>
             * 行单击事件,按选中的授权组织加载权限树
             * </p>
             *
             * @param evt
             *            行单击事件
             */
            @Override
            public void entryRowClick(final RowClickEvent evt) {

                Object source = evt.getSource();
                if (!(source instanceof EntryGrid)) {
                    return;
                }

                String preIsShowNum = permPageCacheUtil.get("isShowNum");
                // Unboxing fails if shownum holds null.
                boolean nowShowNum = (Boolean)(getModel().getValue("shownum"));
                // The page cache stores the flag as "true" or "false". On the first click the
                // cached value is null, so it always counts as a change and
                // PGCache_hasInitialAllFuncPermTree is dropped.
                if (!Objects.equals(preIsShowNum, String.valueOf(nowShowNum))) {
                    permPageCacheUtil.put("isShowNum", String.valueOf(nowShowNum));
                    permPageCacheUtil.remove("PGCache_hasInitialAllFuncPermTree");
                }

                // 当前选择的行
                EntryGrid eg = (EntryGrid)source;

                // 重置字段显示设置，且不改变数据变化标志
                boolean flagOld =  getModel().getDataChanged();
                // Setting the value between beginInit and endInit keeps field-change events from
                // firing. updateView is then needed to push the value to the client.
                getModel().beginInit();
                getModel().setValue("fieldshowsetup", Boolean.FALSE);
                getModel().endInit();
                getView().updateView("fieldshowsetup");
                // The model is reset to unchanged only when it was clean before the reset. An
                // earlier real edit keeps its dirty state.
                if (flagOld == false) {
                    boolean flagNew = getModel().getDataChanged();
                    if (flagNew != flagOld) {
                        setDataChanged(false);
                    }
                }
                // 旧的数据权限
                if (hasEnableOldDataRule) {
                    getModel().setValue("datashowsetup", Boolean.FALSE);
                    getView().updateView("datashowsetup");
                    recordPreviousDataPerm();
                    permPageCacheUtil.remove("pagecache_dataperm_previous_focusNode");
                    PermFormCommonUtil.setFilterGridAddBtnVisible(getView(), "filtergrid_dataperm", false);
                    clearDataPermFilterGrid();	//清空过滤条件表格
                } else {
                    // 新的数据规则：收起设置
                    getModel().setValue("show_datarulesetup", Boolean.FALSE);
                }

                Long userId = ((DynamicObject)getModel().getValue("user")).getLong("id");
                // 获得所有选择的行
                int[] rows = eg.getSelectRows();
                // A null selection leaves the trees and buttons as they are. An empty selection
                // clears all four trees and disables both buttons.
                if (rows == null) {
                    return;
                } else if (rows.length == 0) {
                    // 清空权限树并禁用对应的授权收回按钮
                    clearFourTree();
                    getView().setEnable(Boolean.FALSE, "btn_addnode");
                    getView().setEnable(Boolean.FALSE, "btn_delnode");
                } else if (rows.length == 1) {
                    initialAllFuncPermTree();

                    // 使能收回和授权按钮
                    getView().setEnable(Boolean.TRUE, "btn_delnode");
                    getView().setEnable(Boolean.TRUE, "btn_addnode");

                    // 取选中行的组织ID，转换授权组织
                    int curRowIndex = evt.getRow();
                    String strDimObjId = (String)(getModel().getValue("org_id", curRowIndex));
                    // 根据选中的entryRow加载对应的功能权限树
                    List<Long> dimObjIds = new ArrayList<>();
                    // An empty org_id returns after the buttons are enabled and the full tree is
                    // initialised. The previous userFuncPermTreeUtil is kept, and
                    // refreshDataRuleList and loadSetupInfo are skipped.
                    if (StringUtils.isEmpty(strDimObjId)) {
                        return;
                    }

                    // 初始化数据规则树
                    initialDataRuleTree();

                    // Throws NumberFormatException if org_id is not a decimal long.
                    Long dimObjId = Long.parseLong(strDimObjId);
                    dimObjIds.add(dimObjId);

                    // 构造用户功能权限树工具
                    String appNum = permPageCacheUtil.get("FormShowParam_appNum");
                    // Each single-row click replaces the tree tool, scoped to exactly one org id.
                    // The add and remove handlers then act on this org.
                    userFuncPermTreeUtil = new UserFuncPermTreeUtil(allFuncPermTreeView,
                            new TreeView[] {funcPermTreeView, fieldPermTreeView, dataPermTreeView}, dimObjIds, appNum, curCtrlType, dimObjId);

                    // 加载前，三个树要删除所有节点
                    funcPermTreeView.deleteAllNodes();
                    if (fieldPermTreeView != null) {
                        fieldPermTreeView.deleteAllNodes();
                    }
                    if (hasEnableOldDataRule) {
                        if (dataPermTreeView != null) {
                            dataPermTreeView.deleteAllNodes();
                        }
                    }
                    Map<String, Object> loadUPFromDBMap = new HashMap<>(8);
                    loadUPFromDBMap.put("userId", userId);
                    loadUPFromDBMap.put("orgId", dimObjId);
                    loadUPFromDBMap.put("ifBatchMode", false);
                    // 将已分配权限树控制操作对应的勾选状态信息传递到用户维度
                    Map<String, String>	ifControlMap = allFuncPermTreeUtil.getIfSkipMap();
                    loadUPFromDBMap.put("ifControlMap", ifControlMap);

                    loadUPFromDBMap.put("isLoadRightTreeOp", true);
                    userFuncPermTreeUtil.loadUserPermFromDB(loadUPFromDBMap);
                    // Records this org as loaded. The batch add path reads the loaded-org set from
                    // pageCache_HasLoadOrgIds.
                    recordLoadedDimObjId(dimObjIds.get(0));
                } else if (rows.length > 1) {
                    // 使能授权按钮
                    getView().setEnable(Boolean.TRUE, "btn_addnode");

                    // 禁用收回按钮
                    getView().setEnable(Boolean.FALSE, "btn_delnode");

                    // 重新加载之前临时删除的功能权限树
                    if (permPageCacheUtil.get("PGCache_TempRemove_AllFuncPermTree") != null) {
                        // The temporary-removal marker is cleared only after the tree has been
                        // rebuilt, so it is consumed once.
                        initialAllFuncPermTree();
                        // 操作完成后，最后要清零
                        permPageCacheUtil.remove("PGCache_TempRemove_AllFuncPermTree");
                    }
                    // 清空三棵树
                    clearThreePermTree();
                }
                // clearAllEntryRow can mark the model dirty. The prior clean state is restored so
                // merely switching orgs never asks to save.
                boolean dataChanged = getModel().getDataChanged();
                clearAllEntryRow("list_fieldperm");		// 清空右边字段权限分录
                if (!dataChanged) {
                    getModel().setDataChanged(false);
                }

                // 专门用于设置规则方案树对应的规则分录
                refreshDataRuleList();

                loadSetupInfo(getCurSelDimObjId().toString());
            }
        });

        // 主工具栏单击事件
        Toolbar mainToolBar = getControl("tbmain");
        mainToolBar.addItemClickListener(new ItemClickListener() {

            @Override
            public void itemClick(final ItemClickEvent evt) {
                String itemKey = evt.getItemKey();
                if ("baritem_save".equals(itemKey)) {
                    save(itemKey);
                }
            }
        });


        // 授权组织工具栏事件
        Toolbar orgToolBar = this.getControl("toolbar_org");
        orgToolBar.addItemClickListener(new ItemClickListener() {
            /**
             * <p>
             * 工具栏单击事件,选择授权组织
             * </p>
             *
             * @param evt
             *            工具栏单击事件
             */
            @Override
            public void itemClick(final ItemClickEvent evt) {
                String itemKey = evt.getItemKey();
                int dimObjListCount = getModel().getEntryRowCount("orglist");
                if ("choose_org".equals(itemKey)) {

                    // 取所有已有组织的id，做一下排除
                    Long[] arrDimObjId = new Long[dimObjListCount];
                    DynamicObjectCollection entryEntity = getModel().getEntryEntity("orglist");
                    for (int i = 0; i < arrDimObjId.length; i++) {
                        String strDimObjId = ((DynamicObject)(entryEntity.get(i))).getString("org_id");
                        if (StringUtils.isNotEmpty(strDimObjId)) {
                            Long dimObjId = Long.parseLong(strDimObjId);
                            arrDimObjId[i] = dimObjId;
                        }
                    }

                    String leftEntryEntityNum = getLeftEntryEntityNum();

                    // 弹出公共维度f7列表，点击确定后，再赋值
                    ListShowParameter lsp = ShowFormHelper.createShowListForm(leftEntryEntityNum, true);

                    // 新增左侧维度实体的过滤
                    List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();
                    if (isOrgDimType) {
                        // 未设置非管理员负责组织过滤时，按组织管理员范围过滤
                        String noAdminChargeOrgFilterParam = permPageCacheUtil.get("NoAdminChargeOrgFilter");
                        // The org-admin scope applies only to organisation dimensions and only
                        // when no NoAdminChargeOrgFilter value is cached. isOrgDimType starts
                        // true.
                        if (StringUtils.isEmpty(noAdminChargeOrgFilterParam)) {
                            lsp.setCustomParam("isOrgBaseAdmin", Boolean.TRUE);
                            lsp.setCustomParam("showAdminOrgViewType", Boolean.TRUE);
                        }
                    }

                    // The callback action id is the left entity number, so the close callback can
                    // tell this selection apart from other popups.
                    CloseCallBack callBack = new CloseCallBack(UserDirectAssignPermPlugin.this, leftEntryEntityNum);
                    lsp.setCloseCallBack(callBack);

                    List<QFilter> rangeFilterList = getLeftEntryFilter();
                    if (!CollectionUtils.isEmpty(rangeFilterList)) {
                        qFilters.addAll(rangeFilterList);
                    }
                    // 设置为有权限模式
                    lsp.setHasRight(true);
                    lsp.setCaption(curCtrlTypeName);

                    String orgF7Style = permPageCacheUtil.get("cache_org_f7style");
                    if (StringUtils.isNotEmpty(orgF7Style)) {
                        // A cached F7 style replaces the list form id, while keeping the filters
                        // and callback set on lsp.
                        lsp.setFormId(orgF7Style);
                    }
                    // Orgs already in the list are excluded so the same org cannot be added twice.
                    qFilters.add(new QFilter("id", "not in", arrDimObjId));
                    lsp.setListFilterParameter(new ListFilterParameter(qFilters, null));
                    // 设置页面：左右列表点选的方式
                    lsp.setF7ClickByFilter(true);
                    getView().showForm(lsp);
                }
            }
        });

        // 添加字段树节点单击事件
        fieldPermTreeView.addTreeNodeClickListener(new TreeNodeClickListener() {

            @Override
            public void treeNodeClick(final TreeNodeEvent treeNodeEvent) {
                Long dimObjId = getCurSelDimObjId();
                // 构造字段权限树缓存KEY
                String keyTreeNodePrefix = "tree_fieldperm" + '$';
                String cacheKeyFieldTree = keyTreeNodePrefix + dimObjId;
                refreshFieldPermList(dimObjId, cacheKeyFieldTree);
            }
        });

        // In old data-rule mode the data permission tree and its search box are wired up.
        // Otherwise the data rule tree loads lazily through this plugin's TreeNodeQueryListener.
        if (hasEnableOldDataRule) {
            // 添加数据权限树节点单击事件
            dataPermTreeView.addTreeNodeClickListener(new TreeNodeClickListener() {
                @Override
                public void treeNodeClick(final TreeNodeEvent treeNodeEvent) {
                    refreshFilterGridByTreeNodeClick();
                }
            });
            // 给数据权限查询框添加监听
            Search dataPermSearch = this.getControl("datapermsearchap");
            dataPermSearch.addEnterListener(k -> {
                String text = k.getText();
                Boolean hasBeenSet =  (Boolean)getModel().getValue("fieldshowsetup");
                if (StringUtils.isEmpty(text)) {
                    refreshPermTreeView(getCurSelDimObjId().toString(), dataPermTreeView, hasBeenSet);
                    return;
                }
                if (userFuncPermTreeUtil != null) {
                    userFuncPermTreeUtil.searchPermTreeWithTreeView(text, dataPermTreeView);
                }
            });
        } else {
            dataRuleTreeView.addTreeNodeQueryListener(this);
        }

        // 给字段权限查询框添加监听
        Search fieldPermSearch = this.getControl("fieldpermsearchap");
        fieldPermSearch.addEnterListener(k -> {
            String text = k.getText();
            Boolean hasBeenSet = (Boolean)getModel().getValue("fieldshowsetup");
            if (StringUtils.isEmpty(text)) {
                refreshPermTreeView(getCurSelDimObjId().toString(), fieldPermTreeView, hasBeenSet);
                return;
            }
            if (userFuncPermTreeUtil != null) {
                userFuncPermTreeUtil.searchPermTreeWithTreeView(text, fieldPermTreeView);
            }
        });


        // 给字段权限和数据权限添加标签监听事件_start
        // 点击加号，弹出界面选择新增字段
        Tab tab = this.getControl("tabap");
        tab.addItemClickListener(new ItemClickListener() {

            @Override
            public void itemClick(final ItemClickEvent evt) {
                String itemKey = evt.getItemKey();
                String operationKey = evt.getOperationKey();
                // Both keys must match: the operation comes from the tab's own button, not from
                // switching to the tab.
                if ("tabpage_fieldperm".equals(itemKey)
                    && "baritem_choosefield".equals(operationKey)) {
                    Long dimObjId = getCurSelDimObjId();
                    // 构造字段权限树缓存KEY
                    String keyTreeNodePrefix = "tree_fieldperm" + '$';
                    String cacheKey = keyTreeNodePrefix + dimObjId;
                    showFieldForm(cacheKey);
                }
            }
        });

        // 数据规则标签页：新增基础资料数据规则
        Tab dataRuleTab = this.getControl("tab_datarule");
        dataRuleTab.addItemClickListener(new ItemClickListener() {
            @Override
            public void itemClick(final ItemClickEvent evt) {
                String itemKey = evt.getItemKey();
                String operationKey = evt.getOperationKey();
                if ("tabpage_bddatarule".equals(itemKey)
                        && "add_bddatarule".equals(operationKey)) {
                    showDataRuleBdFieldF7();
                    return;
                }
            }
        });

        // 给字段权限和数据权限添加标签监听事件_end

        Search search = this.getControl("searchap");
        search.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(final SearchEnterEvent see) {

                // Searching the full function tree needs at least one selected org.
                List<Long> curSelDimObjIds = getCurSelDimObjIds();
                if (CollectionUtils.isEmpty(curSelDimObjIds)) {
                    return;
                }

                String searchText = see.getText();
                // Blank text, including whitespace only, rebuilds the full tree and leaves search
                // mode. The assigned-tree search below uses isEmpty, so whitespace there is
                // searched as text.
                if (StringUtils.isBlank(searchText)) {
                    initialAllFuncPermTree();

                    permPageCacheUtil.remove("isSearchMode");
                    return;
                }

                permPageCacheUtil.put("isSearchMode", "true");
                allFuncPermTreeUtil.searchAllFuncPermTreeByText(searchText, null);
            }
        });

        // 增加用户已授权树的查询事件
        Search userFuncPermSearch = this.getControl("userfuncpermsearchap");
        userFuncPermSearch.addEnterListener(new SearchEnterListener() {
			@Override
            public void search(final SearchEnterEvent see) {

                // The tool exists only after a single org row has been loaded.
                if (userFuncPermTreeUtil == null) {
                    getView().showErrorNotification(
                        ResManager.loadKDString("当前已分配树没有内容。", "UserDirectAssignPermPlugin_5", "bos-permission-formplugin", new Object[] {}));
                    return;
                }

                String searchText = see.getText();
                if (StringUtils.isEmpty(searchText)) {
                    // Restores the unfiltered tree from the parent map. updateView pushes it to
                    // the client.
                    userFuncPermTreeUtil.refreshTreeByParentMap();
                    permPageCacheUtil.remove("isUserFuncPermTreeSearchMode");
                    getView().updateView("tree_funcperm");
                    return;
                }

                permPageCacheUtil.put("isUserFuncPermTreeSearchMode", "true");

                // 根据要搜索的字段，获得搜索后的功能权限树
                userFuncPermTreeUtil.searchUserFuncPermTreeByText(searchText);
            }
        });

        // 增加数据规则树的查询事件
        Search dataruleSearch = this.getControl("datarulesearchap");
        dataruleSearch.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(final SearchEnterEvent see) {
                String searchText = see.getText();
                if (StringUtils.isEmpty(searchText)) {
                    // 重新初始化数据规则树
                    initialDataRuleTree();
                    return;
                }

                // 1.搜索树节点
                List<String> filterAppIds = new ArrayList<>(10);
                TreeNode rootNode = dataRuleTreeUtil.searchAllFuncPermTreeByText(searchText, filterAppIds);
                dataRuleTreeView.focusNode(rootNode);

                // 专门用于设置规则方案树对应的规则分录
                refreshDataRuleList();

                // The collapse happens inside beginInit and endInit so it fires no change events
                // and does not mark the page dirty.
                getModel().beginInit();
                getModel().setValue("show_datarulesetup", Boolean.FALSE);
                getModel().endInit();
                getView().updateView("show_datarulesetup");
            }
        });

        // 数据规则树节点单击事件：按是否报表切换规则标签页
        dataRuleTreeView.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(final TreeNodeEvent treeNodeEvent) {
                String nodeId = (String)treeNodeEvent.getNodeId();
                // This must run before refreshDataRuleList and the cache read below, since it
                // stores treeNodeIsReportForm for the clicked node.
                allFuncPermTreeUtil.recordIsReportFormOrNotByTreeNodeId(nodeId);
                refreshDataRuleList();
                Tab tab = getControl("tab_datarule");
                String treeNodeIsReportForm = permPageCacheUtil.get("treeNodeIsReportForm");
                // Only the exact string "true" selects the base-data rule tab. A missing value
                // falls back to the normal rule tab.
                if ("true".equals(treeNodeIsReportForm)) {
                    tab.selectTab("tabpage_bddatarule");
                    tab.activeTab("tabpage_bddatarule");
                } else {
                    tab.selectTab("tabpage_datarule");
                    tab.activeTab("tabpage_datarule");
                }
            }
        });
    }
}
