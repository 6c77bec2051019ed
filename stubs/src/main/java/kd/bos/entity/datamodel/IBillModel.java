// Stand-in for the host platform's IBillModel: TODO
package kd.bos.entity.datamodel;

public interface IBillModel {
}
