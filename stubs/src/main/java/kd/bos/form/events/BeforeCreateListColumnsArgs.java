// Stand-in for the host platform's BeforeCreateListColumnsArgs: the columns a list is about to show; a plug-in may change the list.
package kd.bos.form.events;

import java.util.List;
import kd.bos.list.IListColumn;

public class BeforeCreateListColumnsArgs extends java.util.EventObject {
    private List<IListColumn> listColumns;
    public BeforeCreateListColumnsArgs(Object source, List<IListColumn> listColumns) { super(source); this.listColumns = listColumns; }
    public List<IListColumn> getListColumns() { return listColumns; }
}
