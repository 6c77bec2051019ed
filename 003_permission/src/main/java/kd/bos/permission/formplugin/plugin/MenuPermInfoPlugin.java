/*
 * Builds a lazily loaded tree of business clouds, apps, menus and forms from the metadata tables.
 * When a node is clicked, it fills this form's fields with details about that node's app, menu and
 * form that bear on permissions. Each node id is a database id plus a level suffix such as
 * "#cloud" or "#form", and handlers split on '#' to get the id back and check the suffix to choose
 * the level. The tree is built on page creation with cloud nodes. Expanding a cloud adds its apps,
 * expanding an app adds all menu levels under it, and the search box rebuilds the tree from one
 * join query. The page cache holds a JSON map from menu id to its path of node ids, joined by "!",
 * so a later click on a form can find the app that owns it.
 */
package kd.bos.permission.formplugin.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.org.OrgViewSchemeProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.enums.MultiLangEnumBridge;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Handles both expand and click events of one tree control. registerListener and the expand
 * handlers use the menuTreeView field, which is set in initialize.
 */
public class MenuPermInfoPlugin extends AbstractFormPlugin implements TreeNodeQueryListener, TreeNodeClickListener {

    /**
     * 菜单树控件
     */
    private TreeView menuTreeView = null;


    /**
     * 菜单树名
     */
    private static final String MENUTREE = "menutree";
    /**
     * 根节点
     */
    private static final String ROOTID = "0";


    /**
     * Level tags added to database ids to make tree node ids. For example, cloud id 12 becomes
     * node id "12#cloud", and "12#cloud".split('#') gives back "12".
     */
    private static final String CLOUD_SUFFIX = "#cloud";
    private static final String APP_SUFFIX = "#app";
    private static final String MENU1_SUFFIX = "#menu1";
    private static final String MENU2_SUFFIX = "#menu2";
    private static final String FORM_SUFFIX = "#form";

    /**
     * Page cache key for the menu-id to path map, stored as a JSON string. initMenuTree removes it
     * on every full rebuild, so paths from an earlier tree are dropped.
     */
    private static final String PGCACHE_IDLONGNUMMAP = "pgCache_idLongNumMap";

    /**
     * Name of the current request's language, passed as the flocaleid parameter so that name rows
     * match the user's language.
     */
    private static String currentLang() {
        return RequestContext.get().getLang().name();
    }


    /**
     * Each message helper looks its text up again through ResManager by key, so the text follows
     * the current language rather than being fixed once.
     */
    private String notInBlackList() {
        return ResManager.loadKDString("不在黑名单中", "MenuPermInfoPlugin_0", "bos-permission-formplugin", new Object[0]);
    }

    private String isInBlackList() {
        return ResManager.loadKDString("在黑名单中", "MenuPermInfoPlugin_1", "bos-permission-formplugin", new Object[0]);
    }

    private String yes() {
        return ResManager.loadKDString("是", "MenuPermInfoPlugin_2", "bos-permission-formplugin", new Object[0]);
    }

    private String no() {
        return ResManager.loadKDString("否", "MenuPermInfoPlugin_3", "bos-permission-formplugin", new Object[0]);
    }

    private String appIdIsNull() {
        return ResManager.loadKDString("传入应用id或最终扩展应用id为空", "MenuPermInfoPlugin_4", "bos-permission-formplugin",
                new Object[0]);
    }

    private String formNumIsNull() {
        return ResManager.loadKDString("传入表单id或最终扩展表单id为空", "MenuPermInfoPlugin_5", "bos-permission-formplugin",
                new Object[0]);
    }

    @Override
    public void initialize() {
        super.initialize();
        // Caches the tree control in the field used by the loading and search methods.
        menuTreeView = (TreeView) this.getView()
                .getControl(MENUTREE);
        menuTreeView.addTreeNodeQueryListener(this);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // Every new page starts at the cloud level with a cleared path cache.
        initMenuTree();
    }

    /**
     * 初始化菜单树
     */
    public void initMenuTree() {
        //清缓存
        getView().getPageCache().remove(PGCACHE_IDLONGNUMMAP);

        //添加根节点
        TreeNode root = new TreeNode();
        // The root has an empty parent and the fixed id "0". queryTreeNodeChildren ignores this
        // id, so expanding the root runs no query.
        root.setParentid("");
        root.setId(ROOTID);
        root.setIsOpened(true);
        root.setText(ResManager.loadKDString("全部", "MenuPermInfoPlugin_6", "bos-permission-formplugin", new Object[0]));

        StringBuilder sql = new StringBuilder();
        // Selects each cloud's id, sequence and localized name, keeping only clouds referenced by
        // at least one app row. The fseq ordering sets the order in which cloud nodes are shown.
        sql.append("select distinct bc.fid as id,bc.fseq,bcl.fname as name from t_meta_bizcloud bc ")
                .append("join t_meta_bizcloud_l bcl on bc.fid=bcl.fid ")
                .append("where bcl.flocaleid=? ")
                .append(" and exists (select 1 from t_meta_bizapp app where bc.fid=app.fbizcloudid )")
                .append(" order by bc.fseq");
        Object[] params = {RequestContext.get()
                .getLang()
                .name()};
        // Cloud nodes go under the in-memory root before it is attached. Cloud, app and
        // menu-folder nodes get true as the last constructor argument and form nodes get false,
        // and the tree asks queryTreeNodeChildren when a cloud is expanded.
        DB.query(DBRoute.meta, sql.toString(), params, rs -> {
            while (rs.next()) {
                String cloudId = rs.getString("id");
                String cloudName = rs.getString("name");
                //添加云节点
                TreeNode cloudNode = new TreeNode(ROOTID, cloudId + CLOUD_SUFFIX, cloudName, true);
                // Checks both blacklists again for each row. A blacklisted cloud is still added,
                // only with a different icon.
                if (isCloudInBlackList(cloudId)) {
                    //云是否在黑名单
                    cloudNode.setIcon("kdfont kdfont-yincang");
                }
                root.addChild(cloudNode);
            }
            return true;
        });

        // The old tree is deleted before the new root and its clouds are added and expanded. This
        // also makes an empty search text restore the full tree with no search results left
        // behind.
        TreeView tv = this.getControl(MENUTREE);
        tv.deleteAllNodes();
        tv.addNode(root);
        tv.expand(root.getId());
    }

