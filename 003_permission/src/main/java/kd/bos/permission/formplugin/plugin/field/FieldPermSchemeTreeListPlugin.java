/*
 * Drives a tree-plus-list page for field permission schemes: the left tree groups entities by
 * cloud and application, and clicking a node narrows the scheme list to the entities under it.
 * setView builds the FuncPermTreeUtil that the other handlers rely on; initializeTree loads the
 * permission node data and caches it in the page cache under "bos_org", and child queries, the
 * number-display toggle and searches later rebuild nodes from that cache or from the util's maps.
 * treeNodeClick keeps the focused node id in the page cache, and nodeClickFilter and
 * beforeShowBill read it back. For disable, enable and delete, beforeDoOperation snapshots the
 * selected schemes into preDataMap, and afterDoOperation pairs those with post-operation snapshots
 * of the succeeded ids and writes permission log records.
 */
package kd.bos.permission.formplugin.plugin.field;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.FuncPermTreeUtil;
import kd.bos.permission.log.helper.FieldPermSchemeLogHelper;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.cache.util.PermLogUtil;
import kd.bos.permission.model.perm.FieldPermScheme;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.util.StringUtils;

/**
 * 字段权限方案树形列表。
 */
public class FieldPermSchemeTreeListPlugin extends AbstractTreeListPlugin
        implements TreeNodeQueryListener, TreeNodeClickListener, SearchEnterListener {

    /**
     * Used only by addPermLog, to record a failure while writing the permission log.
     */
    private static final Log logger = LogFactory.getLog(FieldPermSchemeTreeListPlugin.class);

    /**
     * Created lazily in setView from this view's page cache. setFilter, initializeTree, search,
     * rebuildTree and the tree event handlers all dereference it without a null check, so they
     * depend on setView having run first.
     */
    private FuncPermTreeUtil funcPermTreeUtil = null;

    /**
     * 焦点节点id存入缓存的key。
     */
    private String FOCUSNODEID_FLAG = "focusNodeId";

    /**
     * 业务日志相关。
     */
    PermLogBusiType permLogBusiType = null;
    /**
     * Per-operation state shared between beforeDoOperation and afterDoOperation. preDataMap maps
     * each selected scheme id to its snapshot taken before the operation, and permLogBusiType,
     * declared above, holds the business type chosen for that operation. Both are overwritten on
     * each logged disable, enable or delete.
     */
    private Map<Long, String> preDataMap = null;

    /**
     * Restricts the list to schemes whose entity appears in the permission node data, and adds a
     * secondary sort. Each node info string is split on four spaces and field 6 is taken as the
     * entity number. If the util returns no node info, no entity filter is added at all.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Set<String> entNumSet = new HashSet<>(8);
        // 查出所有实体编码
        Map<String, String> allPermNodeInfoMap = this.funcPermTreeUtil.getAllPermNodeInfoMap();
        Collection<String> values = allPermNodeInfoMap.values();
        if (null != values && !values.isEmpty()) {
            for (String value : values) {
                String[] arr = value.split("    ");
                String entityNum = arr[6];
                entNumSet.add(entityNum);
            }
            // Duplicates collapse because entNumSet is a set, so each entity number appears once
            // in the in-list.
            e.getQFilters().add(new QFilter("ent", "in", entNumSet));
        }
        // number desc is always appended as the last sort key: an empty order becomes "number
        // desc", while "name asc" becomes "name asc, number desc".
        String orderBy = e.getOrderBy();
        if (StringUtils.isEmpty(orderBy)) {
            orderBy = "number desc";
        } else {
            orderBy += (", number desc");
        }
        e.setOrderBy(orderBy);
    }

    @Override
    public void preOpenForm(final PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter fsp = e.getFormShowParameter();
        // The admin check below is skipped only when the opener passes
        // FormShowParam_ShowForSpecialUser as the exact string "true". Any other value, including
        // null, falls through to it.
        String showFormSpecial = (String) fsp.getCustomParam("FormShowParam_ShowForSpecialUser");
        if ("true".equals(showFormSpecial)) {
            return;
        }
        PermCommonUtil.showMesIfUserIsNotAdmin(e);
    }

    @Override
    public void setView(IFormView formView) {
        super.setView(formView);
        // An existing util is kept across repeated setView calls, so the tree data it holds is not
        // rebuilt; a new util is bound to this view's page cache.
        if (null == this.funcPermTreeUtil) {
            this.funcPermTreeUtil = new FuncPermTreeUtil(this.getPageCache());
        }
    }

    /**
     * Builds the first version of the left tree. The node data is processed into dataResource and
     * cached as JSON under "bos_org" for later child loading, and only the cloud level is created
     * under an opened root. The root is then focused and clicked so the list filters on it, and
     * the serialized root is cached under "treeview".
     */
    public void initializeTree(final EventObject e) {
        TreeNode rootNode = null;
        try {
            Map<String, Object> allFunPermTreeParaMap = new HashMap<>();
            allFunPermTreeParaMap.put("dimType", "bos_org");
            allFunPermTreeParaMap.put("dimDiffHide", "0");
            allFunPermTreeParaMap.put("filterBySysCloudApp", false);

            // 获取所有权限点权限(新版)
            List<String> dataBeanInfos = this.funcPermTreeUtil.getAllFuncPermTreeData(allFunPermTreeParaMap);
            Map<String, Map<String, List<String>>> dataResource = new HashMap<>(16);// 数据的数据资源缓存
            this.funcPermTreeUtil.processData(true, dataResource, dataBeanInfos);
            this.getPageCache().putBigObject("bos_org", SerializationUtils.toJsonString(dataResource));

            // 生成树的默认根节点
            rootNode = ConstantsHelper.getTreeRootNode(true, ConstantsHelper.getAllDesc());
            rootNode.setIsOpened(true);
            TreeView tv = this.getControl("treeview");
            tv.addNode(rootNode);

            this.funcPermTreeUtil.createCloudNodes(rootNode, dataResource, false);
            tv.focusNode(rootNode);
            tv.treeNodeClick(rootNode.getParentid(), rootNode.getId());
            this.getPageCache().putBigObject("treeview", SerializationUtils.toJsonString(rootNode));
        } catch (Exception ex) {
            // On any failure the error text is shown and the method returns before the tree model
            // gets a root or current node, so the model stays as it was.
            this.getView().showErrorNotification(ex.getMessage());
            return;
        }
        // The tree model's root and current node are set only after the control has been fully
        // built, and they match the node just clicked. The card view is then hidden.
        this.getTreeModel().setRoot(rootNode);
        this.getTreeModel().setCurrentNodeId(rootNode.getId());
        this.getView().setVisible(false, "cardview");
    }

    /**
     * 节点展开动态加载。
     */
    @Override
    public void registerListener(final EventObject e) {
        // Subscribes this plugin to child-node queries of the left tree, so children are added
        // when a node is expanded rather than all at once.
        super.registerListener(e);
        TreeView treeview = this.getControl("treeview");
        if (treeview != null) {
            treeview.addTreeNodeQueryListener(this);
        }
    }

    @Override
    public void queryTreeNodeChildren(final TreeNodeEvent e) {
        // Children are loaded lazily. Each expansion deserializes the whole "bos_org" cache
        // written by initializeTree and lets the util add the children of nodeId, labelled with
        // numbers when shownum is checked. Events from any other tree key are ignored.
        TreeView tv = (TreeView) e.getSource();
        String nodeId = (String) e.getNodeId();
        boolean showNum = (boolean) this.getModel().getValue("shownum");
        switch (tv.getKey()) {
            case "treeview":
                Map<String, Map<String, List<String>>> dataResource = SerializationUtils.fromJsonString(
                        this.getPageCache().getBigObject("bos_org"), Map.class);
                this.funcPermTreeUtil.commonAddNode(tv, nodeId, dataResource, showNum);
                break;
            default:
                break;
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        super.treeNodeClick(evt);
        // Only clicks on the left tree are remembered. getFocusNodeId returns this stored id
        // first, so nodeClickFilter and beforeShowBill follow the last clicked node rather than
        // the control's own focus state.
        String nodeId = (String) evt.getNodeId();
        TreeView tv = (TreeView) evt.getSource();
        final String key = tv.getKey();
        if (Objects.equals("treeview", key)) {
            this.getPageCache().put(FOCUSNODEID_FLAG, nodeId);
        }
    }

    /**
     * 列表数据过滤
     *
     * @return 过滤器
     */
    protected QFilter nodeClickFilter() {
        // Chooses the list filter from the focused node id. No focus id yields a filter on id = 0,
        // and the root id "-1" keeps only the issystem = 0 filter. Cloud and app nodes add an ent
        // in-list of the entity numbers under that id, and entity nodes add ent equal to element 1
        // of the parsed node id. An id with none of these prefixes, or one whose needed part
        // parses as empty, falls back to the issystem filter alone.
        QFilter filter = new QFilter("issystem", "=", "0");

        String focusNodeId = getFocusNodeId();

        QFilter noDataQfilter = new QFilter("id", "=", 0L);
        if (StringUtils.isEmpty(focusNodeId)) {
            return noDataQfilter;
        }

        if (Objects.equals("-1", focusNodeId)) {
            return filter;
        }

        if (focusNodeId.startsWith("cloud#")) {
            // 打开（选中）的是云，成功返回云id
            String[] permInfoFromNodeId = PermCommonUtil.getPermInfoFromNodeId("cloud#", focusNodeId);
            if (null == permInfoFromNodeId || Objects.equals(0, permInfoFromNodeId.length)
                    || StringUtils.isEmpty(permInfoFromNodeId[0])) {
                return filter;
            }
            // The set is empty when no node info row carries this id, and the in-filter is still
            // added with that empty set.
            Set<String> entNumSet = getEntNumSetByNode(permInfoFromNodeId[0], "cloud#");
            if (null == filter) {
                filter = new QFilter("ent", "in", entNumSet);
            } else {
                filter = filter.and(new QFilter("ent", "in", entNumSet));
            }
        } else if (focusNodeId.startsWith("app#")) {
            String[] permInfoFromNodeId = PermCommonUtil.getPermInfoFromNodeId("app#", focusNodeId);
            if (null == permInfoFromNodeId || Objects.equals(0, permInfoFromNodeId.length)
                    || StringUtils.isEmpty(permInfoFromNodeId[0])) {
                return filter;
            }
            Set<String> entNumSet = getEntNumSetByNode(permInfoFromNodeId[0], "app#");
            if (null == filter) {
                filter = new QFilter("ent", "in", entNumSet);
            } else {
                filter = filter.and(new QFilter("ent", "in", entNumSet));
            }
        } else if (focusNodeId.startsWith("entity#")) {
            // For entity ids the parsed array is read at element 1 as the entity number, unlike
            // cloud and app ids, which use element 0. rebuildTree builds entity node ids as
            // entity#number@appId.
            String[] permInfoFromNodeId = PermCommonUtil.getPermInfoFromNodeId("entity#", focusNodeId);
            if (null == permInfoFromNodeId || Objects.equals(0, permInfoFromNodeId.length)
                    || StringUtils.isEmpty(permInfoFromNodeId[1])) {
                return filter;
            }
            if (null == filter) {
                filter = new QFilter("ent", "=", permInfoFromNodeId[1]);
            } else {
                filter = filter.and(new QFilter("ent", "=", permInfoFromNodeId[1]));
            }
        }
        return filter;
    }

    /**
     * 根据焦点节点对应的id，获取所包含的所有实体编码
     */
    private Set<String> getEntNumSetByNode(String cloudIdOrAppId, String type) {
        // Scans every node info row, splitting each on four spaces. Field 2 is compared for type
        // cloud#, field 5 for type app#, and field 6 is collected. Example: rows with cloud ids A,
        // A, B and entity numbers e1, e2, e3 give {e1, e2} for cloud A. Any type other than these
        // two prefixes yields an empty set.
        Set<String> set = new HashSet<>(8);
        if (StringUtils.isEmpty(cloudIdOrAppId)) {
            return set;
        }
        Map<String, String> allPermNodeInfoMap = this.funcPermTreeUtil.getAllPermNodeInfoMap();
        Collection<String> values = allPermNodeInfoMap.values();
        if (null == values || values.isEmpty()) {
            return set;
        }
        for (String value : values) {
            String[] arr = value.split("    ");
            String cloudId = arr[2];
            String appId = arr[5];
            String entityNum = arr[6];
            if (Objects.equals("cloud#", type)) {
                if (Objects.equals(cloudIdOrAppId, cloudId)) { // 先匹配云
                    set.add(entityNum);
                    continue;
                }
            }
            if (Objects.equals("app#", type)) {
                if (Objects.equals(cloudIdOrAppId, appId)) {// 再匹配应用
                    set.add(entityNum);
                }
            }
        }
        return set;
    }

    /**
     * 获取左侧树焦点节点id
     */
    private String getFocusNodeId() {
        // Prefers the id cached by treeNodeClick. When nothing has been clicked yet, it falls back
        // to the focus recorded in the tree control's state, which may itself be empty.
        String focusNodeId = this.getView().getPageCache().get(FOCUSNODEID_FLAG);
        if (StringUtils.isEmpty(focusNodeId)) {
            TreeView tv = this.getControl("treeview");
            focusNodeId = tv.getTreeState().getFocusNodeId();
        }
        return focusNodeId;
    }

    /**
     * 搜索回调
     */
    @Override
    public void search(SearchEnterEvent evt) {
        // Only the search box with key searchap is handled. Blank text restores the full tree;
        // otherwise matching rows are built from the util's maps, cached, and the tree is rebuilt
        // from them.
        super.search(evt);
        Search source = (Search) evt.getSource();
        String key = source.getKey();
        String text = evt.getText();
        boolean showNum = (boolean) this.getModel().getValue("shownum");

        if ("searchap".equals(key)) { // 搜索树节点

            if (StringUtils.isBlank(text)) {
                // 移除搜索的缓存
                this.getPageCache().removeBigObject("allFuncPermTreeSearchMode");
                // 若搜索文本为空，则显示全部
                TreeView tv = this.getControl("treeview");
                // The cached search result is dropped before the util re-creates the tree from the
                // "bos_org" data. The root id is then focused and clicked so the list filter
                // resets to the whole tree.
                this.funcPermTreeUtil.initFuncPermLeftTree(tv, "bos_org", showNum);
                TreeNode rootNode = ConstantsHelper.getTreeRootNode(true, ConstantsHelper.getAllDesc());
                rootNode.setIsOpened(true);
                tv.focusNode(rootNode);
                tv.treeNodeClick(rootNode.getParentid(), rootNode.getId());

            } else {
                // 获取所有权限节点信息
                Map<String, String> allPermNodeInfoMap = this.funcPermTreeUtil.getAllPermNodeInfoMap();
                // 获取实体对应的支持分配的权限
                Map<String, String> entityAssignablePermItemMap = this.funcPermTreeUtil.getEntityAssignablePermItemMap();
                // 获取功能权限ID和numbe的映射
                Map<String, String> permItemIdNumberMap = this.funcPermTreeUtil.getPermItemIdNumberMap();
                Collection<String> values = allPermNodeInfoMap.values();
                List<String> searchInfos = new ArrayList<>(100);
                for (String value : values) {
                    String[] arr = value.split("    ");
                    String entityName = arr[7];
                    String entityNum = arr[6];
                    // Matching is a case-sensitive String.contains on the entity name, plus an
                    // exact match on the entity number only while numbers are shown. A matched
                    // entity with no assignable permission items contributes no row.
                    if (entityName.contains(text) || (showNum && entityNum.equals(text))) {
                        // 实体名称包含查询文本，或显示编码时实体编码等于查询文本，则认为是应该查出的
                        String permItemStr = entityAssignablePermItemMap.get(entityNum);
                        if (StringUtils.isNotEmpty(permItemStr)) {
                            String[] permItemIdArr = permItemStr.split(",");
                            for (String permItemId : permItemIdArr) {
                                String permItemNum = permItemIdNumberMap.get(permItemId);
                                // One row is produced per assignable permission item: the original
                                // row followed by the item number and id, joined with the same
                                // four-space separator. Example: items "p1,p2" for a matched
                                // entity give two rows that start with the same node info.
                                searchInfos.add(String.join("    ", value, permItemNum, permItemId));
                            }
                        }
                    }
                }

                // 将搜索结果缓存起来，用于后续的节点展开。
                this.getPageCache().putBigObject("allFuncPermTreeSearchMode",
                        SerializationUtils.toJsonString(searchInfos));
                // The results are cached before rebuilding. rebuildTree is told these are function
                // permission rows, which makes it collapse repeated rows of one entity.
                rebuildTree("treeview", searchInfos, true);
            }
        }
    }

    /**
     * 根据动作重新去构建树结构。
     *
     * @param treeView     tree控件
     * @param searchInfos  搜索结果数据
     * @param funcPermTree 是否功能权限树
     */
    private void rebuildTree(String treeView, List<String> searchInfos, boolean funcPermTree) {
        // Replaces the whole tree with a cloud, app and entity hierarchy built from the given
        // rows; every node is opened except entity nodes. Rows are read in order, and consecutive
        // rows with the same cloud_app_entity key are skipped, which folds the several
        // permission-item rows that search emits per entity into one node. Cloud, app and entity
        // nodes are looked up by id before new ones are created, so rows of one app need not be
        // adjacent. Any tree key other than treeview leaves the control untouched.
        TreeNode rootNode = null;
        TreeView tv = null;
        switch (treeView) {
        case "treeview":
            rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getAllDesc());
            rootNode.setIsOpened(true);
            tv = this.getControl(treeView);
            tv.deleteAllNodes();
            tv.addNode(rootNode);
            // 获取云ID和名称的映射
            Map<String, String> cloudNameMap = this.funcPermTreeUtil.getCloudNameMap();
            // 获取应用ID和名称的映射
            Map<String, String> appNameMap = this.funcPermTreeUtil.getAppNameMap();
            // 获取实体编码和名称的映射
            Map<String, String> entityNumNameMap = this.funcPermTreeUtil.getEntityNumNameMap();
            // 获取功能权限项ID和名称的映射
            this.funcPermTreeUtil.getPermItemIdNameMap();
            boolean showNum = (boolean) this.getModel().getValue("shownum");
            if (!CollectionUtils.isEmpty(searchInfos)) {
                String lastKey = "", lastEntityNode = "";
                TreeNode cloudNode = null, appNode = null, entityNode = null;
                String cloudNodeId;
                String cloudNumber;
                String cloudName;
                String appNodeId;
                String appNumber;
                String appName;
                String entityNodeId = "";
                for (String searchInfo : searchInfos) {
                    String[] arr = searchInfo.split("    ");
                    String cloudId = arr[2];
                    // Rows whose cloud id is exactly this fixed value are left out of the rebuilt
                    // tree.
                    if ("2HGKCE94QELW".equals(cloudId)) {
                        continue;
                    }
                    String appId = arr[5];
                    String entityNum = arr[6];
                    String curKey = cloudId + '_' + appId + '_' + entityNum;
                    if (!lastKey.equals(curKey)) {
                        lastKey = curKey;

                        cloudNodeId = "cloud#" + cloudId;
                        cloudNode = rootNode.getTreeNode(cloudNodeId);
                        if (cloudNode == null) {
                            // A label falls back to the raw id when the name map has no entry.
                            // With numbers shown, the code is appended in parentheses, using
                            // NotFound when the row has no cloud number. Example: cloud id C1 with
                            // no name and an empty field 1 becomes "C1(NotFound)".
                            cloudName = cloudNameMap.get(cloudId);
                            if (StringUtils.isEmpty(cloudName)) {
                                cloudName = cloudId;
                            }
                            if (showNum) {
                                cloudNumber = StringUtils.isEmpty(arr[1]) ? "NotFound" : arr[1];
                                cloudName += '(' + cloudNumber + ')';
                            }
                            cloudNode = new TreeNode("-1", cloudNodeId, cloudName);
                            cloudNode.setIsOpened(true);
                            rootNode.addChild(cloudNode);
                        }
                        appNodeId = "app#" + appId;
                        appNode = cloudNode.getTreeNode(appNodeId);
                        if (appNode == null) {
                            appName = appNameMap.get(appId);
                            if (StringUtils.isEmpty(appName)) {
                                appName = appId;
                            }
                            if (showNum) {
                                appNumber = StringUtils.isEmpty(arr[4]) ? "NotFound" : arr[4];
                                appName += '(' + appNumber + ')';
                            }
                            appNode = new TreeNode(cloudNodeId, appNodeId, appName);
                            appNode.setIsOpened(true);
                            cloudNode.addChild(appNode);
                        }
                        entityNodeId = "entity#" + entityNum + '@' + appId;
                        // With funcPermTree set, a row whose entity node id equals the previous
                        // one is skipped. This happens when only the cloud id differs from the
                        // previous row, because the key check above already skips fully identical
                        // keys.
                        if (!lastEntityNode.equals("")) {
                            if (lastEntityNode.equals(entityNodeId)) {
                                if (funcPermTree) {
                                    continue;
                                }
                            }
                        }
                        lastEntityNode = entityNodeId;
                        entityNode = appNode.getTreeNode(entityNodeId);
                        if (entityNode == null) {
                            String entityName = entityNumNameMap.get(entityNum);
                            // When the entity name is missing, the number becomes the label and
                            // the shown code becomes NotFound. So entity E9 with numbers on is
                            // labelled "E9(NotFound)", while with a known name N it is "N(E9)".
                            if (StringUtils.isEmpty(entityName)) {
                                entityName = entityNum;
                                entityNum = "NotFound";
                            }
                            if (showNum) {
                                entityName = entityName + '(' + entityNum + ')';
                            }
                            entityNode = new TreeNode(appNodeId, entityNodeId, entityName);
                            appNode.addChild(entityNode);
                        }
                    }
                }
            }
            // Focusing and clicking the root afterwards resets the list filter to the whole tree,
            // even when no rows were given and only the root exists.
            tv.focusNode(rootNode);
            tv.treeNodeClick(rootNode.getParentid(), rootNode.getId());
            break;
        default:
            break;
        }
    }

    /**
     * 编码名称显示切换，主动刷新一下左侧的树。
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        // Only the shownum checkbox triggers a rebuild. The tree is recreated from the cached
        // "bos_org" data with labels matching the new setting, and the root is focused and
        // clicked. The search box is then cleared so no search tree stays, and the new root is
        // cached under "treeview".
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        if (Objects.equals("shownum", propName)) {
            this.getView().showLoading(new LocaleString(
                    ResManager.loadKDString("正在加载...", "FieldPermSchemeTreeListPlugin_0", "bos-permission-formplugin")));
            boolean showNum = (boolean) this.getModel().getValue("shownum");
            // 获取所有的数据资源
            Map<String, Map<String, List<String>>> dataResource = SerializationUtils.fromJsonString(
                    this.getPageCache().getBigObject("bos_org"), Map.class);
            // 重新初始化左侧树
            TreeView tv = this.getControl("treeview");
            tv.deleteAllNodes();
            TreeNode rootNode = ConstantsHelper.getTreeRootNode(true, ConstantsHelper.getAllDesc());
            rootNode.setIsOpened(true);
            tv.addNode(rootNode);
            this.funcPermTreeUtil.createCloudNodes(rootNode, dataResource, showNum);
            tv.focusNode(rootNode);
            tv.treeNodeClick(rootNode.getParentid(), rootNode.getId());
            // 清空搜索
            final Search search = this.getControl("searchap");
            search.setSearchKey("");
            this.getPageCache().putBigObject("treeview", SerializationUtils.toJsonString(rootNode));
            // Resets the dirty flag so that toggling the display option does not count as an
            // unsaved change of the page. Loading is hidden last, after all tree work.
            this.getModel().setDataChanged(false);
            this.getView().hideLoading();
        }
    }

    @Override
    public void beforeShowBill(final BeforeShowBillFormEvent e) {
        // For a new bill only, carries the focused entity node into the bill form. Element 0 of
        // the parsed node id goes in as formShowCustomParam_appId and element 1 as
        // formShowCustomParam_entityNum, each only when non-empty. A focus on nothing, on the
        // root, or on a cloud or app node leaves the parameters untouched.
        super.beforeShowBill(e);
        BillShowParameter bsp = (BillShowParameter) e.getParameter();
        if (bsp.getStatus() == OperationStatus.ADDNEW) { // 新增
            // 左侧树焦点节点
            String focusNodeId = getFocusNodeId();
            if (StringUtils.isEmpty(focusNodeId)) {
                return;
            }
            if (Objects.equals("-1", focusNodeId)) {
                return;
            }
            if (!focusNodeId.startsWith("entity#")) {
                return;
            }
            String[] permInfoFromNodeId = PermCommonUtil.getPermInfoFromNodeId("entity#",
                    focusNodeId);
            if (null == permInfoFromNodeId || Objects.equals(0, permInfoFromNodeId.length)) {
                return;
            }

            if (bsp.getCustomParams() == null) {
                bsp.setCustomParams(new HashMap<>());
            }

            String appId = permInfoFromNodeId[0];
            if (StringUtils.isNotEmpty(appId)) {
                bsp.setCustomParam("formShowCustomParam_appId", appId);
            }
            String entNum = permInfoFromNodeId[1];
            if (StringUtils.isNotEmpty(entNum)) {
                bsp.setCustomParam("formShowCustomParam_entityNum", entNum);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        // Refresh is cancelled unless the tree focus is an entity node; afterDoOperation then
        // re-clicks that node. For disable, enable and delete while permission logging is on, this
        // method picks the log business type and cancels when nothing is selected. It then stores
        // a pre-operation snapshot of every selected scheme in preDataMap.
        super.beforeDoOperation(e);
        AbstractOperate op = (AbstractOperate) e.getSource();
        String operateKey = op.getOperateKey();

        if ("refresh".equals(operateKey)) { // 刷新
            TreeView tv = this.getControl("treeview");
            Map<String, Object> focusNode = tv.getTreeState().getFocusNode();
            String nodeId = (String) focusNode.get("id");
            if (!nodeId.startsWith("entity#")) {
                e.setCancel(true);
                return;
            }
        } else if (("disable".equals(operateKey) || "enable".equals(operateKey) || "delete".equals(operateKey))
                && PermCommonUtil.isEnablePermLog()) {

            // 获取当前用户语言类型
            RequestContext.get().getLang().name();

            this.permLogBusiType = "disable".equals(operateKey) ? PermLogService.getPermLogBusiType("fps_disable")
                    : ("enable".equals(operateKey) ? PermLogService.getPermLogBusiType("fps_enable")
                    : PermLogService.getPermLogBusiType("fps_del"));

            Object[] mainIdArr = e.getListSelectedData().getPrimaryKeyValues();
            if (null == mainIdArr || 0 == mainIdArr.length) {
                e.setCancel(true);
                return;
            }

            int size = mainIdArr.length;
            this.preDataMap = new HashMap<>(size);
            // Each selected primary key is cast to Long, so a key of any other type fails here.
            // Duplicate keys collapse into one snapshot.
            Set<Long> mainIdLongSet = Stream.of(mainIdArr).map(x -> (Long) x).collect(Collectors.toSet());
            for (Long mainId : mainIdLongSet) {
                preDataMap.put(mainId, FieldPermSchemeLogHelper.snapshot(mainId, false));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // After refresh, the still focused entity node is clicked again, which reloads the list
        // with its filter. After disable, enable or delete, nothing happens unless at least one id
        // succeeded. Otherwise every permission cache is cleared, and when logging is on only the
        // succeeded ids are logged, each with its before snapshot from beforeDoOperation and a
        // fresh after snapshot.
        super.afterDoOperation(e);
        String opKey = e.getOperateKey();
        if ("refresh".equals(opKey)) { // 刷新
            TreeView tv = this.getControl("treeview");
            Map<String, Object> focusNode = tv.getTreeState().getFocusNode();
            String nodeId = (String) focusNode.get("id");
            if (nodeId.startsWith("entity#")) {
                String parentId = (String) focusNode.get("parentid");
                tv.treeNodeClick(parentId, nodeId);
            }
        } else if ("disable".equals(opKey) || "enable".equals(opKey) || "delete".equals(opKey)) {
            OperationResult operationResult = e.getOperationResult();
            if (null == operationResult) {
                return;
            }
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            if (null == successPkIds || successPkIds.isEmpty()) {
                return;
            }
            // 操作成功，清空所有缓存
            CacheMrg.clearAllCache();

            // Failed ids are left out because both maps are filled only from successPkIdSet. An id
            // with no stored before snapshot gets a null entry.
            if (PermCommonUtil.isEnablePermLog()) {
                int size = successPkIds.size();
                Map<Long, String> afterDataMap = new HashMap<>(size);
                Map<Long, String> finalPreDataMap = new HashMap<>(size);
                Set<Long> successPkIdSet = successPkIds.stream().map(x -> (Long) x).collect(Collectors.toSet());
                for (Long successPkId : successPkIdSet) {
                    afterDataMap.put(successPkId, FieldPermSchemeLogHelper.snapshot(successPkId, true));
                    finalPreDataMap.put(successPkId, preDataMap.get(successPkId));
                }

                // The shown button label is chosen the same way as the business type in
                // beforeDoOperation: disable, then enable, otherwise delete.
                String opbtn = ("disable".equals(opKey) ? ConstantsHelper.getDisable()
                        : ("enable".equals(opKey) ? ConstantsHelper.getEnable() : ConstantsHelper.getDel()));
                addPermLog(opKey, opbtn, finalPreDataMap, afterDataMap, this.permLogBusiType, successPkIdSet);
            }

        }
    }

    /**
     * 记录参数和结果
     */
    private void addPermLog(String op, String opbtn, Map<Long, String> preDataMap, Map<Long, String> afterDataMap,
                            PermLogBusiType permLogBusiType, Set<Long> successPkIdSet) {
        // Builds one log record per succeeded id and writes them all in one call. The app id comes
        // from the form's show parameter, or from the app of form perm_fieldscheme when that is
        // empty, and its cloud id is looked up. The scheme's id, number and name come from the
        // before snapshot, or from the after snapshot when there is no before data. An exception
        // raised in this work is caught and logged with both maps as JSON.
        try {
            if (null == successPkIdSet || successPkIdSet.isEmpty()) {
                return;
            }
            // 表单标识
            String formNum = "perm_fieldscheme";
            // 获取appId
            String appIdByFormNum = BizAppServiceHelp.getAppIdByFormNum(formNum);
            String appId =
                    StringUtils.isEmpty(this.getView().getFormShowParameter().getAppId()) ? appIdByFormNum
                            : this.getView().getFormShowParameter().getAppId();
            String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();

            List<Map<String, Object>> list = new ArrayList<>(successPkIdSet.size());
            for (Long successPkId : successPkIdSet) {
                String preData = preDataMap.get(successPkId);
                String afterData = afterDataMap.get(successPkId);
                // Snapshots are parsed into FieldPermScheme with Jackson. A null result skips that
                // id, so the list may hold fewer records than there are ids.
                FieldPermScheme fieldPermScheme =
                        StringUtils.isEmpty(preData)
                                ? new ObjectMapper().readValue(afterData, FieldPermScheme.class)
                                : new ObjectMapper().readValue(preData, FieldPermScheme.class);
                if (null == fieldPermScheme) {
                    continue;
                }
                String opItemId = String.valueOf(fieldPermScheme.getId());
                String opItemNumber = fieldPermScheme.getNumber();
                String opItemName = fieldPermScheme.getName();
                Map<String, Object> map = new HashMap<>();
                map.put("number", PermLogUtil.getPermLogFnumber());
                map.put("busi_from", (null == permLogBusiType) ? "" : permLogBusiType.getBusiTypeDesc());
                map.put("busi_type", (null == permLogBusiType) ? "" : permLogBusiType.getBusiType());
                map.put("cloud_id", cloudId);
                map.put("app_id", appIdByFormNum);
                map.put("form_identity", formNum);
                map.put("op", op);
                map.put("opbtn", opbtn);
                map.put("interface_method", FieldPermSchemeTreeListPlugin.class.getName() + ".addPermLog");
                map.put("op_item_id", opItemId);
                map.put("op_item_number", opItemNumber);
                map.put("op_item_name", opItemName);
                map.put("pre_data", preData);
                map.put("after_data", afterData);
                list.add(map);
            }
            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);
        } catch (Exception e) {
            logger.error("FieldPermSchemeTreeListPlugin.addPermLog error, preDataMap:{}, afterDataMap:{}",
                    (null != preDataMap && !preDataMap.isEmpty()) ? JSON.toJSONString(preDataMap) : "",
                    (null != afterDataMap && !afterDataMap.isEmpty()) ? JSON.toJSONString(afterDataMap) : "",
                    e);
        }
    }

}
