// Stand-in for the host platform's ListSelectedRowCollection: the selected rows of a list.
package kd.bos.entity.datamodel;

import java.util.Collection;

public class ListSelectedRowCollection extends java.util.ArrayList<ListSelectedRow> {
    public ListSelectedRowCollection() { }
    public ListSelectedRowCollection(Collection<ListSelectedRow> rows) { super(rows); }
    public Object[] getPrimaryKeyValues() { return stream().map(ListSelectedRow::getPrimaryKeyValue).toArray(); }
}
