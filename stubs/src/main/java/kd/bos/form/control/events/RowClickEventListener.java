// Stand-in for the host platform's RowClickEventListener: told when an entry row is clicked.
package kd.bos.form.control.events;

public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent evt) { }
    default void entryRowDoubleClick(RowClickEvent evt) { }
}
