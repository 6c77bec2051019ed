// Stand-in for the host platform's BillOperationStatus: TODO
package kd.bos.bill;

public class BillOperationStatus {
}
