// Stand-in for the host platform's ITreeModel: the model of a tree-list's tree: its root, current node and filter.
package kd.bos.entity.datamodel;

import java.util.List;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public interface ITreeModel {
    TreeNode getRoot();
    void setRoot(TreeNode root);
    void setCurrentNodeId(Object id);
    boolean isRootVisable();
    List<QFilter> getTreeFilter();
    void setTreeFilter(List<QFilter> filter);
}