    /**
     * 添加云下的应用节点
     */
    private void addAppNode(String cloudId) {

        StringBuilder sql = new StringBuilder();
        // The join to menu runtime rows keeps only apps that have menus. distinct turns the one
        // row per menu back into one row per app.
        sql.append("select distinct app.fnumber as appnum,app.fid as id, app.fseq from t_meta_bizapp app ")
                .append("join t_meta_menuruntime mr on app.fnumber=mr.fappid ")
                .append("where app.fbizcloudid = ? ")
                .append(" order by app.fseq");
        Object[] params = {cloudId};
        DB.query(DBRoute.meta, sql.toString(), params, rs -> {
            while (rs.next()) {
                String appNum = rs.getString("appnum");
                String appId = rs.getString("id");
                // The display name comes from the app metadata cache by app number, not from the
                // SQL result.
                String appName = AppMetadataCache.getAppInfo(appNum)
                        .getName()
                        .getLocaleValue();
                // Added straight to the live tree under the cloud node being expanded.
                TreeNode appNode = new TreeNode(cloudId + CLOUD_SUFFIX, appId + APP_SUFFIX, appName, true);
                menuTreeView.addNode(appNode);
            }
            return true;
        });
    }

    /**
     * 添加应用下的一级菜单节点
     */
    private Object[] addFirstLevelMenuNode(String appId) {
        StringBuilder sql = new StringBuilder();
        // Rows whose parent is the app id are first-level entries. A row is either a folder with
        // no form id or a form placed directly under the app.
        sql.append("select distinct mr.fid as menu,mrl.fname as name,mr.fseq,mr.fformid as form from t_meta_menuruntime mr ")
                .append("join t_meta_menuruntime_l mrl on mr.fid=mrl.fid where mrl.flocaleid = ? and mr.fparentid= ? order by mr.fseq");
        Object[] params = {currentLang(), appId};
        // The map is read from the page cache before the query and written back after it. Paths
        // from earlier expansions are kept and new ones are merged in.
        Map<String, String> idLongNumMap = getIdAndLongNumMap();
        return DB.query(DBRoute.meta, sql.toString(), params, (resultSet) -> {
            //用于收集一级菜单节点
            List<TreeNode> menu1List = new ArrayList<>(8);
            //用于收集菜单下对应表单节点（一级表单节点）
            List<TreeNode> formList = new ArrayList<>(8);

            while (resultSet.next()) {
                String menuId = resultSet.getString("menu");
                String menuName = resultSet.getString("name");
                String formId = resultSet.getString("form");

                TreeNode menuNode;
                // An empty form id marks a first-level folder. It becomes a "#menu1" node and is
                // returned in the first list so its children can be loaded; any other row becomes
                // a "#form" leaf under the app.
                if (StringUtils.isEmpty(formId)) {
                    //为一级菜单，否则是一级表单
                    menuNode = new TreeNode(appId + APP_SUFFIX, menuId + MENU1_SUFFIX, menuName, true);
                    // Example: app 100 with menu 200 gives "100#app!200#menu1". Deeper levels add
                    // "!" and their own node id to the parent's stored path.
                    String longNum = appId + APP_SUFFIX + "!" + menuId + MENU1_SUFFIX;
                    idLongNumMap.put(menuId, longNum);

                    menu1List.add(menuNode);
                } else {
                    //一级表单节点
                    menuNode = new TreeNode(appId + APP_SUFFIX, menuId + FORM_SUFFIX, menuName, false);
                    String longNum = appId + APP_SUFFIX + "!" + menuId + FORM_SUFFIX;
                    idLongNumMap.put(menuId, longNum);

                    formList.add(menuNode);
                }

                menuTreeView.addNode(menuNode);
            }

            // Written back so that later clicks on forms in this branch can find their app.
            getView().getPageCache().put(PGCACHE_IDLONGNUMMAP, JSONObject.toJSONString(idLongNumMap));

            // Returns [folder nodes, form nodes]. queryTreeNodeChildren reads only index 0, to
            // decide whether a second level exists.
            return new Object[]{menu1List, formList};
        });
    }


