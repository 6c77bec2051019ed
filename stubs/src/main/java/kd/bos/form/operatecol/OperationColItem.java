// Stand-in for the host platform's OperationColItem: TODO
package kd.bos.form.operatecol;

public class OperationColItem {
}
