// Stand-in for the host platform's TimeServiceHelper: the current time of this machine.
package kd.bos.servicehelper;

import java.util.Date;

public final class TimeServiceHelper {
    private TimeServiceHelper() {}

    public static Date now() {
        return new Date();
    }

    public static Date today() {
        java.time.LocalDate d = java.time.LocalDate.now();
        return java.sql.Timestamp.valueOf(d.atStartOfDay());
    }
}
