// Stand-in for the host platform's MutexHelper: TODO
package kd.bos.form.operate;

public class MutexHelper {
}
