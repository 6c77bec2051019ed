// Stand-in for the host platform's BillShowParameter: TODO
package kd.bos.bill;

public class BillShowParameter {
}
