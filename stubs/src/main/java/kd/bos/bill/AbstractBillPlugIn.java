// Stand-in for the host platform's AbstractBillPlugIn: TODO
package kd.bos.bill;

public class AbstractBillPlugIn {
}
