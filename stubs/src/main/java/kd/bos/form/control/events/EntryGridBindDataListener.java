// Stand-in for the host platform's EntryGridBindDataListener: told when an entry grid binds its rows.
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {
    default void entryGridBindData(EntryGridBindDataEvent evt) { }
}
