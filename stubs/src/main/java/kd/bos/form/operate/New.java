// Stand-in for the host platform's New operation: a FormOperate of that kind.
package kd.bos.form.operate;

public class New extends FormOperate {
}
