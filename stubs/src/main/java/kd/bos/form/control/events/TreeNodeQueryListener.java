// Stand-in for the host platform's TreeNodeQueryListener: told when a tree node is expanded.
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {
    default void queryTreeNodeChildren(TreeNodeEvent evt) { }
}
