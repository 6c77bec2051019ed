// Stand-in for the host platform's FormOperate: TODO
package kd.bos.form.operate;

public class FormOperate {
}
