// Stand-in for the host platform's ITreeListView: TODO
package kd.bos.list;

public interface ITreeListView {
}
