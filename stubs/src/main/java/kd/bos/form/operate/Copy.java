// Stand-in for the host platform's Copy operation: a FormOperate of that kind.
package kd.bos.form.operate;

public class Copy extends FormOperate {
}
