// Stand-in for the host platform's ListShowParameter: the show parameter of a list (or selection list):
// the bill form listed, its filter, whether it is a lookup (F7) and the rows pre-selected.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean lookUp;
    private boolean multiSelect;
    private Object[] selectedRows;
    private ListSelectedRowCollection listSelectedRowCollection;

    public String getBillFormId() { return billFormId; }
    public void setBillFormId(String billFormId) { this.billFormId = billFormId; }
    public ListFilterParameter getListFilterParameter() { return listFilterParameter; }
    public void setListFilterParameter(ListFilterParameter p) { this.listFilterParameter = p; }
    public boolean isLookUp() { return lookUp; }
    public void setLookUp(boolean lookUp) { this.lookUp = lookUp; }
    public void setMultiSelect(boolean multiSelect) { this.multiSelect = multiSelect; }
    /**
     * Both flags are dropped in this stub and never show in toString; the platform's list show
     * parameter keeps them for the list page it opens.
     */
    public void setF7ClickByFilter(boolean byFilter) { }
    public void setShowTitle(boolean showTitle) { }
    public void setSelectedRows(Object[] rows) { this.selectedRows = rows; }
    public void setListSelectedRowCollection(ListSelectedRowCollection rows) { this.listSelectedRowCollection = rows; }

    @Override
    public String toString() {
        return super.toString() + " list=" + billFormId + (lookUp ? " lookup" + (multiSelect ? " multi" : "") : "")
                + (listFilterParameter.getQFilters().isEmpty() ? "" : " filter=" + listFilterParameter.getQFilters())
                + (selectedRows == null ? "" : " selected=" + java.util.Arrays.toString(selectedRows))
                + (listSelectedRowCollection == null ? "" : " selected=" + listSelectedRowCollection);
    }
}
