// Stand-in for the host platform's HyperLinkClickArgs: a list hyperlink click; a plug-in may cancel the default opening.
package kd.bos.form.events;

public class HyperLinkClickArgs extends java.util.EventObject {
    private HyperLinkClickEvent hyperLinkClickEvent;
    private boolean cancel;
    public HyperLinkClickArgs(Object source, HyperLinkClickEvent hyperLinkClickEvent) { super(source); this.hyperLinkClickEvent = hyperLinkClickEvent; }
    public HyperLinkClickEvent getHyperLinkClickEvent() { return hyperLinkClickEvent; }
    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
