// Stand-in for the host platform's TableValueSetter: TODO
package kd.bos.entity.datamodel;

public class TableValueSetter {
}
