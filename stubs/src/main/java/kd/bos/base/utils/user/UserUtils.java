// Stand-in for the host platform's UserUtils: TODO
package kd.bos.base.utils.user;

public class UserUtils {
}
