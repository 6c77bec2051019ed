// Stand-in for the host platform's BillList: TODO
package kd.bos.list;

public class BillList {
}
