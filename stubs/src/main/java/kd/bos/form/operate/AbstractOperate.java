// Stand-in for the host platform's AbstractOperate: TODO
package kd.bos.form.operate;

public class AbstractOperate {
}
