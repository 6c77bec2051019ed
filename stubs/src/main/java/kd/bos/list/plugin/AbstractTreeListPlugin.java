// Stand-in for the host platform's AbstractTreeListPlugin: the base of tree-list plug-ins: the tree
// events and the tree model (a TreeListModel of the page).
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeBuildTreeNodeEvent;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.mvc.list.TreeListModel;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin implements SearchEnterListener {
    private ITreeModel treeModel;

    public ITreeModel getTreeModel() {
        if (treeModel == null) {
            treeModel = new TreeListModel(getView().getPageId(), null);
        }
        return treeModel;
    }

    public ITreeListView getTreeListView() { return this::getTreeModel; }

    @Override
    public void search(SearchEnterEvent e) { }
    public void initializeTree(EventObject e) { }
    public void initTreeToolbar(EventObject e) { }
    public void treeToolbarClick(EventObject e) { }
    public void treeNodeClick(TreeNodeEvent e) { }
    public void refreshNode(RefreshNodeEvent e) { }
    public void buildTreeListFilter(BuildTreeListFilterEvent e) { }
    public void beforeBuildTreeNode(BeforeBuildTreeNodeEvent e) { }

    /** The page's tree part: its tree control (key treeview) and this plug-in's tree model. */
    protected kd.bos.list.AbstractTreeListView treeListView = new kd.bos.list.AbstractTreeListView() {
        @Override
        public kd.bos.form.control.TreeView getTreeView() { return getView().getControl("treeview"); }
        @Override
        public ITreeModel getTreeModel() { return AbstractTreeListPlugin.this.getTreeModel(); }
    };
}
