// Stand-in for the host platform's UserServiceHelper: user calls go through the service registry to
// the project's IUserService implementation (called reflectively); the departments a user joins
// come from t_sec_userposition.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.service.PlatformQuery;
import kd.bos.service.ServiceFactory;

public class UserServiceHelper {

    private static final String SERVICE = "kd.bos.permission.api.IUserService";

    private static <T> T call(String method, Object... args) {
        return ServiceFactory.call(SERVICE, method, args);
    }

    public static void changePsw(List<?> userParams) {
        call("changePsw", userParams);
    }

    public static void update(List<?> userParams) {
        call("update", userParams);
    }

    public static List<Long> getAllUserType(boolean includeDisable) {
        return call("getAllUserType", includeDisable);
    }

    public static Set<Long> getAllUsersOfOrg(List<Long> orgIds, boolean isFindSubOrg, boolean includeDisable, List<Long> inUserIds) {
        return call("getAllUsersOfOrg", orgIds, isFindSubOrg, includeDisable, inUserIds);
    }

    public static Map<String, Object> getBizPartnerUserInfo(Map<String, Object> params) {
        return call("getBizPartnerUserInfo", params);
    }

    public static Map<String, String> updateBizPartnerUserInfo(Map<String, Object> params) {
        return call("updateBizPartnerUserInfo", params);
    }

    public static Set<Long> getDepartmentIncludeSuperior(long userId) {
        return call("getDepartmentIncludeSuperior", userId);
    }

    public static List<Long> getInchargeOrgs(long userId, boolean includeSubOrg) {
        return call("getInchargeOrgs", userId, includeSubOrg);
    }

    public static List<Map<String, Object>> getPosition(List<Long> userIds) {
        return call("getPosition", userIds);
    }

    public static String getUserDefaultPsw() {
        return call("getUserDefaultPsw");
    }

    public static long getUserMainOrgId(long userId) {
        return call("getUserMainOrgId", userId);
    }

    /** The departments of all the user's positions (main job first). */
    public static List<Long> getOrgsUserJoin(long userId) {
        return PlatformQuery.longs("SELECT DISTINCT fdptid, fispartjob, fseq FROM t_sec_userposition WHERE fid = ? AND fdptid <> 0"
                + " ORDER BY fispartjob, fseq", userId);
    }

    public static List<Long> getAllDepartmentByUserId(long userId) {
        return new ArrayList<>(new java.util.LinkedHashSet<>(getOrgsUserJoin(userId)));
    }
}
