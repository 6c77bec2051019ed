// Stand-in for the host platform's View operation: a FormOperate of that kind.
package kd.bos.form.operate;

public class View extends FormOperate {
}
