// Stand-in for the host platform's TreeListModel: the tree of a tree-list page: root, current node,
// filter and query parameters, kept as set.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.list.plugin.ListViewPluginProxy;
import kd.bos.orm.query.QFilter;

/**
 * Getters return the stored filter list and parameter map themselves, so edits made through them
 * change the model; isRootVisable is fixed at true.
 */
public class TreeListModel implements ITreeModel {
    private final String pageId;
    private final MainEntityType groupType;
    private TreeNode root;
    private Object currentNodeId;
    private List<QFilter> treeFilter = new ArrayList<>();
    private Map<String, Object> queryParas = new HashMap<>();
    private IPageCache cache;
    private ListViewPluginProxy pluginProxy;

    public TreeListModel(String pageId, MainEntityType groupType) {
        this.pageId = pageId;
        this.groupType = groupType;
    }

    @Override public TreeNode getRoot() { return root; }
    @Override public void setRoot(TreeNode root) { this.root = root; }
    @Override public void setCurrentNodeId(Object id) { this.currentNodeId = id; }
    @Override public boolean isRootVisable() { return true; }
    @Override public List<QFilter> getTreeFilter() { return treeFilter; }
    @Override public void setTreeFilter(List<QFilter> filter) { this.treeFilter = filter; }
    public Map<String, Object> getQueryParas() { return queryParas; }
    public void setQueryParas(Map<String, Object> queryParas) { this.queryParas = queryParas; }
    public void setCache(IPageCache cache) { this.cache = cache; }
    public void setPluginProxy(ListViewPluginProxy pluginProxy) { this.pluginProxy = pluginProxy; }
    /** The grouping property of the listed entity; no list metadata here, so none. */
    public GroupProp getGroupProp() { return null; }
}
