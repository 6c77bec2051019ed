// Stand-in support (not a host class): the view of a list or tree-list page in the form runner; its
// selected rows are those of its list grid (billlistap).
package kd.bos.standin;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.TreeListModel;

public class FormListView extends FormView implements IListView, ITreeListView {
    private ITreeModel treeModel;

    public FormListView(FormShowParameter parameter, AbstractFormDataModel model, FormView parent) { super(parameter, model, parent); }

    @Override
    public ListSelectedRowCollection getSelectedRows() { return ((BillList) getControl("billlistap")).getSelectedRows(); }

    @Override
    public ITreeModel getTreeModel() {
        for (Object p : getPlugins()) {
            if (p instanceof AbstractTreeListPlugin) {
                return ((AbstractTreeListPlugin) p).getTreeModel();
            }
        }
        if (treeModel == null) {
            treeModel = new TreeListModel(getPageId(), null);
        }
        return treeModel;
    }
}
