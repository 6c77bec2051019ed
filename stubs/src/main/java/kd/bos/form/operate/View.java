// Stand-in for the host platform's View: TODO
package kd.bos.form.operate;

public class View {
}
