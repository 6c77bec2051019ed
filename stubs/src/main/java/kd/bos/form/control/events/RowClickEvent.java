// Stand-in for the host platform's RowClickEvent: an entry row clicked (the runner's `row ENTRY:N`).
package kd.bos.form.control.events;

public class RowClickEvent extends java.util.EventObject {
    private int row;
    public RowClickEvent(Object source, int row) { super(source); this.row = row; }
    public int getRow() { return row; }
}
