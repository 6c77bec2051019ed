// Stand-in for the host platform's UserConfigServiceHelper: users' personal settings are not kept
// here, so there is nothing to clear.
package kd.bos.servicehelper.user;

public class UserConfigServiceHelper {

    public static void clearSetting(Long userId, String key) {
    }
}
