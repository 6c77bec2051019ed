// Stand-in for the host platform's AbstractTreeListView: TODO
package kd.bos.list;

public class AbstractTreeListView {
}
