package kd.bos.permission.formplugin.plugin;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.formplugin.bean.AdminGroupOrgSearchBean;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Form plugin for the admin group permission form's organisation tree views:
 * checking and unchecking tree nodes, loading organisation children for the tree,
 * and answering tree node queries.
 */
public class AdminGroupPermPlugin extends AbstractFormPlugin implements  TreeNodeQueryListener, TreeNodeClickListener, TreeNodeCheckListener, BeforeF7SelectListener, TabSelectListener {
    /**
     * Values hold fields joined by "_split_", and the third field is the organisation long number.
     */
    private Map<String, String> bizUnitNodeMap;
    private Map<String, String> adminOrgNodeMap;

   /**
    * Records a node's checked state in the cached id set and in the cached tree. When the matching
    * include-sub field is set, it applies the same state to all descendants, both in the cache and
    * in the view.
    */
   private void checkTreeNode(TreeView tv, String treeViewKey, String nodeId, boolean checked) {
        IPageCache pageCache = getPageCache();
        String longNumber = "";
        String leftNodesCheckedCacheKey = null;
        String orgRootNodeCacheKey = null;
        boolean includeSub = false;
        boolean searchMode = false;
        String treeSource = "";

        if ("orgtree".equals(treeViewKey)) {
            String orgInfo = bizUnitNodeMap.get(nodeId);
            if (StringUtils.isEmpty(orgInfo)) {
                return;
            }
            longNumber = orgInfo.split("_split_")[2];
            leftNodesCheckedCacheKey = "orgTreeLeftNodeIds"; //左树已选中的 组织ID-组织视图
            orgRootNodeCacheKey = "orgTreeLeftRoot"; //左树已选中的 根节点
            includeSub = (Boolean) this.getModel().getValue("bizleftincludesub");
            searchMode = !StringUtils.isEmpty(pageCache.get("orgtree_search"));
            treeSource = "bizLeftSource";
        } else if ("adminorgtree".equals(treeViewKey)) {
            longNumber = adminOrgNodeMap.get(nodeId).split("_split_")[2];
            leftNodesCheckedCacheKey = "AdminOrgTreeLeftNodeIds";
            orgRootNodeCacheKey = "AdminOrgTreeLeftRoot";
            includeSub = (Boolean) this.getModel().getValue("adminleftincludesub");
            searchMode = !StringUtils.isEmpty(pageCache.get("adminorgtree_search"));
            treeSource = "adminLeftSource";
        } else if ("selectedorgtree".equals(treeViewKey)) {
            String orgInfo = bizUnitNodeMap.get(nodeId);
            if (StringUtils.isEmpty(orgInfo)) {
                // A node missing from the map is looked up by id in view 15. Here it is the
                // business unit view; the admin branch uses view 1.
                longNumber = queryOrgLongNumber(Long.parseLong(nodeId), 15L);
            } else {
                longNumber = orgInfo.split("_split_")[2];
            }
            leftNodesCheckedCacheKey = "orgTreeRightNodeIds";
            orgRootNodeCacheKey = "orgTreeRightRoot";
            includeSub = (Boolean) this.getModel().getValue("bizrightincludesub");
            searchMode = !StringUtils.isEmpty(pageCache.get("selectedorgtree_search"));
            treeSource = "bizRightSource";
        } else if ("selectedadminorgtree".equals(treeViewKey)) {
            String orgInfo = adminOrgNodeMap.get(nodeId);
            if (StringUtils.isEmpty(orgInfo)) {
                longNumber = queryOrgLongNumber(Long.parseLong(nodeId), 1L);
            } else {
                longNumber = orgInfo.split("_split_")[2];
            }
            leftNodesCheckedCacheKey = "AdminOrgTreeRightNodeIds";
            orgRootNodeCacheKey = "AdminOrgTreeRightRoot";
            includeSub = (Boolean) this.getModel().getValue("adminrightincludesub");
            searchMode = !StringUtils.isEmpty(pageCache.get("selectedadminorgtree_search"));
            treeSource = "adminRightSource";
        }

        String leftTreeNodeIdsJson = pageCache.get(leftNodesCheckedCacheKey);
        Set<String> ids = new HashSet<String>(1000);

        if (StringUtils.isNotEmpty(leftTreeNodeIdsJson)) {
            ids = SerializationUtils.fromJsonString(leftTreeNodeIdsJson, Set.class);
        }

        if (checked) {
            ids.add(nodeId);
        } else {
            ids.remove(nodeId);
        }

        TreeNode treeRootFromCache = SerializationUtils.fromJsonString(pageCache.get(orgRootNodeCacheKey), TreeNode.class);
        // If the node is not in the cached tree, the method returns before writing anything back.
        // The id set change above is then lost too.
        TreeNode parentTreeNode = treeRootFromCache.getTreeNode(nodeId, 100);

        if (null == parentTreeNode) {
            return;
        }

        // 设置父节点为勾选状态
        parentTreeNode.setCheckable(checked);

        // 处理子节点
        if (includeSub) {
            List<TreeNode> childrenNodes2Handle = new ArrayList<>(10);
            List<String> childrenNodes2HandleId = new ArrayList<>(10);

            // In search mode the matching descendants are already loaded under the cached node, so
            // walking its children is enough. Otherwise descendants are found by long number
            // prefix in the cached data source.
            if (searchMode) {
                // 在已搜索出的子节点后,使用递归处理 treeNode，因为子节点都已经加载出来
                synchronizeSubOrg(parentTreeNode, ids, childrenNodes2Handle, childrenNodes2HandleId, checked);
            } else {
                List<AdminGroupOrgSearchBean> dataSource = SerializationUtils.fromJsonStringToList(pageCache.get(treeSource), AdminGroupOrgSearchBean.class);
                // The trailing space keeps the prefix match to descendants only. Long numbers here
                // use a space where the database uses '!', so parent "01 02" becomes "01 02 ",
                // which matches "01 02 03" but neither "01 020" nor the parent itself.
                longNumber += ' '; 
                for (AdminGroupOrgSearchBean bean : dataSource) {
                    if (bean.getLongNumber().startsWith(longNumber)) {
                        String currentNodeId = bean.getId();
                        TreeNode treeNode = treeRootFromCache.getTreeNode(currentNodeId, 100);
                        if (treeNode != null) {
                            childrenNodes2Handle.add(treeNode);
                            childrenNodes2HandleId.add(currentNodeId);
                            treeNode.setCheckable(checked);
                        }
                        // Descendants are added to or removed from the id set even when they are
                        // not yet loaded in the tree.
                        if (checked) {
                            ids.add(currentNodeId);
                        } else {
                            ids.remove(currentNodeId);
                        }
                    }
                }
            }

            // The view is checked with node objects but unchecked with ids, so each list is used
            // in only one direction.
            if (checked) {
                tv.checkNodes(childrenNodes2Handle);
            } else {
                tv.uncheckNodes(childrenNodes2HandleId);
            }
        }

        // 放入缓存
        pageCache.put(orgRootNodeCacheKey, SerializationUtils.toJsonString(treeRootFromCache));
        pageCache.put(leftNodesCheckedCacheKey, SerializationUtils.toJsonString(ids));
    }

