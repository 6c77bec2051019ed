// Stand-in for the host platform's ListSelectedRow: TODO
package kd.bos.entity.datamodel;

public class ListSelectedRow {
}
