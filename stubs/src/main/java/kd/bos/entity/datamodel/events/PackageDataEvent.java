// Stand-in for the host platform's PackageDataEvent: one cell of a list or report row before it is shown.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends java.util.EventObject {
    private DynamicObject rowData;
    private Object formatValue;
    public PackageDataEvent(Object source, DynamicObject rowData, Object formatValue) { super(source); this.rowData = rowData; this.formatValue = formatValue; }
    public DynamicObject getRowData() { return rowData; }
    public Object getFormatValue() { return formatValue; }
}
