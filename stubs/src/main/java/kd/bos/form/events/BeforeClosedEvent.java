// Stand-in for the host platform's BeforeClosedEvent: the close request of a form; a plug-in may cancel it or skip the data-change check.
package kd.bos.form.events;

public class BeforeClosedEvent extends java.util.EventObject {
    private boolean cancel;
    private boolean checkDataChange = true;
    public BeforeClosedEvent(Object source) { super(source); }
    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
    public boolean isCheckDataChange() { return checkDataChange; }
}
