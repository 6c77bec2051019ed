// Stand-in for the host platform's IListView: TODO
package kd.bos.list;

public interface IListView {
}
