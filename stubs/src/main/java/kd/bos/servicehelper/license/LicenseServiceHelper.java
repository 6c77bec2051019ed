// Stand-in for the host platform's LicenseServiceHelper: always refuses. No licence group is ever
// granted and every check fails; no setting, date or key changes that.
package kd.bos.servicehelper.license;

import java.util.List;
import java.util.Map;

import kd.bos.license.api.LicenseCheckResult;
import kd.bos.license.api.RefusingLicenseService;

public class LicenseServiceHelper {

    public static int getModeType() {
        return RefusingLicenseService.MODE_TYPE;
    }

    public static String getProductVersion() {
        return "5.0";
    }

    public static LicenseCheckResult checkPerformGroup(String groupNumber) {
        return new LicenseCheckResult(false, "No licence for " + groupNumber + ": licences are not available here.");
    }

    /** Grants nothing. */
    public static void addUser2LicGroupDif(long userId) {
    }

    /** Grants nothing. */
    public static void addUserLicGroupByBizAppAndBizObj(Long userId, Map<String, List<String>> appEntityMap) {
    }

    /** Grants nothing. */
    public static void addUsersLicGroupByBizAppAndBizObj(List<Long> userIds, Map<String, List<String>> appEntityMap) {
    }
}
