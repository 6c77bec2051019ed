// Stand-in for the host platform's BeforeClickEvent: a click about to happen; a plug-in may cancel it.
package kd.bos.form.control.events;

public class BeforeClickEvent extends java.util.EventObject {
    private boolean cancel;
    public BeforeClickEvent(Object source) { super(source); }
    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
