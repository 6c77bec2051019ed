// Stand-in for the host platform's OperationStatus: TODO
package kd.bos.bill;

public class OperationStatus {
}
