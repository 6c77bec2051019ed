// Stand-in for the host platform's Copy: TODO
package kd.bos.form.operate;

public class Copy {
}
