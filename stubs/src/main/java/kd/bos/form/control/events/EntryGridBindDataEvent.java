// Stand-in for the host platform's EntryGridBindDataEvent: an entry grid binding its rows.
package kd.bos.form.control.events;

public class EntryGridBindDataEvent extends java.util.EventObject {
    public EntryGridBindDataEvent(Object source) { super(source); }
}
