/*
 * Declares user maintenance and lookup with no bodies: each maintenance call takes a whole list of
 * UserParam, and the reads answer with maps or sets keyed by Long ids.
 */
package kd.bos.permission.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.permission.model.PersonQueryType;
import kd.bos.permission.model.UserParam;

/**
 * User service: maintain users (add, update, delete, enable, disable) and read users, their
 * contacts, types and the users of orgs.
 */
public interface IUserService {

    void add(List<UserParam> userList);

    void update(List<UserParam> userList);

    void delete(List<UserParam> userList);

    void enable(List<UserParam> userList);

    void disable(List<UserParam> userList);

    void enableUser(List<UserParam> userList);

    void disableUser(List<UserParam> userList);

    void enableHR(List<UserParam> userList);

    void disableHR(List<UserParam> userList);

    void updatePosition(List<UserParam> userList);

    List<Map<String, Object>> get(List<Long> userIds);

    @Deprecated
    String getPerson(long orgId, long userId, PersonQueryType queryType, List<Long> resultList);

    List<Long> getAllUserType(boolean includeDisable);

    String getUserDefaultPsw();

    /**
     * The two getAllUsersOfOrg overloads differ by a leading int jobType here versus a trailing
     * list of user ids in the other, so the argument types pick which one runs.
     */
    Set<Long> getAllUsersOfOrg(int jobType, List<Long> orgIds, boolean includeSubOrg, boolean includeDisableUser);

    List<Map<String, Object>> getAllUserContactType();

    /**
     * Returns a two-level map per user id; the overload below takes one contactTypeNumber and
     * returns a single list of Strings per user instead.
     */
    Map<Long, Map<String, List<String>>> getUserContact(List<Long> userIds);

    Map<Long, List<String>> getUserContact(String contactTypeNumber, List<Long> userIds);

    Set<Long> getAllUsersOfOrg(List<Long> orgIds, boolean isFindSubOrg, boolean includeDisable, List<Long> inUserIds);

    Set<Long> getDepartmentIncludeSuperior(long userId);
}
