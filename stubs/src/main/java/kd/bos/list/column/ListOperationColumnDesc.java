// Stand-in for the host platform's ListOperationColumnDesc: the operation column of a list (the source of its package-data events).
package kd.bos.list.column;

public class ListOperationColumnDesc {
}