    /**
     * Returns "" when no row matches the organisation and view. '!' separators are turned into
     * spaces to match the long numbers held in the tree data.
     */
    private String queryOrgLongNumber(long orgId, long viewId) {
        String sql = "SELECT flongnumber FROM t_org_structure WHERE forgid = ? and fviewid = ? ";
        return DB.query(DBRoute.base, sql, new Object[] { orgId, viewId }, new ResultSetHandler<String>() {
            public String handle(ResultSet rs) throws Exception {
                String longNumber = "";
                if (rs.next()) {
                    longNumber = rs.getString(1);
                }
                if (StringUtils.isNotEmpty(longNumber)) {
                    longNumber = longNumber.replace("!", " ");
                }
                return longNumber;
            }
        });
    }

    /**
     * Marks every descendant of treeNode with the given state. Ids are collected only when
     * unchecking, while nodes are always collected. Deeper levels are appended before their
     * parents, because each child list is added after its recursion.
     */
    private void synchronizeSubOrg(TreeNode treeNode, Set<String> ids, List<TreeNode> childrenNodes2Handle, List<String> childrenNodes2HandleId, boolean checked) {
        List<TreeNode> children = treeNode.getChildren();
        if (!CollectionUtils.isEmpty(children)) {
            for (TreeNode child : children) {
                String id = child.getId();
                child.setCheckable(checked);
                if (checked) {
                    ids.add(id);
                } else {
                    ids.remove(id);
                    childrenNodes2HandleId.add(id);
                }
                synchronizeSubOrg(child, ids, childrenNodes2Handle, childrenNodes2HandleId, checked);
            }
            childrenNodes2Handle.addAll(children);
        }
    }

