// Stand-in for the host platform's BDLogHelper: TODO
package kd.bos.bd.log.helper;

public class BDLogHelper {
}
