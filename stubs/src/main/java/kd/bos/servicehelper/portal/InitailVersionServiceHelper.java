// Stand-in for the host platform's InitailVersionServiceHelper: the tenant was not set up from an
// initial-version template.
package kd.bos.servicehelper.portal;

public class InitailVersionServiceHelper {

    public static boolean isInitailVersion(int version) {
        return false;
    }
}