    /**
     * 添加二级菜单
     *
     * @return 二级菜单和部分三级表单节点
     */
    private Object[] addSecondLevelMenuNode(List<TreeNode> firstLevelMenu) {
        // All first-level folder ids go into one IN list, so all their children load in a single
        // query.
        String idStr = shiftToStr(firstLevelMenu);
        StringBuilder sql = new StringBuilder();
        // The ids are placed in the SQL text as quoted literals. An empty list would give "in )",
        // so this method runs only when the caller has found at least one folder.
        sql.append("select mr.fid as id,mr.fformid as form,mrl.fname as name,mr.fparentid as parentid from t_meta_menuruntime mr ")
                .append("join t_meta_menuruntime_l mrl on mr.fid=mrl.fid ")
                .append("where mrl.flocaleid = ? and mr.fparentid in ").append(idStr).append(" order by mr.fseq");
        Object[] params = {currentLang()};
        Map<String, String> idLongNumMap = getIdAndLongNumMap();
        return DB.query(DBRoute.meta, sql.toString(), params, resultSet -> {

            List<TreeNode> menu2List = new ArrayList<>(8);
            List<TreeNode> formList = new ArrayList<>(8);
            while (resultSet.next()) {
                String formId = resultSet.getString("form");

                String menuId = resultSet.getString("id");
                String menuName = resultSet.getString("name");
                String parentId = resultSet.getString("parentid");

                TreeNode secondLevelMenuNode;
                // Second-level entries hang under "<parent>#menu1". Folders become "#menu2" nodes
                // and are returned for the form query, and rows with a form id become leaves.
                if (StringUtils.isEmpty(formId)) {
                    //为二级菜单，否则为二级表单
                    secondLevelMenuNode = new TreeNode(parentId + MENU1_SUFFIX, menuId + MENU2_SUFFIX, menuName, true);
                    // The prefix is the parent's path stored in the first-level pass, for example
                    // "100#app!200#menu1!300#menu2". Java string joining turns a missing entry
                    // into the text "null".
                    String longNum = idLongNumMap.get(parentId) + "!" + menuId + MENU2_SUFFIX;
                    idLongNumMap.put(menuId, longNum);

                    menu2List.add(secondLevelMenuNode);
                } else {
                    secondLevelMenuNode = new TreeNode(parentId + MENU1_SUFFIX, menuId + FORM_SUFFIX, menuName, false);
                    String longNum = idLongNumMap.get(parentId) + "!" + menuId + FORM_SUFFIX;
                    idLongNumMap.put(menuId, longNum);

                    formList.add(secondLevelMenuNode);
                }

                menuTreeView.addNode(secondLevelMenuNode);
            }

            getView().getPageCache().put(PGCACHE_IDLONGNUMMAP, JSONObject.toJSONString(idLongNumMap));


            return new Object[]{menu2List, formList};
        });
    }


    /**
     * 添加菜单下的所有表单节点
     */
    private void addFormNode(List<TreeNode> secondLevelMenu) {
        // Loads the third level. Every child of the given second-level folders becomes a "#form"
        // leaf; the query does not read the form id.
        String idStr = shiftToStr(secondLevelMenu);
        StringBuilder sql = new StringBuilder();
        sql.append("select mrl.fname as name,mr.fparentid as parentid, mr.fid as id from t_meta_menuruntime mr ")
                .append("join t_meta_menuruntime_l mrl on mr.fid=mrl.fid ")
                .append("where mrl.flocaleid = ? and mr.fparentid in ").append(idStr).append(" order by mr.fseq");
        Object[] params = {currentLang()};
        Map<String, String> idLongNumMap = getIdAndLongNumMap();
        DB.query(DBRoute.meta, sql.toString(), params, resultSet -> {

            List<TreeNode> formList = new ArrayList<>(8);
            while (resultSet.next()) {
                String menuId = resultSet.getString("id");
                String formName = resultSet.getString("name");
                String parentId = resultSet.getString("parentid");

                TreeNode formNode;
                // The parent id is rebuilt as "<parentid>#menu2" to match the node ids made in
                // addSecondLevelMenuNode.
                formNode = new TreeNode(parentId + MENU2_SUFFIX, menuId + FORM_SUFFIX, formName, false);
                String longNum = idLongNumMap.get(parentId) + "!" + menuId + FORM_SUFFIX;
                idLongNumMap.put(menuId, longNum);

                menuTreeView.addNode(formNode);

                formList.add(formNode);
            }
            getView().getPageCache().put(PGCACHE_IDLONGNUMMAP, JSONObject.toJSONString(idLongNumMap));
            return formList;
        });
    }


    /**
     * 将节点id拼接为 in 条件字符串
     */
    private String shiftToStr(List<TreeNode> list) {
        // Example: nodes "5#menu1" and "7#menu1" give "('5','7')". The part before the first '#'
        // is taken, and deleting the last character removes the trailing comma. With an empty list
        // it removes "(" and the result is ")".
        StringBuilder str = new StringBuilder("(");
        for (TreeNode treeNode : list) {
            String id = treeNode.getId()
                    .split("#")[0];
            str.append("'")
                    .append(id)
                    .append("',");
        }
        str.deleteCharAt(str.length() - 1)
                .append(")");
        return str.toString();
    }

