// Stand-in for the host platform's FormOperate: an operation of a form or list, with the list rows it works on.
package kd.bos.form.operate;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class FormOperate extends AbstractOperate {
    private ListSelectedRowCollection listSelectedData = new ListSelectedRowCollection();

    public ListSelectedRowCollection getListSelectedData() { return listSelectedData; }
    public void setListSelectedData(ListSelectedRowCollection rows) { this.listSelectedData = rows; }
    public ListSelectedRow getListFocusRow() { return listSelectedData.isEmpty() ? null : listSelectedData.get(0); }
    public boolean needSelectData() { return false; }
}
