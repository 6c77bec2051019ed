// Stand-in for the host platform's AbstractListPlugin: the base of list screen plug-ins: the list events
// (filter, columns, data provider, rows, opening a record), empty until a plug-in overrides them.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;

public abstract class AbstractListPlugin extends AbstractFormPlugin {
    /** The rows selected in the page's list. */
    public ListSelectedRowCollection getSelectedRows() { return ((BillList) getControl("billlistap")).getSelectedRows(); }

    /** The primary key of the list's focused row. */
    public Object getFocusRowPkId() { return ((BillList) getControl("billlistap")).getFocusRowPkId(); }

    public void setFilter(SetFilterEvent e) { }
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs e) { }
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs e) { }
    public void beforePackageData(BeforePackageDataEvent e) { }
    public void packageData(PackageDataEvent e) { }
    public void listRowClick(ListRowClickEvent e) { }
    public void beforeShowBill(BeforeShowBillFormEvent e) { }
    public void billListHyperLinkClick(HyperLinkClickArgs e) { }
    public void filterContainerSearchClick(FilterContainerSearchClickArgs e) { }
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) { }
}