    /**
     * 根据搜索的文本搜索菜单树
     */
    private void searchMenuTreeByText(String text) {
        // Key passed to queryDataSet for the result data set.
        String algoKey = "MenuPermInfoPlugin";

        //清空树
        menuTreeView.deleteAllNodes();
        // Search replaces lazy loading: it starts a new tree with a new root and fills it from one
        // query.
        TreeNode root = new TreeNode();
        root.setParentid("");
        root.setId(ROOTID);
        root.setIsOpened(true);
        root.setText(ResManager.loadKDString("全部", "MenuPermInfoPlugin_6", "bos-permission-formplugin", new Object[0]));
        menuTreeView.addNode(root);

        String lang = currentLang();
        // Both language parameters are the current language. The text is wrapped in % so it
        // matches anywhere in a menu name, and SQL LIKE also treats any % or _ typed by the user
        // as a wildcard.
        Object[] params = {lang, lang, "%" + text + "%"};
        StringBuilder sbSql = new StringBuilder();
        sbSql.append("select distinct bc.fid as cloudid,bc.fseq,bcl.fname as cloudname,app.fid as app,app.fnumber as appnum,mr.fid as menuid,mrl.fname as menuname ")
                .append("from t_meta_bizcloud bc ")
                .append("join t_meta_bizcloud_l bcl on bc.fid=bcl.fid ")
                .append("join t_meta_bizapp app on bc.fid=app.fbizcloudid ")
                .append("join t_meta_menuruntime mr on app.fnumber=mr.fappid ")
                .append("join t_meta_menuruntime_l mrl on mr.fid=mrl.fid ")
                .append("where mrl.flocaleid = ? and bcl.flocaleid=? ")
                .append(" AND mrl.fname like ? ")
                .append("order by bc.fseq");

        // Closed in the finally block, so the data set is released even if building the maps
        // throws.
        DataSet searchSet = DB.queryDataSet(algoKey, DBRoute.meta, sbSql.toString(), params);
        //保存云，应用关系的map
        Map<String, Set<String>> cloudAppMap = new HashMap<>(8);
        //保存应用和按钮关系的map
        Map<String, List<String>> appNodeMap = new HashMap<>(8);
        //保存需要展开的树
        List<String> appExpandList = new ArrayList<>(8);

        try {
        for (Row row : searchSet) {
            String cloudId = row.getString("cloudid");
            String cloudName = row.getString("cloudname");
            String appNum = row.getString("appnum");
            String appId = row.getString("app");
            String nodeId = row.getString("menuid");
            String nodeName = row.getString("menuname");
            // Keys and values join id and name with "-", such as "100-Sales", and are split on "-"
            // below. A name containing a dash therefore keeps only the text before its first dash.
            String appName = AppMetadataCache.getAppInfo(appNum)
                    .getName()
                    .getLocaleValue();

            //应用和按钮建立关联关系
            appNodeMap
                    .computeIfAbsent(appId + "-" + appName, k -> new ArrayList<>(8))
                    .add(nodeId + "-" + nodeName);
            //应用和云建立关联关系
            cloudAppMap
                    .computeIfAbsent(cloudId + "-" + cloudName, k -> new HashSet<>(8))
                    .add(appId + "-" + appName);
            // One entry is added per matching row, so the same app id can appear many times;
            // duplicates only cause repeated expand calls.
            appExpandList.add(appId + APP_SUFFIX);
        }
        } finally {
            searchSet.close();
        }

        //添加树节点
        Map<String, String> idLongNumMap = getIdAndLongNumMap();
        // cloudAppMap is a HashMap and its app sets are HashSets, so clouds and apps appear in
        // hash order rather than the fseq order of the query.
        for (Map.Entry<String, Set<String>> entry : cloudAppMap.entrySet()) {
            String cloudInfo = entry.getKey();
            String cloudId = cloudInfo.split("-")[0];
            String cloudName = cloudInfo.split("-")[1];
            //添加云节点
            TreeNode cloudNode = new TreeNode(ROOTID, cloudId + CLOUD_SUFFIX, cloudName, true);
            Set<String> appInfoList = entry.getValue();
            //添加应用节点
            for (String appInfo : appInfoList) {
                String appId = appInfo.split("-")[0];
                String appName = appInfo.split("-")[1];
                TreeNode appNode = new TreeNode(cloudId + CLOUD_SUFFIX, appId + APP_SUFFIX, appName, true);
                cloudNode.addChild(appNode);
                //添加按钮节点
                List<String> nodeInfoList = appNodeMap.get(appInfo);
                for (String nodeInfo : nodeInfoList) {
                    String nodeId = nodeInfo.split("-")[0];
                    String nodeName = nodeInfo.split("-")[1];
                    TreeNode node = new TreeNode(appId + APP_SUFFIX, nodeId + FORM_SUFFIX, nodeName);
                    idLongNumMap.put(nodeId, appId + APP_SUFFIX + "!" + nodeId + FORM_SUFFIX);
                    appNode.addChild(node);
                }
            }
            // Each cloud subtree is added and expanded in one step. The cache write and the
            // expansion of every id in appExpandList repeat for each cloud, using the map built so
            // far. With no matches, only the root is shown and the cache is not written.
            menuTreeView.addNode(cloudNode);
            menuTreeView.expand(cloudId + CLOUD_SUFFIX);

            //加缓存
            getView().getPageCache().put(PGCACHE_IDLONGNUMMAP, JSONObject.toJSONString(idLongNumMap));
            //展开云节点和应用节点
            for (String id : appExpandList) {
                menuTreeView.expand(id);
            }
        }
    }


    @Override
    public void registerListener(EventObject e) {
        // Besides the tree events, this wires the Enter key of the "searchap" box: empty text
        // rebuilds the full lazy tree and any other text runs the search.
        super.registerListener(e);
        menuTreeView.addTreeNodeQueryListener(this);
        menuTreeView.addTreeNodeClickListener(this);
        Search search4MenuTree = this.getControl("searchap");
        search4MenuTree.addEnterListener((see) -> {
            String searchText = see.getText();
            if (StringUtils.isEmpty(searchText)) {
                menuTreeView.deleteAllNodes();
                initMenuTree();
                return;
            }
            searchMenuTreeByText(searchText);
        });
    }

    /**
     * 当打开树节点
     */
    public void queryTreeNodeChildren(TreeNodeEvent e) {
        // The tree is taken from the event source, so the expand happens on the control that
        // raised the event.
        TreeView source = (TreeView) e.getSource();

        Object nodeId = e.getNodeId();
        // The root needs no loading because its clouds are added when it is built. A null id is
        // ignored.
        if (nodeId == null || ROOTID.equals(nodeId)) {
            return;
        }
        String nodeStrId = e.getNodeId()
                .toString();
        // Every non-root id built in this plugin contains '#', so the cut always finds the
        // database id.
        String parentId = nodeStrId.substring(0, nodeStrId.indexOf('#'));
        //查询应用--根据云查询应用
        if (nodeStrId.contains(CLOUD_SUFFIX)) {
            // Ids ending in "#menu1", "#menu2" or "#form" match neither branch, so expanding them
            // runs no query; their children were already added when the app was expanded.
            addAppNode(parentId);
            source.expand(nodeStrId);
        } else if (nodeStrId.contains(APP_SUFFIX)) {
            //查询一级菜单---根据应用查询
            String appId = nodeStrId.substring(0, nodeStrId.indexOf('#'));
            //展开应用
            Object[] firstLevelMenuNode = addFirstLevelMenuNode(appId);

            //查询一级菜单下的子节点
            List<TreeNode> menu1List = (List<TreeNode>) firstLevelMenuNode[0];
            List<TreeNode> menu2List = new ArrayList<>(8);
            // An app expansion loads three levels: first-level folders, their children, then the
            // leaves under second-level folders. Each step runs only if the step before found
            // folders, which also keeps every IN list non-empty.
            if (!menu1List.isEmpty()) {
                Object[] secondLevelMenuNode = addSecondLevelMenuNode(menu1List);
                menu2List = (List<TreeNode>) secondLevelMenuNode[0];
                if (!menu2List.isEmpty()) {
                    addFormNode(menu2List);
                }
            }
        }
    }


