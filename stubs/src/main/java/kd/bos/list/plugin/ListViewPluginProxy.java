// Stand-in for the host platform's ListViewPluginProxy: passes tree-list events to the page's tree-list plug-ins.
package kd.bos.list.plugin;

import java.util.EventObject;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.AbstractTreeListView;

public class ListViewPluginProxy extends FormViewPluginProxy {
    private AbstractTreeListView treeListView;

    public ListViewPluginProxy(List<Object> plugins) { super(plugins); }

    public void setTreeListView(AbstractTreeListView treeListView) { this.treeListView = treeListView; }

    private void fire(Consumer<AbstractTreeListPlugin> call) {
        for (Object p : plugins) {
            if (p instanceof AbstractTreeListPlugin) {
                call.accept((AbstractTreeListPlugin) p);
            }
        }
    }

    public void fireInitializeTree() { fire(p -> p.initializeTree(new EventObject(this))); }
    public void fireInitTreeToolbar() { fire(p -> p.initTreeToolbar(new EventObject(this))); }
    public void fireSetCustomerParam() { }
    public void fireTreeToolbarClick(EventObject e) { fire(p -> p.treeToolbarClick(e)); }
}
