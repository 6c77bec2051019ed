// Stand-in for the host platform's BuildTreeListFilterEvent: a tree-list building its filter for the focused node; a plug-in may cancel the default or add filters.
package kd.bos.list.events;

import java.util.List;
import java.util.ArrayList;
import kd.bos.orm.query.QFilter;

public class BuildTreeListFilterEvent extends java.util.EventObject {
    private Object nodeId;
    private boolean cancel;
    private List<QFilter> qFilters = new ArrayList<>();
    public BuildTreeListFilterEvent(Object source, Object nodeId) { super(source); this.nodeId = nodeId; }
    public Object getNodeId() { return nodeId; }
    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
    public void addQFilter(QFilter filter) { qFilters.add(filter); }
    public List<QFilter> getQFilters() { return qFilters; }
}