    /**
     * 树节点点击事件
     */
    public void treeNodeClick(TreeNodeEvent evt) {
        // Each click first clears all model fields so that values from the node clicked before do
        // not remain.
        freshTheInfo();

        String nodeId = (String) evt.getNodeId();
        if (StringUtils.isEmpty(nodeId)) {
            // An empty event id falls back to the tree's focused node.
            nodeId = menuTreeView.getTreeState()
                    .getFocusNodeId();
        }
        // A cloud click only shows a notification about its blacklist status, using the focused
        // node's text as the name. Folder nodes and the root match no branch, so clicking them
        // only clears the fields.
        if (nodeId.contains(CLOUD_SUFFIX)) {
            Map<String, Object> focusNode = menuTreeView.getTreeState()
                    .getFocusNode();
            String cloudName = (String) focusNode.get("text");
            if (isCloudInBlackList(nodeId.split(CLOUD_SUFFIX)[0])) {
                //在黑名单中
                this.getView()
                        .showErrorNotification("“" + cloudName + "”" + isInBlackList());
            } else {
                //不在黑名单中
                this.getView()
                        .showSuccessNotification("“" + cloudName + "”" + notInBlackList());
            }
        } else if (nodeId.contains(APP_SUFFIX)) {
            //显示应用信息
            showAppInfo(nodeId.split(APP_SUFFIX)[0]);
        } else if (nodeId.contains(FORM_SUFFIX)) {
            //显示菜单信息
            String menuId = nodeId.split(FORM_SUFFIX)[0];

            // The app of a form comes from its cached path. Splitting "100#app!200#menu1!300#form"
            // on "#app" gives "100". With no cached path, the app fields stay empty.
            Map<String, String> idLongNumMap = getIdAndLongNumMap();
            String longNum = idLongNumMap.get(menuId);
            if (StringUtils.isNotEmpty(longNum)) {
                showAppInfo(longNum.split(APP_SUFFIX)[0]);
            }

            // showMenuInfo returns the menu's form id, and form details are shown only when there
            // is one.
            String formId = showMenuInfo(menuId);

            if (StringUtils.isNotEmpty(formId)) {
                showFormInfo(formId);
            }
        }
    }

    /**
     * 显示应用信息
     */
    private void showAppInfo(String appId) {
        // The original app number is read using the clicked id, before any extension is followed.
        DynamicObject originApp = QueryServiceHelper.queryOne("bos_devportal_bizapp", "number",
                new QFilter[]{new QFilter("id", QCP.equals, appId)});
        if (originApp != null) {
            String originAppNum = originApp.getString("number");
            getModel().setValue("originappnum", originAppNum);
        }


        // Walks at most 10 extension steps to the last app that extends this one. All details
        // below, including the blacklist check, use that final app.
        String finalExtAppId = findFinalExtAppId(appId, 10);
        if (StringUtils.isEmpty(finalExtAppId)) {
            getView().showErrorNotification(appIdIsNull());
        }

        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp",
                "number,name,visible,deploystatus,alluserapp,usertype",
                new QFilter[]{new QFilter("id", QCP.equals, finalExtAppId)});

        String appNum = app.getString("number");
        String appName = app.getString("name");
        boolean visible = app.getBoolean("visible");
        String deployStatus = app.getString("deploystatus");
        boolean allUserApp = app.getBoolean("alluserapp");
        String userType = app.getString("usertype");
        // usertype holds ids separated by commas. Empty pieces are skipped, so "1,,3," gives [1,
        // 3], and every other piece must parse as a long.
        String[] split = userType.split(",");
        List<Long> userTypeList = new ArrayList<>(split.length);
        for (String s : split) {
            if (StringUtils.isNotEmpty(s)) {
                userTypeList.add(Long.parseLong(s));
            }
        }

        getModel().setValue("appnum", appNum);
        getModel().setValue("appname", appName);
        if (visible) {
            getModel().setValue("appvisible", yes());
        } else {
            getModel().setValue("appvisible", no());
        }

        // Status "1" shows no and "2" shows yes. Any other value leaves the field as freshTheInfo
        // cleared it.
        if ("1".equals(deployStatus)) {
            getModel().setValue("appdeploystatus", no());
        } else if ("2".equals(deployStatus)) {
            getModel().setValue("appdeploystatus", yes());
        }

        if (allUserApp) {
            getModel().setValue("alluserapp", yes());
        } else {
            getModel().setValue("alluserapp", no());
        }

