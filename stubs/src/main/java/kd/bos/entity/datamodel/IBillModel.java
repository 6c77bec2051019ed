// Stand-in for the host platform's IBillModel: the model of a bill screen.
package kd.bos.entity.datamodel;

public interface IBillModel {
    boolean isFromImport();
}
