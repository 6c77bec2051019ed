// Stand-in for the host platform's ListRowClickEvent: a list row clicked, with the selected rows.
package kd.bos.list.events;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class ListRowClickEvent extends java.util.EventObject {
    private ListSelectedRowCollection listSelectedRowCollection;
    private boolean cancel;
    public ListRowClickEvent(Object source, ListSelectedRowCollection listSelectedRowCollection) { super(source); this.listSelectedRowCollection = listSelectedRowCollection; }
    public ListSelectedRowCollection getListSelectedRowCollection() { return listSelectedRowCollection; }
    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
