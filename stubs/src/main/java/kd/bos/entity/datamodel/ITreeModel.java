// Stand-in for the host platform's ITreeModel: TODO
package kd.bos.entity.datamodel;

public interface ITreeModel {
}