    public List<Map<String, String>> getOrgChildrenTreeData(long parentId, long adminGroupId, String orgViewType) {
        List<Map<String, String>> orgTreeData = new ArrayList<>(10);

        // Admin group id 0 gives an empty list, but a parent missing from the default view gives
        // null, so callers must handle both.
        if (adminGroupId == 0) {
            return orgTreeData;
        }
        String topTree;
        if ("15".equals(orgViewType)) {
            topTree = (String) getPageCache().get("15_super");
        } else {
            topTree = (String) getPageCache().get("01_super");
        }
        String langName = RequestContext.get().getLang().name();

        String entryTableName = "";
        String entryKeyField = "forgid";
        String orgViewTypeValue = "";
        // Only "01" and "15" are handled. Any other value leaves orgViewTypeValue empty, and
        // Long.valueOf("") below throws NumberFormatException.
        if (orgViewType.equals("01")) {
            entryTableName = "t_perm_admingrouporg";
            orgViewTypeValue = "1";
        } else if (orgViewType.equals("15")) {
            entryTableName = "t_perm_admingroupbizunit";
            orgViewTypeValue = "15";
        }

        DynamicObject parentOrg = BusinessDataServiceHelper.loadSingle("bos_org_structure", "longnumber",
                new QFilter[] { new QFilter("view.isdefault", "=", "1"), new QFilter("view", "=", Long.valueOf(orgViewTypeValue)), new QFilter("org.id", "=", Long.valueOf(parentId)) });
        if (parentOrg == null) {
            return null;
        }
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append(" select DISTINCT os.FORGID org,orgl.fname name,os.fparentid parent,os.fisleaf isleaf, os.FLONGNUMBER longnumber ");
        sqlBuilder.append(" from t_org_structure os ");
        // When the cached super flag for the view is non-empty, the admin group joins and filter
        // are left out, so every unfrozen organisation under the parent is returned. Otherwise
        // only organisations linked to this admin group are returned.
        if (StringUtils.isEmpty(topTree)) {
            sqlBuilder.append(" left join ").append(entryTableName).append(" pae on pae.").append(entryKeyField).append(" = os.FORGID ");
            sqlBuilder.append(" left join t_perm_admingroup pa on pa.fid = pae.fusergroupid ");
        }
        sqlBuilder.append(" left join t_org_org torg on (torg.fid = os.FORGID and torg.fenable = '1') ");
        sqlBuilder.append(" inner join t_org_org_l orgl on (orgl.fid = torg.fid and orgl.flocaleid = '").append(langName).append("') ");
        sqlBuilder.append(" where os.FVIEWID = ").append(Long.parseLong(orgViewTypeValue)).append(" and os.FLONGNUMBER like  ? ").append(" and os.fisfreeze = '0' ");
        if (StringUtils.isEmpty(topTree)) {
            sqlBuilder.append(" and pa.fid = ? ");
        }
        // Ordering by long number puts each parent before its descendants.
        sqlBuilder.append(" order by longnumber ");
        SqlParameter[] params = null;
        if (StringUtils.isEmpty(topTree)) {
            params = new SqlParameter[2];
            // The admin group id goes at index 1 only when the "pa.fid = ?" filter was appended.
            // The codes -5 and 12 are the java.sql.Types values for BIGINT and VARCHAR.
            params[1] = new SqlParameter(":pa.fid", -5, adminGroupId);
        } else {
            params = new SqlParameter[1];
        }
        // The "!%" pattern matches every descendant at any depth, not only direct children. The
        // parent itself has no trailing '!' and so is excluded. Index 0 must be this long number
        // because its placeholder comes first in the SQL.
        params[0] = new SqlParameter(":os.FLONGNUMBER", 12, parentOrg.getString("longnumber") + "!%");
        // The handler's return value is ignored; rows are collected into orgTreeData instead. Rows
        // with a null or empty org id are skipped, and '!' in long numbers becomes a space to
        // match the tree node format.
        DB.query(DBRoute.basedata, sqlBuilder.toString(), params, new ResultSetHandler<Map<String, String>>() {
            public Map<String, String> handle(ResultSet rs) throws KDException {
                try {
                    while (rs.next()) {
                        Map<String, String> map = new HashMap<String, String>();

                        if (rs.getString("org") != null) {
                            if (rs.getString("org") == null || (rs.getString("org") != null && StringUtils.isEmpty(rs.getString("org")))) {
                                continue;
                            }
                            map.put("id", rs.getString("org") == null ? "0" : rs.getString("org"));
                        } else {
                            continue;
                        }
                        map.put("name", rs.getString("name") == null ? "" : rs.getString("name"));
                        map.put("parentid", rs.getString("parent") == null ? "0" : rs.getString("parent"));
                        map.put("isleaf", rs.getString("isleaf"));
                        String longNumber = rs.getString("longnumber");
                        if (longNumber != null) {
                            longNumber = longNumber.replace('!', ' ');
                        }
                        map.put("longnumber", longNumber);
                        orgTreeData.add(map);
                    }
                } catch (SQLException e) {
                    throw new KDException(e, BosErrorCode.sQL, new Object[] { String.format("Error:%s", e.getMessage()) });
                }
                return null;
            }
        });
        return orgTreeData;
    }