        // The names of the listed user types are joined with commas. The trailing comma is removed
        // only if at least one name was found.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bos_usertype", "name",
                new QFilter[]{new QFilter("id", QCP.in, userTypeList)});
        StringBuilder userTypeName = new StringBuilder();
        for (DynamicObject dynamicObject : dynamicObjects) {
            String name = dynamicObject.getString("name");
            userTypeName.append(name)
                    .append(",");
        }
        if (userTypeName.length() > 0) {
            userTypeName.deleteCharAt(userTypeName.length() - 1);
        }

        getModel().setValue("usertype", userTypeName.toString());


        if (isAppInBlackList(finalExtAppId)) {
            getModel().setValue("appinblacklist", yes());
        } else {
            getModel().setValue("appinblacklist", no());
        }
    }


    /**
     * 展示菜单信息
     *
     * @return 菜单对应表单的formid（没有则为空）
     */
    private String showMenuInfo(String menuId) {
        // Reads the form id, parameter type, parameters, permission item and localized name of one
        // menu runtime row.
        StringBuilder sql = new StringBuilder("select mrt.fformid as formid,mrt.fparamtype as type,mrt.fparams as params,mrt.fpermission as perm,mrtl.fname as name ");
        sql.append("from t_meta_menuruntime mrt ")
                .append("join t_meta_menuruntime_l mrtl on mrt.fid=mrtl.fid ")
                .append("where mrt.fid = ? ")
                .append(" and mrtl.flocaleid = ?");
        Object[] sqlParams = {menuId, currentLang()};
        // Only the first matching row is read. With no match the map stays empty, and the method
        // returns null without setting any field.
        Map<String, String> result = DB.query(DBRoute.meta, sql.toString(), sqlParams, r -> {
            Map<String, String> map = new HashMap<>(8);
            if (r.next()) {
                map.put("type", r.getString("type"));
                map.put("formId", r.getString("formid"));
                map.put("params", r.getString("params"));
                map.put("perm", r.getString("perm"));
                map.put("name", r.getString("name"));
            }
            return map;
        });

        if (result.isEmpty()) {
            return null;
        }

        getModel().setValue("menuname", result.get("name"));

        String permItemId = result.get("perm");
        // When the menu has a permission item id, the item's name is looked up and shown.
        if (StringUtils.isNotEmpty(permItemId)) {
            DynamicObject permItemObj = QueryServiceHelper.queryOne("perm_permitem", "name",
                    new QFilter[]{new QFilter("id", QCP.equals, permItemId)});
            getModel().setValue("menupermitem", permItemObj.getString("name"));
        }

        // The stored type number is mapped to a localized label by MenuParamTypeEnum. An empty or
        // unknown type gives null.
        getModel().setValue("menuparamtype", MenuParamTypeEnum.findNameByNumber(result.get("type")));

        // The parameters are shown as " key = value" pairs joined by commas, skipping "caption".
        // For example {"caption":"X","formId":"a"} gives " formId = a".
        Map<String, Object> params = JSONObject.parseObject(result.get("params"), Map.class);
        if (params != null && !params.isEmpty()) {
            StringBuilder paramsBuilder = new StringBuilder();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                String key = entry.getKey();
                if ("caption".equals(key)) {
                    continue;
                }
                String value = String.valueOf(entry.getValue());
                paramsBuilder.append(" ")
                        .append(key)
                        .append(" = ")
                        .append(value)
                        .append(",");
            }
            // Only when some key other than caption was written is the trailing comma removed and
            // the field set.
            if (paramsBuilder.length() != 0) {
                paramsBuilder.deleteCharAt(paramsBuilder.length() - 1);
                getModel().setValue("menuparams", paramsBuilder.toString());
            }
        }

        return result.get("formId");
    }

    /**
     * 展示表单信息
     *
     * @param formNum 表单编号
     */
    private void showFormInfo(String formNum) {
        // Follows enabled form extensions up to 10 steps for display. The blacklist check and all
        // metadata lookups below still use the original form number.
        String finalExtNum = findFinalExtFormNum(formNum, 10);
        if (StringUtils.isEmpty(finalExtNum)) {
            getView().showErrorNotification(formNumIsNull());
        }

        getModel().setValue("originentnum", formNum);
        getModel().setValue("originentfrom", FormMetadataCache.getFormAppId(formNum));
        getModel().setValue("formnum", finalExtNum);

        // Any blacklist row for the original form number counts as yes.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_entity_blacklist", "entityid",
                new QFilter[]{new QFilter("entityid", QCP.equals, formNum)});

        if (dynamicObject != null) {
            getModel().setValue("entityinblacklist", yes());
        } else {
            getModel().setValue("entityinblacklist", no());
        }


        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(formNum);

        getModel().setValue("formname", dataEntityType.getDisplayName());

        // If the entity has a main org field, its name, number and org settings are shown;
        // otherwise the three related fields are hidden.
        String mainOrgKey = dataEntityType.getMainOrg();
        if (StringUtils.isNotEmpty(mainOrgKey)) {
            getView().setVisible(Boolean.TRUE, "mainorgnum", "mainorgfunc", "mainorgviewscheme");
            DynamicProperty mainOrg = dataEntityType.getProperty(mainOrgKey);
            getModel().setValue("mainorgfield", mainOrg.getDisplayName());
            getModel().setValue("mainorgnum", mainOrg.getName());
            if (mainOrg instanceof MainOrgProp) {
                String orgFunc = ((MainOrgProp) mainOrg).getOrgFunc();
                // An empty org function is replaced by the default value "15" before its name is
                // looked up.
                if (StringUtils.isEmpty(orgFunc)) {
                    //未设置职能时默认为 15
                    orgFunc = "15";
                }
                DynamicObject orgFuncObj = QueryServiceHelper.queryOne("bos_org_biz", "fname", new QFilter[]{new QFilter("fnumber", QCP.equals, orgFunc)});
                getModel().setValue("mainorgfunc", orgFuncObj.getString("fname"));

                OrgViewSchemeProp orgViewScheme = ((MainOrgProp) mainOrg).getOrgViewScheme();
                if (orgViewScheme != null) {
                    getModel().setValue("mainorgviewscheme", orgViewScheme.getName());
                }
            } else {
                // A main org field that is not a MainOrgProp has no org function or view scheme to
                // show, so only those two fields are hidden.
                getView().setVisible(Boolean.FALSE, "mainorgfunc", "mainorgviewscheme");
            }
        } else {
            getView().setVisible(Boolean.FALSE, "mainorgnum", "mainorgfunc", "mainorgviewscheme");
        }


        // Permission control settings come from the metadata cache by the original form number.
        // The dimension number is shown by its name from perm_ctrltype.
        PermissionControlType permissionControlType = EntityMetadataCache.getPermissionControlType(formNum);
        String dimension = permissionControlType.getDimension();
        DynamicObject ctrlTypeObj = QueryServiceHelper.queryOne("perm_ctrltype", "name",
                new QFilter[]{new QFilter("number", QCP.equals, dimension)});
        getModel().setValue("dimenson", ctrlTypeObj.getString("name"));

        if (permissionControlType.isControlFunction()) {
            getModel().setValue("controlperm", yes());
        } else {
            getModel().setValue("controlperm", no());
        }

        // Each publishing app is resolved to its final extension before its name is read. Names
        // are joined with a full-width comma, and the last comma is removed.
        List<String> publishApps = permissionControlType.getPublishApps();
        if (!CollectionUtils.isEmpty(publishApps)) {
            StringBuilder appNames = new StringBuilder();
            for (String publishAppId : publishApps) {
                String finalExtAppId = findFinalExtAppId(publishAppId, 10);
                DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "name",
                        new QFilter[]{new QFilter("id", QCP.equals, finalExtAppId)});
                String appName = app.getString("name");
                appNames.append(appName)
                        .append("，");
            }
            appNames.deleteCharAt(appNames.length() - 1);
            getModel().setValue("publishapps", appNames.toString());
        }


        // Permission items are listed as "name(number)" pairs, and the trailing comma is removed
        // after the loop.
        Set<String> permissionItems = EntityMetadataCache.getPermissionItems(formNum);
        if (!CollectionUtils.isEmpty(permissionItems)) {
            DynamicObjectCollection permItemsCollection = QueryServiceHelper.query("perm_permitem", "number,name",
                    new QFilter[]{new QFilter("id", QCP.in, permissionItems)});
            StringBuilder permItemNames = new StringBuilder();
            for (DynamicObject permItem : permItemsCollection) {
                String name = permItem.getString("name");
                String number = permItem.getString("number");
                permItemNames.append(name)
                        .append("(")
                        .append(number)
                        .append("),");
            }
            permItemNames.deleteCharAt(permItemNames.length() - 1);
            getModel().setValue("permitems", permItemNames.toString());
        }

        if (permissionControlType.isAnonymousUserControl()) {
            getModel().setValue("anonymoususercontrol", yes());
        } else {
            getModel().setValue("anonymoususercontrol", no());
        }


        // The data dimension block follows the main org block: it shows the field's name and
        // number, then the org function and view scheme only for OrgProp fields, and hides them
        // otherwise.
        String dataDimField = permissionControlType.getDataDimensionField();
        if (StringUtils.isNotEmpty(dataDimField)) {
            getView().setVisible(Boolean.TRUE, "datadimfieldnum", "datadimfieldorgfunc", "datadimfieldorgviewscheme");
            DynamicProperty dataDimProperty = dataEntityType.getProperty(dataDimField);
            if (dataDimProperty != null) {
                getModel().setValue("datadimfield", dataDimProperty.getDisplayName());
                getModel().setValue("datadimfieldnum", dataDimProperty.getName());
            }

            // instanceof is false for null, so a field missing from the entity also hides its org
            // function and view scheme.
            if (dataDimProperty instanceof OrgProp) {
                String orgFunc = ((OrgProp) dataDimProperty).getOrgFunc();
                if (StringUtils.isEmpty(orgFunc)) {
                    //未设置职能时默认为 15
                    orgFunc = "15";
                }
                DynamicObject orgFuncObj = QueryServiceHelper.queryOne("bos_org_biz", "fname", new QFilter[]{new QFilter("fnumber", QCP.equals, orgFunc)});
                getModel().setValue("datadimfieldorgfunc", orgFuncObj.getString("fname"));

                OrgViewSchemeProp orgViewScheme = ((OrgProp) dataDimProperty).getOrgViewScheme();
                if (orgViewScheme != null) {
                    getModel().setValue("datadimfieldorgviewscheme", orgViewScheme.getName());
                }
            } else {
                getView().setVisible(Boolean.FALSE, "datadimfieldorgfunc", "datadimfieldorgviewscheme");
            }

        } else {
            getView().setVisible(Boolean.FALSE, "datadimfieldnum", "datadimfieldorgfunc", "datadimfieldorgviewscheme");
        }


        // Same handling for the data assist dimension field, using its own field keys, including
        // the shorter "dataassistdimfieldorgvs".
        String dataAssistDimField = permissionControlType.getDataAssistDimensionField();
        if (StringUtils.isNotEmpty(dataAssistDimField)) {
            getView().setVisible(Boolean.TRUE, "dataassistdimfieldnum", "dataassistdimfieldorgfunc", "dataassistdimfieldorgvs");
            DynamicProperty dataAssistDimProperty = dataEntityType.getProperty(dataAssistDimField);
            if (dataAssistDimProperty != null) {
                getModel().setValue("dataassistdimfield", dataAssistDimProperty.getDisplayName());
                getModel().setValue("dataassistdimfieldnum", dataAssistDimProperty.getName());
            }

            if (dataAssistDimProperty instanceof OrgProp) {
                String orgFunc = ((OrgProp) dataAssistDimProperty).getOrgFunc();
                if (StringUtils.isEmpty(orgFunc)) {
                    //未设置职能时默认为 15
                    orgFunc = "15";
                }
                DynamicObject orgFuncObj = QueryServiceHelper.queryOne("bos_org_biz", "fname", new QFilter[]{new QFilter("fnumber", QCP.equals, orgFunc)});
                getModel().setValue("dataassistdimfieldorgfunc", orgFuncObj.getString("fname"));

                OrgViewSchemeProp orgViewScheme = ((OrgProp) dataAssistDimProperty).getOrgViewScheme();
                if (orgViewScheme != null) {
                    getModel().setValue("dataassistdimfieldorgvs", orgViewScheme.getName());
                }
            } else {
                getView().setVisible(Boolean.FALSE, "dataassistdimfieldorgfunc", "dataassistdimfieldorgvs");
            }

        } else {
            getView().setVisible(Boolean.FALSE, "dataassistdimfieldnum", "dataassistdimfieldorgfunc", "dataassistdimfieldorgvs");
        }
    }


    /**
     * 云是否在黑色名单中
     * 先从运行模式黑名单中获取，再从标品名单中获取
     *
     * @param cloudId 云id
     */
    public static boolean isCloudInBlackList(String cloudId) {
        // The run mode blacklist is a single string tested with contains. The standard blacklist
        // is then checked as a list, and a null list counts as not listed.
        String cloudIdsBlackList = RunModeServiceHelper.getCloudIdsFromBlackList();
        if (!StringUtils.isEmpty(cloudIdsBlackList) && cloudIdsBlackList.contains(cloudId)) {
            return true;
        }

        //从标品黑名单获取
        List<String> cloudIdsFromStdBlackList = PermFormCommonUtil.getCloudIdsFromStdBlackList();
        return cloudIdsFromStdBlackList != null && cloudIdsFromStdBlackList.contains(cloudId);
    }

    /**
     * 应用是否在黑色名单中
     *
     * @param appId 应用id
     */
    public static boolean isAppInBlackList(String appId) {
        // Same two-step check as for clouds, applied to app ids.
        String appIdBlackList = RunModeServiceHelper.getAppIdFromBlacklist();
        if (!StringUtils.isEmpty(appIdBlackList) && appIdBlackList.contains(appId)) {
            return true;
        }
        List<String> appIdsFromStdBlackList = PermFormCommonUtil.getAppIdsFromStdBlackList();
        return appIdsFromStdBlackList != null && appIdsFromStdBlackList.contains(appId);
    }


    /**
     * Each step finds an app whose parentid is the current id. An app with no extension returns
     * itself, and a chain longer than the limit returns "". Example: A extended by B, and B
     * extended by C, returns C after three lookups.
     */
    private static String findFinalExtAppId(String appId, int recursiveCount) {
        if (recursiveCount == 0) {
            return "";
        }
        DynamicObject extApp = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id",
                new QFilter[]{new QFilter("parentid", QCP.equals, appId)});
        if (extApp == null) {
            return appId;
        }
        appId = extApp.getString("id");
        recursiveCount = recursiveCount - 1;
        return findFinalExtAppId(appId, recursiveCount);
    }

    /**
     * Same walk over entity metadata, following only enabled extensions whose parent number
     * matches. The limit of 10 also ends a loop in the chain.
     */
    private static String findFinalExtFormNum(String formNum, int recursiveCount) {
        if (recursiveCount == 0) {
            return "";
        }
        DynamicObject extEnt = QueryServiceHelper.queryOne("bos_entitymeta", "number",
                new QFilter[]{new QFilter("parentid.number", QCP.equals, formNum)
                        .and(new QFilter("enabled", QCP.equals, Boolean.TRUE))});
        if (extEnt == null) {
            return formNum;
        }
        formNum = extEnt.getString("number");
        recursiveCount = recursiveCount - 1;
        return findFinalExtFormNum(formNum, recursiveCount);
    }

    /**
     * 刷新页面信息
     */
    public void freshTheInfo() {
        // Sets every field of this form's entity to null, clearing the panel before new details
        // are written.
        MainEntityType dataEntityType = getModel().getDataEntityType();
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        for (String key : allFields.keySet()) {
            getModel().setValue(key, null);
        }
    }


    /**
     * Maps a stored parameter type number to a localized display label. The labels are loaded
     * once, when the enum is initialized.
     */
    private enum MenuParamTypeEnum {

        /**
         * 动态表单
         */
        FORMSHOWPARAMETER("FormShowParameter",
                new MultiLangEnumBridge("动态表单", "MenuPermInfoPlugin_7", "bos-permission-formplugin").loadKDString()),


        /**
         * 单据
         */
        BILLSHOWPARAMETER("BillShowParameter",
                new MultiLangEnumBridge("单据", "MenuPermInfoPlugin_8", "bos-permission-formplugin").loadKDString()),


        /**
         * 基础资料
         */
        BASESHOWPARAMETER("BaseShowParameter",
                new MultiLangEnumBridge("基础资料", "MenuPermInfoPlugin_9", "bos-permission-formplugin").loadKDString()),


        /**
         * 列表
         */
        LISTSHOWPARAMETER("ListShowParameter",
                new MultiLangEnumBridge("列表", "MenuPermInfoPlugin_10", "bos-permission-formplugin").loadKDString()),


        /**
         * 报表
         */
        REPORTSHOWPARAMETER("ReportShowParameter",
                new MultiLangEnumBridge("报表", "MenuPermInfoPlugin_11", "bos-permission-formplugin").loadKDString()),


        /**
         * 参数
         */
        PARAMETERSHOWPARAMETER("ParameterShowParameter",
                new MultiLangEnumBridge("参数", "MenuPermInfoPlugin_12", "bos-permission-formplugin").loadKDString()),;


        private final String number;
        private final String name;


        MenuParamTypeEnum(String number, String name) {
            this.number = number;
            this.name = name;
        }

        /**
         * Matches the number exactly, case included. Empty input or no match gives null.
         */
        public static String findNameByNumber(String number) {
            if (StringUtils.isEmpty(number)) {
                return null;
            }
            for (MenuParamTypeEnum value : MenuParamTypeEnum.values()) {
                if (number.equals(value.number)) {
                    return value.name;
                }
            }
            return null;
        }
    }

    //取缓存中的map
    private Map<String, String> getIdAndLongNumMap() {
        // Returns a new empty map when nothing is cached, or a map parsed from the cached JSON.
        // Changes last only if the caller puts the map back into the page cache.
        IPageCache pageCache = this.getView()
                .getPageCache();
        String cache = pageCache.get(PGCACHE_IDLONGNUMMAP);
        Map<String, String> idLongNumMap;
        if (StringUtils.isEmpty(cache)) {
            idLongNumMap = new HashMap<>(8);//存放树id和对应树层级关系字符串信息
        } else {
            idLongNumMap = JSONObject.parseObject(cache, Map.class);
        }
        return idLongNumMap;
    }


}
