// Stand-in for the host platform's AbstractFormDataModel: TODO
package kd.bos.entity.datamodel;

public class AbstractFormDataModel {
}
