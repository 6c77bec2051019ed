// Stand-in for the host platform's AppGroupUtils: there is no gray (canary) app group here.
package kd.bos.entity.gray;

public class AppGroupUtils {

    public static String getCurrentAppGroup() {
        return null;
    }
}
