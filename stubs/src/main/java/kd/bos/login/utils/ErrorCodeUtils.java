// Stand-in for the host platform's kd.bos.login.utils.ErrorCodeUtils: the message fragments used when a tenant
// database cannot be reached.
package kd.bos.login.utils;

public class ErrorCodeUtils {

    public static String getDBIntralError() {
        return "Database internal error";
    }

    public static String getSlipSignerror() {
        return ": ";
    }
}
