// Stand-in for the host platform's ManageServiceHelper: apps and clouds switched off (fvisible '0'
// in the platform tables).
package kd.bos.servicehelper.smc;

import java.util.HashSet;
import java.util.Set;

import kd.bos.service.PlatformQuery;

public class ManageServiceHelper {

    public static Set<String> getDisabledAppIds() {
        return new HashSet<>(PlatformQuery.strings("SELECT fid FROM t_meta_bizapp WHERE fvisible = '0'"));
    }

    public static Set<String> getDisabledCloudIds() {
        return new HashSet<>(PlatformQuery.strings("SELECT fid FROM t_meta_bizcloud WHERE fvisible = '0'"));
    }
}
