// Stand-in for the host platform's AbstractTreeListView: the tree part of a tree-list page: its view,
// tree control, tree model and root node.
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.list.TreeListModel;

public abstract class AbstractTreeListView implements ITreeListView {
    protected IListView view;
    protected ITreeModel treeModel;
    protected TreeNode root;
    private TreeView treeView;

    public void initialize(IListView view, TreeView treeView) {
        this.view = view;
        this.treeView = treeView;
    }

    public TreeView getTreeView() { return treeView; }
    public TreeNode getRoot() { return root; }

    @Override
    public ITreeModel getTreeModel() {
        if (treeModel == null) {
            treeModel = new TreeListModel(view.getPageId(), null);
        }
        return treeModel;
    }
}
