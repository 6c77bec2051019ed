// Stand-in for the host platform's BillListHyperLinkClickEvent: a hyperlink clicked in a list row.
package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRow;

public class BillListHyperLinkClickEvent extends HyperLinkClickEvent {
    private ListSelectedRow currentRow;
    public BillListHyperLinkClickEvent(Object source, String fieldName, int rowIndex, ListSelectedRow currentRow) { super(source, fieldName, rowIndex, null); this.currentRow = currentRow; }
    public ListSelectedRow getCurrentRow() { return currentRow; }
}
