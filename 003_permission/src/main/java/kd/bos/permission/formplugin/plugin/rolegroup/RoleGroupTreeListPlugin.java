/*
 * Makes role-group tree-list queries order by longnumber ascending. After the base refresh it
 * reads the TreeListModel's query parameters, adds or extends the "order" entry, and writes the
 * map back with setQueryParas.
 */
package kd.bos.permission.formplugin.plugin.rolegroup;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.TreeListModel;

/**
 * @desc 角色组树表插件
 */
public class RoleGroupTreeListPlugin extends AbstractTreeListPlugin {

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        ITreeModel treeModel = this.getTreeModel();
        if(treeModel instanceof TreeListModel) {
            TreeListModel treeListModel = (TreeListModel)treeModel;
            if(null == treeListModel) {
                return;
            }
            Map<String, Object> queryParas = treeListModel.getQueryParas();

            // A null or empty map is replaced with a new one, so the order entry put below always
            // lands in a map that is written back.
            if( null == queryParas ||  queryParas.isEmpty()) {
                queryParas = new HashMap<>(8);
            }

            Object order = queryParas.get("order");
            if(null == order ) {
                queryParas.put("order", "longnumber asc");
                treeListModel.setQueryParas(queryParas);
                return;
            }
            String orderStr = (String)order;
            // An order that already names longnumber is kept unchanged; otherwise longnumber is
            // appended as a secondary key, e.g. "number desc" becomes "number desc, longnumber
            // asc".
            if(orderStr.contains("longnumber")){
                treeListModel.setQueryParas(queryParas);
                return;
            }
            queryParas.put("order",new StringBuilder(orderStr).append(", longnumber asc").toString());
            treeListModel.setQueryParas(queryParas);
        }
    }
}
