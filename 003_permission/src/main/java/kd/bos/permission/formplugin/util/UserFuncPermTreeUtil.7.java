package kd.bos.permission.formplugin.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.CloudHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.util.StringUtils;

/**
 * Builds the permission trees from role, business role or disabled-user data. The tree views and
 * the page cache helper must be set before any load method is called.
 */
public class UserFuncPermTreeUtil implements TreeNodeQueryListener {
    private TreeView[] userTreeViews = null;
    private TreeView funcPermTreeView = null;
    private TreeView fieldPermTreeView = null;
    private TreeView dataPermTreeView = null;

    private Map<String, String> parentMap = null;
    private Map<String, String> nodeIdAndNameMap = null;
    private Map<String, String> cloudIdAndNumMap = null;
    private PermPageCacheUtil permPageCacheUtil = null;

    public void loadBizRolePermFromDB(String bizRoleId, String table) {

        TreeNode funcPermTree = createRootNode();
        // The tree is reset before the id check, so an empty id leaves the view holding only a
        // root node.
        funcPermTreeView.deleteAllNodes();
        funcPermTreeView.addNode(funcPermTree);
        if (StringUtils.isEmpty(bizRoleId)) {
            return;
        }
        // 表名直接拼入SQL，只允许字母、数字和下划线
        if (table == null || !table.matches("[A-Za-z0-9_]+")) {
            throw new IllegalArgumentException("Invalid table name: " + table);
        }

        // True only when the cached value parses as "true", ignoring case. Any other value, or
        // none, means false.
        boolean isShowNum = permPageCacheUtil.get("isShowNum") != null && Boolean
            .parseBoolean(permPageCacheUtil.get("isShowNum"));
        // Any non-null value counts, including "false".
        boolean isFromShowNum = permPageCacheUtil.get("fromShowNum") != null;

        // Cloud numbers are fetched once and kept on the field. Later calls reuse them unless the
        // map is empty.
        if (isShowNum && CollectionUtils.isEmpty(cloudIdAndNumMap)) {
            cloudIdAndNumMap = CloudHelper.getCloudIdAndNum();
        }

        String langStr = RequestContext.get().getLang().name();

        String algoKeyPrefix = this.getClass().getName() + ".loadBizRolePermFromDB.";
        DataSet bizRolePermDS = null, entityDS = null, permItemDS = null, appEntPermItemDS2 = null, cloudAppDS = null, finalDS = null, tempDS1 = null, tempDS2 = null;
        try {
            // When "fromShowNum" is present the queries are skipped and the tree is rebuilt from
            // the maps this object already holds. The flag stays set here, unlike in
            // loadRolePermFromDB.
            if (!isFromShowNum) {
                bizRolePermDS = DB.queryDataSet(algoKeyPrefix + "bizRolePermDS", DBRoute.permission,
                    " SELECT rolepd.fentitytypeid rolepd_entnum,  rolepd.FBIZAPPID rolepd_appid, rolepd.FPERMITEMID rolepd_permitemid "
                        + " FROM " + table + " rolepd  INNER JOIN t_perm_bizrole bizrole on rolepd.FID = bizrole.FID"
                        + " WHERE bizrole.FID = ?", new Object[] {Long.valueOf(bizRoleId)});

                // Only apps with FDEPLOYSTATUS '2' are read, and a cloud needs a name row in the
                // current language to appear.
                cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta,
                    " SELECT cloudl.fid cloudl_id, cloudl.fname cloudl_name,  app.fid app_id, app.fnumber app_num, app.findustry app_industry "
                        + " FROM t_meta_bizapp app "
                        + " INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = app.FBIZCLOUDID and cloudl.FLOCALEID = ?) "
                        + " WHERE app.FDEPLOYSTATUS = '2' ", new Object[] {langStr});

                // Only entity designs with FTYPE '0' can match a permission row by entity number.
                entityDS = DB.queryDataSet(algoKeyPrefix + "entityDS", DBRoute.meta,
                    " SELECT entd.FID entd_id, entd.FNumber entd_num  FROM t_meta_entitydesign entd "
                        + " WHERE entd.FTYPE = '0' ");

                permItemDS = DB.queryDataSet(algoKeyPrefix + "permItemDS", DBRoute.permission,
                    " SELECT permiteml.fid permiteml_id, permiteml.FNAME permiteml_name, permitem.fnumber permitem_num "
                        + " FROM t_perm_permitem permitem "
                        + " INNER JOIN t_perm_permitem_l permiteml ON (permiteml.FID = permitem.FID AND permiteml.FLOCALEID = ?) ",
                    new Object[] {langStr});

                tempDS1 = bizRolePermDS.join(cloudAppDS).on("rolepd_appid", "app_id")
                    .select(new String[]{"rolepd_entnum", "rolepd_permitemid"}, new String[] {"cloudl_id", "cloudl_name",
                        "app_id", "app_num", "app_industry"})
                    .finish();

                tempDS2 = tempDS1.join(entityDS).on("rolepd_entnum", "entd_num")
                    .select(new String[] {"cloudl_id", "cloudl_name", "app_id", "app_num", "app_industry",
                        "rolepd_permitemid"}, new String[] {"entd_num", "entd_id"})
                    .finish();

                finalDS = tempDS2.join(permItemDS).on("rolepd_permitemid", "permiteml_id")
                    .select(new String[] {"cloudl_id", "cloudl_name", "app_id", "app_num", "app_industry", "entd_num",
                        "entd_id"}, new String[] {"permiteml_id", "permitem_num", "permiteml_name"})
                    .finish().orderBy(new String[]{"cloudl_id asc", "app_id asc", "entd_num asc", "permiteml_id asc"});

                queryDataBySQL(finalDS, false, true);
            }

            TreeNode rootNode = createRootNode();
            rootNode.setIsOpened(true);
            // Only direct children of "root#FIRST" become cloud nodes. Entries with an empty
            // parent id are skipped.
            Set<Map.Entry<String, String>> elementSet = parentMap.entrySet();
            List<String> cloudIds = new ArrayList<String>(8);
            for (Map.Entry<String, String> entry : elementSet) {
                String nodeId = entry.getKey();
                String parentNodeId = entry.getValue();
                if (StringUtils.isEmpty(parentNodeId)) {
                    continue;
                }
                if (!"root#FIRST".equals(parentNodeId)) {
                    continue;
                }
                // 创建云
                cloudIds.add(nodeId);
            }
            // Clouds are sorted by sortCloudIdBySeq before being added, so the display order comes
            // from it and not from map iteration.
            sortCloudIdBySeq(cloudIds);
            for (String tempCloudId : cloudIds) {
                String cloudName = nodeIdAndNameMap.get(tempCloudId);
                if (isShowNum) {
                    // Cloud node ids must contain '#'. The part before the first '#' is the key
                    // into the cloud number map, so "A#B" looks up "A". Without '#', substring(0,
                    // -1) throws StringIndexOutOfBoundsException.
                    String num = cloudIdAndNumMap.get(tempCloudId.substring(0, tempCloudId.indexOf("#")));
                    cloudName = cloudName + "(" + num + ")";
                }

                TreeNode cloudNode =
                    new TreeNode("root#FIRST", tempCloudId, cloudName, true);
                rootNode.addChild(cloudNode);
            }
            List<TreeNode> addNodeList = rootNode.getChildren();
            // Only called when at least one cloud exists. Otherwise the view keeps the bare root
            // added at the start.
            if (addNodeList != null && addNodeList.size() > 0) {
                userTreeAddNode(addNodeList, null, false, false, new HashSet<String>(8));
                funcPermTreeView.expand("root#FIRST");
            }

            // Runs even when no cloud was found or the queries were skipped.
            updateCache();

        } finally {
            // Closes every dataset even when a query or join throws. Entries still null at that
            // point are passed as well.
            PermCommonUtil.closeDataSet(bizRolePermDS, entityDS, permItemDS, appEntPermItemDS2, cloudAppDS, finalDS,
                tempDS1, tempDS2);
        }

    }

    public void loadRolePermFromDB(String roleId) {
        // Resets every view before the id check, so an empty role id leaves each view holding only
        // a root.
        initialTreeView();
        if (StringUtils.isEmpty(roleId)) {
            return;
        }

        boolean isShowNum = permPageCacheUtil.get("isShowNum") != null && Boolean
            .parseBoolean(permPageCacheUtil.get("isShowNum"));
        boolean isFromShowNum = permPageCacheUtil.get("fromShowNum") != null;
        // This local hides the field, so the field is neither read nor filled here. Cloud numbers
        // are fetched on every call while numbers are shown.
        Map<String, String> cloudIdAndNumMap = null;
        if (isShowNum && CollectionUtils.isEmpty(cloudIdAndNumMap)) {
            cloudIdAndNumMap = CloudHelper.getCloudIdAndNum();
        }

        String langStr = RequestContext.get().getLang().name();

        String algoKeyPrefix = this.getClass().getName() + ".loadRolePermFromDB.";
        DataSet rolePermDS = null, entityDS = null, permItemDS = null, cloudAppDS = null, finalDS = null, tempDS1 =
            null, tempDS2 = null;
        try {
            if (!isFromShowNum) {
                rolePermDS = DB.queryDataSet(algoKeyPrefix + "rolePermDS", DBRoute.permission,
                    " select rolepd.fentitytypeid rolepd_entnum, rolepd.fbizappid rolepd_appid, rolepd.fpermitemid rolepd_permitemid "
                        + " from t_perm_rolepermdetial rolepd " + " where rolepd.froleid = ?",
                    new Object[] {roleId});

                cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta,
                    " SELECT cloudl.fid cloudl_id, cloudl.fname cloudl_name,  app.fid app_id, app.fnumber app_num, app.findustry app_industry "
                        + " FROM t_meta_bizapp app "
                        + " INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = app.FBIZCLOUDID and cloudl.FLOCALEID = ?) "
                        + " WHERE app.FDEPLOYSTATUS = '2' ", new Object[] {langStr});

                entityDS = DB.queryDataSet(algoKeyPrefix + "entityDS", DBRoute.meta,
                    " SELECT entd.FID entd_id, entd.FNumber entd_num  FROM t_meta_entitydesign entd "
                        + " WHERE entd.FTYPE = '0' ");

                permItemDS = DB.queryDataSet(algoKeyPrefix + "permItemDS", DBRoute.permission,
                    " SELECT permiteml.fid permiteml_id, permiteml.FNAME permiteml_name, permitem.fnumber permitem_num "
                        + " FROM t_perm_permitem permitem "
                        + " INNER JOIN t_perm_permitem_l permiteml ON (permiteml.FID = permitem.FID AND permiteml.FLOCALEID = ?) ",
                    new Object[] {langStr});

                tempDS1 = rolePermDS.join(cloudAppDS).on("rolepd_appid", "app_id")
                    .select(new String[] {"rolepd_entnum", "rolepd_permitemid"}, new String[] {"cloudl_id", "cloudl_name",
                        "app_id", "app_num", "app_industry"})
                    .finish();
                tempDS2 = tempDS1.join(entityDS).on("rolepd_entnum", "entd_num")
                    .select(new String[] {"cloudl_id", "cloudl_name", "app_id", "app_num", "app_industry",
                        "rolepd_permitemid"}, new String[] {"entd_num", "entd_id"})
                    .finish();

                finalDS = tempDS2.join(permItemDS).on("rolepd_permitemid", "permiteml_id")
                    .select(new String[] {"cloudl_id", "cloudl_name", "app_id", "app_num", "app_industry", "entd_num",
                        "entd_id"}, new String[] {"permiteml_id", "permitem_num", "permiteml_name"})
                    .finish().orderBy(new String[]{"cloudl_id asc", "app_id asc", "entd_num asc", "permiteml_id asc"});

                queryDataBySQL(finalDS, false, true);
            }
            // Removes the flag so that the next load queries the database again. Placed outside
            // the if, it is cleared whether or not the queries ran.
            permPageCacheUtil.remove("fromShowNum");

            TreeNode rootNode = createRootNode();
            rootNode.setIsOpened(true);
            Set<Map.Entry<String, String>> elementSet = parentMap.entrySet();
            List<String> cloudIds = new ArrayList<String>(8);
            for (Map.Entry<String, String> entry : elementSet) {
                String nodeId = entry.getKey();
                String parentNodeId = entry.getValue();
                if (StringUtils.isEmpty(parentNodeId)) {
                    continue;
                }
                if (!parentNodeId.equals("root#FIRST")) {
                    continue;
                }
                // 创建云
                cloudIds.add(nodeId);
            }
            sortCloudIdBySeq(cloudIds);
            for (String tempCloudId : cloudIds) {
                String cloudName = nodeIdAndNameMap.get(tempCloudId);

                // Skips empty ids and the root id before cutting at '#'. The other two load
                // methods have no such guard.
                if (isShowNum && StringUtils.isNotEmpty(tempCloudId) && !tempCloudId.equals("root#FIRST")) {
                    cloudName = cloudName + "(" + cloudIdAndNumMap.get(tempCloudId.substring(0, tempCloudId.indexOf("#")))
                        + ")";
                }

                TreeNode cloudNode =
                    new TreeNode("root#FIRST", tempCloudId, cloudName, true);
                rootNode.addChild(cloudNode);
            }
            List<TreeNode> addNodeList = rootNode.getChildren();
            if (addNodeList != null && addNodeList.size() > 0) {
                userTreeAddNode(addNodeList, null, false, false, new HashSet<String>(8));
                funcPermTreeView.expand("root#FIRST");
                fieldPermTreeView.expand("root#FIRST");
                // The data permission view is optional and is expanded only when set.
                if (dataPermTreeView != null)
                    dataPermTreeView.expand("root#FIRST");
            }

            updateCache();

        } finally {
            PermCommonUtil.closeDataSet(rolePermDS, entityDS, permItemDS, cloudAppDS, finalDS, tempDS1, tempDS2);
        }

    }

    /**
     * Each view gets its own root node. The function and field views must be set, while the data
     * view may be null.
     */
    public void initialTreeView() {
        TreeNode funcPermTree = createRootNode();
        TreeNode fieldPermTree = createRootNode();
        TreeNode dataPermTree = createRootNode();
        funcPermTreeView.deleteAllNodes();
        fieldPermTreeView.deleteAllNodes();
        // 注意，此三个权限树视图，必须都add一个根节点
        funcPermTreeView.addNode(funcPermTree);
        fieldPermTreeView.addNode(fieldPermTree);
        if (dataPermTreeView != null) {
            dataPermTreeView.deleteAllNodes();
            dataPermTreeView.addNode(dataPermTree);
        }
    }

    /**
     * 加载人员被禁用的功能权限
     */
    public void loadUserDisPermFromDB(Long userId, Long orgId) {
        loadUserDisPermFromDB(userId, orgId, true);
    }

    public void loadUserDisPermFromDB(Long userId, Long orgId, boolean ifChangeAssignedTree) {
        // 禁用权限尚未初始化时才从数据库加载
        String userDisPermHasInitial =
                permPageCacheUtil.get("PageCache_UserDisablePerm_Initialed_" + userId + "_" + orgId);
        if (userDisPermHasInitial == null) {
            String langStr = RequestContext.get().getLang().name();

            String algoKeyPrefix = this.getClass().getName() + ".loadUserDisPermFromDB.";

            DataSet disfuncPermDS = null, entityDS = null, permItemDS = null, cloudAppDS = null, finalDS = null, tempDS1 =
                    null, tempDS2 = null;
            try {
                disfuncPermDS = DB.queryDataSet(algoKeyPrefix + "disfuncPermDS", DBRoute.permission,
                        " select fentitytypeid dfp_entnum, fbizappid dfp_appid, fpermitemid dfp_permitemid from t_perm_disfunperm "
                                + "where fuserid = ? and forgid = ?", new Object[]{userId, orgId});

                cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta,
                        " SELECT cloudl.fid cloudl_id, cloudl.fname cloudl_name,  app.fid app_id, app.fnumber app_num, app.findustry app_industry "
                                + " FROM t_meta_bizapp app "
                                + " INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = app.FBIZCLOUDID and cloudl.FLOCALEID = ?) "
                                + " WHERE app.FDEPLOYSTATUS = '2' ", new Object[]{langStr});

                entityDS = DB.queryDataSet(algoKeyPrefix + "entityDS", DBRoute.meta,
                        " SELECT entd.FID entd_id, entd.FNumber entd_num  FROM t_meta_entitydesign entd "
                                + " WHERE entd.FTYPE = '0' ");

                permItemDS = DB.queryDataSet(algoKeyPrefix + "permItemDS", DBRoute.permission,
                        " SELECT permiteml.fid permiteml_id, permiteml.FNAME permiteml_name, permitem.fnumber permitem_num "
                                + " FROM t_perm_permitem permitem "
                                + " INNER JOIN t_perm_permitem_l permiteml ON (permiteml.FID = permitem.FID AND permiteml.FLOCALEID = ?) ",
                        new Object[]{langStr});

                tempDS1 = disfuncPermDS.join(cloudAppDS).on("dfp_appid", "app_id")
                        .select(new String[]{"dfp_entnum", "dfp_permitemid"}, new String[]{"cloudl_id", "cloudl_name",
                                "app_id", "app_num", "app_industry"})
                        .finish();

                tempDS2 = tempDS1.join(entityDS).on("dfp_entnum", "entd_num")
                        .select(new String[]{"cloudl_id", "cloudl_name", "app_id", "app_num", "app_industry",
                                "dfp_permitemid"}, new String[]{"entd_num", "entd_id"})
                        .finish();

                finalDS = tempDS2.join(permItemDS).on("dfp_permitemid", "permiteml_id")
                        .select(new String[]{"cloudl_id", "cloudl_name", "app_id", "app_num", "app_industry", "entd_num",
                                "entd_id"}, new String[]{"permiteml_id", "permitem_num", "permiteml_name"})
                        .finish().orderBy(new String[]{"cloudl_id asc", "app_id asc", "entd_num asc", "permiteml_id asc"});
                queryDataBySQL(finalDS, false, true);

                // The per-user, per-org marker is written only after the query and queryDataBySQL
                // return. If either throws, it stays unset and the next call reloads.
                permPageCacheUtil.put("PageCache_UserDisablePerm_Initialed_" + userId + "_" + orgId, "1");
            } finally {
                PermCommonUtil.closeDataSet(disfuncPermDS, entityDS, permItemDS, cloudAppDS, finalDS, tempDS1, tempDS2);
            }


        }


        // When false, only the disabled permissions are loaded and the cache updated. No view is
        // touched.
        if (ifChangeAssignedTree) {
            boolean isShowNum = permPageCacheUtil.get("isShowNum") != null
                    && Boolean.parseBoolean(permPageCacheUtil.get("isShowNum"));
            if (isShowNum && CollectionUtils.isEmpty(cloudIdAndNumMap)) {
                cloudIdAndNumMap = CloudHelper.getCloudIdAndNum();
            }
            // Only the function view is cleared here. The user tree views only have the new root
            // added to them.
            funcPermTreeView.deleteAllNodes();

            TreeNode rootNode = createRootNode();
            rootNode.setIsOpened(true);
            Set<Map.Entry<String, String>> elementSet = parentMap.entrySet();
            List<String> cloudIds = new ArrayList<String>(8);
            for (Map.Entry<String, String> entry : elementSet) {
                String nodeId = entry.getKey();
                String parentId = entry.getValue();
                if (StringUtils.isEmpty(parentId)) {
                    continue;
                }
                if (!parentId.equals("root#FIRST")) {
                    continue;
                }
                // 创建云
                cloudIds.add(nodeId);
            }
            sortCloudIdBySeq(cloudIds);
            for (String tempCloudId : cloudIds) {
                String cloudName = isShowNum ? nodeIdAndNameMap.get(tempCloudId) + "(" + cloudIdAndNumMap
                        .get(tempCloudId.substring(0, tempCloudId.indexOf("#"))) + ")" : nodeIdAndNameMap.get(tempCloudId);
                TreeNode cloudNode = new TreeNode("root#FIRST", tempCloudId, cloudName, true);
                rootNode.addChild(cloudNode);
                // Each cloud node is passed to userTreeAddCloudNode right after it is attached to
                // the root.
                userTreeAddCloudNode(cloudNode);
            }
            // The same root node instance is added to every non-null view in userTreeViews. The
            // array itself must be set.
            for(int i = 0; i< userTreeViews.length; i ++){
                if(userTreeViews[i] != null) {
                    userTreeViews[i].addNode(rootNode);
                }
            }
        }

        // Runs whether or not the disabled permissions were reloaded.
        updateCache();

    }


    /**
     * Wraps the arguments into a parameter map and always sets "isLoadRightTreeOp" to true.
     */
    @Deprecated
    public void loadUserPermFromDB(Long userId, Long orgId, boolean ifBatchMode) {
        Map<String, Object> paraMap = new HashMap<>(8);
        paraMap.put("userId", userId);
        paraMap.put("orgId", orgId);
        paraMap.put("ifBatchMode", ifBatchMode);
        paraMap.put("isLoadRightTreeOp", Boolean.TRUE);

        loadUserPermFromDB(paraMap);
    }

}
