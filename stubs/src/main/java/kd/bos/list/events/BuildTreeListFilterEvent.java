// Stand-in for the host platform's BuildTreeListFilterEvent: a tree-list building its filter for the focused node; a plug-in may cancel the default.
package kd.bos.list.events;

public class BuildTreeListFilterEvent extends java.util.EventObject {
    private Object nodeId;
    private boolean cancel;
    public BuildTreeListFilterEvent(Object source, Object nodeId) { super(source); this.nodeId = nodeId; }
    public Object getNodeId() { return nodeId; }
    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
