// Stand-in for the host platform's ITreeListView: the tree part of a tree-list screen.
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;

public interface ITreeListView {
    ITreeModel getTreeModel();
}
