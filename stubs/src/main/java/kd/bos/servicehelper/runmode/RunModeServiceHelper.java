// Stand-in for the host platform's RunModeServiceHelper: the product run mode blacklists are empty
// (no cloud, app or entity is hidden).
package kd.bos.servicehelper.runmode;

import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class RunModeServiceHelper {

    public static String getAppIdFromBlacklist() {
        return "";
    }

    public static String getCloudIdsFromBlackList() {
        return "";
    }

    public static String getEntityIdFromBlacklist() {
        return "";
    }

    public static String getEntityNumFromBlacklist(String appNumber) {
        return "";
    }

    public static Map<String, String> getAllEntityBlacklist() {
        return new HashMap<>();
    }

    public static QFilter[] getAppIdBlacklistFilters(QFilter[] filters, String field) {
        return filters;
    }

    public static QFilter[] getCloudIdBlacklistFilters(QFilter[] filters, String field) {
        return filters;
    }

    public static QFilter[] getEntityIdBlacklistFilters(QFilter[] filters, String field) {
        return filters;
    }
}
