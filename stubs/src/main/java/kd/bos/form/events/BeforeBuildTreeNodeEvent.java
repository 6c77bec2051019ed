// Stand-in for the host platform's BeforeBuildTreeNodeEvent: a tree-list about to build a node.
package kd.bos.form.events;

public class BeforeBuildTreeNodeEvent extends java.util.EventObject {
    public BeforeBuildTreeNodeEvent(Object source) { super(source); }
}
