// Stand-in for the host platform's HyperLinkClickEvent: a hyperlink cell clicked, with its row.
package kd.bos.form.events;

import kd.bos.dataentity.entity.DynamicObject;

public class HyperLinkClickEvent extends java.util.EventObject {
    private String fieldName;
    private int rowIndex;
    private DynamicObject rowData;
    public HyperLinkClickEvent(Object source, String fieldName, int rowIndex, DynamicObject rowData) { super(source); this.fieldName = fieldName; this.rowIndex = rowIndex; this.rowData = rowData; }
    public String getFieldName() { return fieldName; }
    public int getRowIndex() { return rowIndex; }
    public DynamicObject getRowData() { return rowData; }
}
