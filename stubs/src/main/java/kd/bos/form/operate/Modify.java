// Stand-in for the host platform's Modify: TODO
package kd.bos.form.operate;

public class Modify {
}
