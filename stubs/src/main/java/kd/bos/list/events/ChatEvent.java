// Stand-in for the host platform's ChatEvent: a chat request from a list; a plug-in may cancel it.
package kd.bos.list.events;

public class ChatEvent extends java.util.EventObject {
    private boolean cancel;
    public ChatEvent(Object source) { super(source); }
    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
