// Stand-in for the host platform's TreeNodeCheckEvent: a tree node checked or unchecked.
package kd.bos.form.control.events;

public class TreeNodeCheckEvent extends java.util.EventObject {
    private Object nodeId;
    private Boolean checked;
    public TreeNodeCheckEvent(Object source, Object nodeId, Boolean checked) { super(source); this.nodeId = nodeId; this.checked = checked; }
    public Object getNodeId() { return nodeId; }
    public Boolean getChecked() { return checked; }
}