    /**
     * Clears the checked id set and marks every node in the cached tree unchecked. The tree view
     * itself is not touched here.
     */
    private void treeNodeUncheckAtRoot(String treeViewKey) {
        String treeNodeRootCache = null;

        if ("selectedorgtree".equals(treeViewKey)) {
            treeNodeRootCache = "orgTreeRightRoot";
            getPageCache().remove("orgTreeRightNodeIds");
        } else if ("orgtree".equals(treeViewKey)) {
            treeNodeRootCache = "orgTreeLeftRoot";
            getPageCache().remove("orgTreeLeftNodeIds");
        } else if ("selectedadminorgtree".equals(treeViewKey)) {
            treeNodeRootCache = "AdminOrgTreeRightRoot";
            getPageCache().remove("AdminOrgTreeRightNodeIds");
        } else if ("adminorgtree".equals(treeViewKey)) {
            treeNodeRootCache = "AdminOrgTreeLeftRoot";
            getPageCache().remove("AdminOrgTreeLeftNodeIds");
        }
        TreeNode treeNodeRoot = SerializationUtils.fromJsonString(getPageCache().get(treeNodeRootCache), TreeNode.class);

        treeNodeRoot.setCheckable(Boolean.valueOf(false));
        List<TreeNode> children = treeNodeRoot.getChildren();

        uncheckChildNodes(children);
        getPageCache().put(treeNodeRootCache, SerializationUtils.toJsonString(treeNodeRoot));
    }

    private void uncheckChildNodes(List<TreeNode> nodes) {
        if (!CollectionUtils.isEmpty(nodes)) {
            nodes.forEach(x -> {
                x.setCheckable(Boolean.valueOf(false));
                List<TreeNode> children = x.getChildren();
                uncheckChildNodes(children);
            });
        }
    }

    /**
     * Marks every node as checked: all ids from the data source (the search result source when a
     * search is active) and every node already in the cached tree. If the tree cache is empty,
     * nothing is written back.
     */
    public void checkAtRoot(TreeView tv, String treeViewKey) {
        IPageCache pageCache = getPageCache();
        String treeNodeCacheKey = "";
        String treeNodesCheckedCacheKey = "";
        String treeSource = "";

        if ("orgtree".equals(treeViewKey)) {
            treeNodeCacheKey = "orgTreeLeftRoot";
            treeNodesCheckedCacheKey = "orgTreeLeftNodeIds";
            treeSource = StringUtils.isEmpty(pageCache.get("orgtree_search")) ? "bizLeftSource" : "bizLeftSource_search";
        } else if ("adminorgtree".equals(treeViewKey)) {
            treeNodeCacheKey = "AdminOrgTreeLeftRoot";
            treeNodesCheckedCacheKey = "AdminOrgTreeLeftNodeIds";
            treeSource = StringUtils.isEmpty(pageCache.get("adminorgtree_search")) ? "adminLeftSource" : "adminLeftSource_search";
        } else if ("selectedorgtree".equals(treeViewKey)) {
            treeNodeCacheKey = "orgTreeRightRoot";
            treeNodesCheckedCacheKey = "orgTreeRightNodeIds";
            treeSource = StringUtils.isEmpty(pageCache.get("selectedorgtree_search")) ? "bizRightSource" : "bizRightSource_search";
        } else if ("selectedadminorgtree".equals(treeViewKey)) {
            treeNodeCacheKey = "AdminOrgTreeRightRoot";
            treeNodesCheckedCacheKey = "AdminOrgTreeRightNodeIds";
            treeSource = StringUtils.isEmpty(pageCache.get("selectedadminorgtree_search")) ? "adminRightSource" : "adminRightSource_search";
        }

        // 获取缓存中的node
        Set<String> orgTreeLeftNodeIds;
        String orgTreeLeftNodeIdsJson = pageCache.get(treeNodesCheckedCacheKey);
        if (orgTreeLeftNodeIdsJson != null) {
            orgTreeLeftNodeIds = SerializationUtils.fromJsonString(orgTreeLeftNodeIdsJson, Set.class);
        } else {
            orgTreeLeftNodeIds = new HashSet<String>(16);
        }

        String treeSourceData = pageCache.get(treeSource);

        // 将数据源中的全部节点放入已选缓存
        if (StringUtils.isNotEmpty(treeSourceData)) {
            List<AdminGroupOrgSearchBean> dataSource = SerializationUtils.fromJsonStringToList(treeSourceData, AdminGroupOrgSearchBean.class);
            for (AdminGroupOrgSearchBean bean : dataSource) {
                orgTreeLeftNodeIds.add(bean.getId());
            }
        }

        String orgTreeRootCache = pageCache.get(treeNodeCacheKey);
        if (StringUtils.isNotEmpty(orgTreeRootCache)) {
            TreeNode rootOrgNode = SerializationUtils.fromJsonString(orgTreeRootCache, TreeNode.class);
            if (rootOrgNode != null) {
                rootOrgNode.setCheckable(true);
                List<TreeNode> childNodeNeedChecked = new ArrayList<TreeNode>(1000);
    
                // Stays unused, because synchronizeSubOrg collects ids only when unchecking.
                List<String> childrenNodes2HandleId = new ArrayList<String>(10);

                // 处理子节点
                synchronizeSubOrg(rootOrgNode, orgTreeLeftNodeIds, childNodeNeedChecked, childrenNodes2HandleId, true);

                tv.checkNodes(childNodeNeedChecked);

                // 放入缓存
                getPageCache().put(treeNodesCheckedCacheKey, SerializationUtils.toJsonString(orgTreeLeftNodeIds));
                getPageCache().put(treeNodeCacheKey, SerializationUtils.toJsonString(rootOrgNode));
            }
        }
    }

