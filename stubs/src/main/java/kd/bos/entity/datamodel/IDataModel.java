// Stand-in for the host platform's IDataModel: TODO
package kd.bos.entity.datamodel;

public interface IDataModel {
}
