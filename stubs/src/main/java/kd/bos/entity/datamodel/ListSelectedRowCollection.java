// Stand-in for the host platform's ListSelectedRowCollection: TODO
package kd.bos.entity.datamodel;

public class ListSelectedRowCollection {
}