    public void queryTreeNodeChildren(TreeNodeEvent e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String adminGroupIdStr = (String)customParams.get("adminGroupId");
        String adminGroupParentIdStr = (String)customParams.get("adminGroupParentId");

        // This fixed parent id value is treated as parent id 0 for the left trees.
        if ("8609760E-EF83-4775-A9FF-CCDEC7C0B689".equalsIgnoreCase(adminGroupParentIdStr)) {
           adminGroupParentIdStr = "0";
        }
       // Throws NumberFormatException when the adminGroupId parameter is missing or not numeric.
       Long adminGroupId = Long.parseLong(adminGroupIdStr);

       TreeView tv = (TreeView)e.getSource();
        String nodeId = (String)e.getNodeId();
        String key = tv.getKey();
        switch (key) {
            case "orgtree":
                // The left trees load organisations of the parent admin group, while the right
                // trees load those of the group itself. With the super flag set, 0 is passed
                // instead of a group id.
                adminGroupId = Long.parseLong(adminGroupParentIdStr);
                String topBizTree = (String)getPageCache().get("15_super");
                if (StringUtils.isNotEmpty(topBizTree)) {
                    commonQueryTreeNodeChildren(tv, nodeId, "15", Long.valueOf(0L), "orgTreeLeftRoot", true, "orgTreeLeftNodeIds");
                } else {
                    commonQueryTreeNodeChildren(tv, nodeId, "15", adminGroupId, "orgTreeLeftRoot", true, "orgTreeLeftNodeIds");
                }
                break;

            case "adminorgtree":
                adminGroupId = Long.parseLong(adminGroupParentIdStr);
                String topAdminTree = (String)getPageCache().get("01_super");
                if (StringUtils.isNotEmpty(topAdminTree)) {
                    commonQueryTreeNodeChildren(tv, nodeId, "01", Long.valueOf(0L), "AdminOrgTreeLeftRoot", true, "AdminOrgTreeLeftNodeIds");
                } else {
                    commonQueryTreeNodeChildren(tv, nodeId, "01", adminGroupId, "AdminOrgTreeLeftRoot", true, "AdminOrgTreeLeftNodeIds");
                }
                break;

            case "selectedorgtree":
                commonQueryTreeNodeChildren(tv, nodeId, "15", adminGroupId, "orgTreeRightRoot", false, "orgTreeRightNodeIds");
                break;

            case "selectedadminorgtree":
                commonQueryTreeNodeChildren(tv, nodeId, "01", adminGroupId, "AdminOrgTreeRightRoot", false, "AdminOrgTreeRightNodeIds");
                break;

            default:
                break;
        }
    }
}
