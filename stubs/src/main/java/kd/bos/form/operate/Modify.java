// Stand-in for the host platform's Modify operation: a FormOperate of that kind.
package kd.bos.form.operate;

public class Modify extends FormOperate {
}
