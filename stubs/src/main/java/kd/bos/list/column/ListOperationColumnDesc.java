// Stand-in for the host platform's ListOperationColumnDesc: TODO
package kd.bos.list.column;

public class ListOperationColumnDesc {
}
