// Stand-in for the host platform's RefreshNodeEvent: a tree-list node refreshed.
package kd.bos.form.control.events;

public class RefreshNodeEvent extends java.util.EventObject {
    public RefreshNodeEvent(Object source) { super(source); }
}
