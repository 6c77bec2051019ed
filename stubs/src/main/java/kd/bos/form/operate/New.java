// Stand-in for the host platform's New: TODO
package kd.bos.form.operate;

public class New {
}
