// Stand-in for the host platform's IListView: the view of a list screen.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public interface IListView extends kd.bos.form.IFormView {
    ListSelectedRowCollection getSelectedRows();
}
