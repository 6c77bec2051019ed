/*
 * Provides static lookups and updates for users in the permission module. It loads user rows,
 * position rows, bos_user objects and enable flags by id; reads a user's common role ids and the
 * nearest future start or end time; lists and counts user ids; resets passwords and drops
 * sessions; reads field permission scheme links; and keeps a cached set of ids of users editing
 * permissions. The bulk lookups split the id set into batches with SqlUtil.getBatchCount and
 * ListUtil.averageAssign. They submit one task per batch to the shared pool, wait on a
 * CountDownLatch, then merge each Future's result, and on any failure they log and return an empty
 * result. resetPssw calls removePasswordCache for each user that succeeded, then calls
 * removeSessionByUserId once for all of them.
 */
package kd.bos.permission.cache.helper;

import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.service.SessionComService;
import kd.bos.login.service.impl.SessionComServiceImpl;
import kd.bos.login.utils.DateUtils;
import kd.bos.login.utils.LocalCacheUtils;
import kd.bos.login.utils.StrategeUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.callable.GetUserByIds;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.DateUtil;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.UserParam;
import kd.bos.permission.model.perm.UserFieldPermScheme;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

/**
 * @Description 用户模块查询接口
 */
public class UserHelper {

    /**
     * Every catch block in this class logs the exception here before it returns an empty
     * collection or a failed PermResult.
     */
    private static Log logger = LogFactory.getLog(UserHelper.class);
    // 线程池, 并发查询用户
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("Perm_UserHelper_Pool", 2);

    /**
     * 根据用户id,分批并发查询用户信息
     *
     * @param userIdSet 用户集合
     * @return 返回用户信息集合
     */
    public static List<User> getUserListBySet(Set<Long> userIdSet, String langStr) {
        // A null or empty set returns an empty list at once, so no batch is computed and no task
        // reaches the pool.
        if (CollectionUtils.isEmpty(userIdSet)) {
            return new ArrayList<>(1);
        }
        List<User> list = null;
        try {
            int size = userIdSet.size();
            // 需要拆分的批次数, 拆分成多个 In 来查询
            int m = SqlUtil.getBatchCount(PermHelperConst.SQL_IN_QUERY_NUM, size);
            // Each GetUserByIds task is handed this latch. The await below depends on every
            // submitted task counting it down once.
            CountDownLatch countwnLatch = new CountDownLatch(m);
            List<Future<List<User>>> futureList = new ArrayList<>(m);
            // The set is copied into a list because ListUtil.averageAssign splits a List into m
            // sublists.
            List<Long> userIdList = new ArrayList<>(userIdSet);

            // listAvg drives how many tasks are submitted, and the latch was sized by m. The two
            // counts have to agree, or the await never reaches zero.
            List<List<Long>> listAvg = ListUtil.averageAssign(userIdList, m);
            for (int i = 0; i < listAvg.size(); i++) {
                List<Long> userIds = listAvg.get(i);
                // Each batch runs as its own GetUserByIds task with a fresh id set, the shared
                // latch and langStr. The pool was created with size 2, so batches beyond that wait
                // in the pool.
                Future<List<User>> oneList = pool.submit(new GetUserByIds(new HashSet<>(userIds), countwnLatch, langStr));
                futureList.add(oneList);
            }
            // 等待线程结束
            countwnLatch.await();
            // Results are appended in submission order, so the users come back grouped by batch
            // rather than in the input set's order.
            list = new ArrayList<>(size);
            for (Future<List<User>> listFuture : futureList) {
                // Future.get rethrows a failed batch as an ExecutionException. The catch below
                // then returns an empty list, so the rows of every other batch are discarded as
                // well.
                list.addAll(listFuture.get());
            }
            return list;
        } catch (Exception e) {
            // Interruption during await or any batch failure ends here, and the caller gets an
            // empty list, not null.
            logger.error("UserHelper.getUserListBySet error", e);
            return new ArrayList<>(1);
        }
    }

    /**
     * 根据用户id,批量查询用户信息 t_sec_user
     * <p>
     * 注意: 本方法返回的用户信息 仅有部分字段
     *
     * @param userIdSet 用户集合
     * @return 返回用户信息集合
     */
    public static List<User> getUserInfoByIds(Set<Long> userIdSet, String langStr) {
        // This is an empty-input guard. Unlike getUserListBySet, this method sends the whole set
        // in one statement without batching.
        if (CollectionUtils.isEmpty(userIdSet)) {
            return new ArrayList<>(1);
        }
        // The ids are written into the IN clause as text, so {5, 9} becomes "5,9". Only the locale
        // is passed as a bound parameter.
        List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
        String userIdStr = String.join(",", userIdList);
        StringBuilder sb = new StringBuilder();
        // The query selects the base true name (a) and the localised true name (b), plus the login
        // name and the lock, forbid and disable fields from t_sec_user_u.
        sb.append("select a.fid, a.ftruename aTruename,  b.ftruename bTruename, a.fnumber , a.fphone , a.femail , c.fusername, a.fgender, a.favatar, c.fislocked, c.fisforbidden, c.fuserdisablerid, c.fuserdisabletime");
        sb.append(" from t_sec_user a");
        // Both joins are left joins, so a user with no row for langStr or no t_sec_user_u row is
        // still returned, with those columns null.
        sb.append(" left join t_sec_user_l b on b.fid=a.fid and b.flocaleid=?");
        sb.append(" left join t_sec_user_u c on c.fid=a.fid");
        sb.append(" where a.fid in (").append(userIdStr).append(")");
        Object[] params = {langStr};
        return (List<User>) DB.query(DBRoute.base, sb.toString(), params, new ResultSetHandler<List<User>>() {
            @Override
            public List<User> handle(ResultSet rs) throws Exception {
                // The list is sized for one user per requested id. Ids with no t_sec_user row
                // simply produce no entry.
                List<User> list = new ArrayList<>(userIdList.size());
                User user = null;
                while (rs.next()) {
                    Long fid = rs.getLong("fid");
                    String aTruename = rs.getString("aTruename");
                    String bTruename = rs.getString("bTruename");
                    String fnumber = rs.getString("fnumber");
                    String fphone = rs.getString("fphone");
                    String femail = rs.getString("femail");
                    String fusername = rs.getString("fusername");
                    String fgender = rs.getString("fgender");
                    String favatar = rs.getString("favatar");
                    String fislocked = rs.getString("fislocked");
                    String fisforbidden = rs.getString("fisforbidden");
                    // JDBC getLong returns 0 for SQL NULL, so a user with no disabler id carries 0
                    // here rather than null.
                    Long fuserdisablerid = rs.getLong("fuserdisablerid");
                    Object fuserdisabletime = rs.getObject("fuserdisabletime");
                    // The localised name wins only if it has non-space text. For example, b = "  "
                    // and a = "Li" gives "Li", and b = null falls back to a.
                    user = new User(fid,
                            StringUtils.isEmpty(bTruename) || StringUtils.isEmpty(bTruename.trim()) ? aTruename : bTruename,
                            fnumber,
                            fphone,
                            femail,
                            fusername);
                    user.setFgender(fgender);
                    user.setFavatar(favatar);
                    user.setFislocked(fislocked);
                    user.setFisforbidden(fisforbidden);
                    user.setFuserdisablerid(fuserdisablerid);
                    Timestamp timestamp = null;
                    // Only a Timestamp value is kept. A null column, or any other type the driver
                    // returns, leaves the disable time null.
                    if (fuserdisabletime instanceof Timestamp) {
                        timestamp = (Timestamp) fuserdisabletime;
                    }
                    user.setFuserdisabletime(timestamp);
                    list.add(user);
                }
                return list;
            }
        });
    }

    /**
     * 获取封禁人的名称
     *
     * @param users
     * @return 封禁人id与名称的对应关系
     */
    public static Map<Long, String> getForbiddeName(Collection<User> users) {
        // This collects the distinct disabler ids of the given users and resolves their names with
        // one bos_user load.
        Set<Long> ids = new HashSet<>();
        Map<Long, String> hashMap = new HashMap<Long, String>(users.size());
        // An empty collection returns the empty map without a load. The map was already sized from
        // users.size() on the previous statement.
        if (CollectionUtils.isEmpty(users)) {
            return hashMap;
        }
        for (User user : users) {
            // Users whose disabler id is null contribute nothing. Duplicate disabler ids collapse
            // in the set.
            if (user.getFuserdisablerid() != null) {
                ids.add(user.getFuserdisablerid());
            }
        }
        // Only id and name are loaded, filtered by an IN on the collected ids.
        DynamicObject[] userArr = BusinessDataServiceHelper.load("bos_user", "id,name", new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject user : userArr) {
            String name = user.getString("name");
            // A blank name is stored as "", so every loaded id maps to a non-null string.
            if (StringUtils.isBlank(name)) {
                name = "";
            }
            // The key is the loaded object's primary key cast to Long. Disabler ids with no
            // bos_user row are absent from the map.
            hashMap.put((Long) user.getPkValue(), name);
        }
        return hashMap;
    }

    /**
     * 根据用户id,批量查询用户信息 t_sec_user
     * <p>
     * 注意: 本方法返回的用户信息 仅有部分字段
     *
     * @param userIdSet 用户id集合
     * @return 返回用户信息集合
     */
    public static Map<Long, User> getUserInfoMapByIds(Set<Long> userIdSet, String langStr) {
        // Null or empty input returns an empty map without a query.
        if (CollectionUtils.isEmpty(userIdSet)) {
            return new HashMap<>(1);
        }
        // This reuses the single-statement query above, so the map carries the same partial set of
        // fields.
        List<User> userInfoByIds = getUserInfoByIds(userIdSet, langStr);
        if (CollectionUtils.isEmpty(userInfoByIds)) {
            return new HashMap<>(1);
        }
        // The map is keyed by fid. If two rows share an fid, the merge function keeps the one read
        // later.
        return userInfoByIds.stream().collect(Collectors.toMap(User::getFid, Function.identity(), (key1, key2) -> key2));
    }


    /**
     * 查询用户的用户岗位信息
     *
     * <p>
     * 注意: 同一用户有多条岗位数据时, 只保留最后查询到的一条
     * </p>
     *
     * @param userIdSet  用户id集合
     * @param langStr 当前语言环境
     * @return 返回用户岗位信息,以用户id为Key的Map
     */
    public static Map<Long, User> getUserPositionInfoMapByIds(Set<Long> userIdSet, String langStr) {
        // Null or empty input returns an empty map without a query.
        if (CollectionUtils.isEmpty(userIdSet)) {
            return new HashMap<>(1);
        }
        // The ids are joined into the IN clause as text, so {3, 4} becomes "3,4". The locale is
        // the only bound parameter.
        List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
        String userIdStr = String.join(",", userIdList);
        StringBuilder sb = new StringBuilder();
        // The query selects each position row's department, base and localised position name, the
        // user-position entry id and the part-time flag.
        sb.append("select a.fid, a.fdptid, a.fposition aposition, b.fposition bposition, a.fentryid positionEntryId, a.fispartjob");
        sb.append(" from t_sec_userposition a ");
        // The localisation is matched by entry id and locale. The left join keeps positions with
        // no row for langStr, and their bposition is null.
        sb.append(" left join t_sec_userposition_l b on a.fentryid = b.fentryid and b.flocaleid=?");
        sb.append(" where a.fid in (").append(userIdStr).append(")");
        Object[] params = {langStr};
        return (Map<Long, User>)DB.query(DBRoute.base, sb.toString(), params, new ResultSetHandler<Map<Long, User>>() {
            @Override
            public Map<Long, User> handle(ResultSet rs) throws Exception {
                Map<Long, User> map = new HashMap<>(userIdList.size());
                User user = null;
                while (rs.next()) {
                    Long fid = rs.getLong("fid");
                    // getLong gives 0 when fdptid is NULL.
                    Long fdptid = rs.getLong("fdptid");
                    String aposition = rs.getString("aposition");
                    String bposition = rs.getString("bposition");
                    // The position name uses the same rule as the true name: the localised text if
                    // it is non-blank, otherwise the base text.
                    user = new User(fid, fdptid,
                            StringUtils.isEmpty(bposition) || StringUtils.isEmpty(bposition.trim()) ? aposition : bposition);
                    // 用户岗位关系entryid
                    Long positionEntryId = rs.getLong("positionEntryId");
                    user.setPositionEntryId(positionEntryId);
                    // 是否兼职
                    String fispartjob = rs.getString("fispartjob");
                    user.setFispartjob(fispartjob);
                    // Keying by fid means a user with several positions keeps only the last row
                    // read. The query has no ORDER BY, so which row that is stays unspecified.
                    map.put(fid, user);
                }
                return map;
            }
        });
    }

    /**
     * 用户只取自己的主岗.
     * fispartjob=0,认为是主岗
     * @param userIdSet
     * @param langStr
     * @return
     */
    public static Map<Long, User> getUPIFullJobMapByIds(final Set<Long> userIdSet, String langStr) {
        // Null or empty input returns an empty map before any task is submitted.
        if (CollectionUtils.isEmpty(userIdSet)) {
            return new HashMap<>(1);
        }
        try {
            int size = userIdSet.size();
            // 需要拆分的批次数, 拆分成多个 In 来查询
            int m = SqlUtil.getBatchCount(PermHelperConst.CONST_200, size);
            CountDownLatch countDownLatch = new CountDownLatch(m);
            // The futures are kept in submission order, and their results are merged into one map
            // after the latch opens.
            List<Future<Map<Long, User>>> futureList = new LinkedList<>();
            List<Long> idList = new ArrayList<>(userIdSet);
            List<List<Long>> listAvg = ListUtil.averageAssign(idList, m);
            for (int i = 0; i < listAvg.size(); i++) {
                final List<Long> idSchemes = listAvg.get(i);
                // Each anonymous task captures its own idSchemes batch, plus langStr and the
                // shared latch from the enclosing method.
                Future<Map<Long, User>> oneList = pool.submit(new Callable<Map<Long, User>>() {
                    @Override
                    public Map<Long, User> call() throws Exception {
                        try {
                            // Each batch builds its own IN list from its sublist, so the statement
                            // size is bounded by the batch size.
                            List<String> userIdList = idSchemes.stream().map(String::valueOf).collect(Collectors.toList());
                            String userIdStr = String.join(",", userIdList);
                            StringBuilder sb = new StringBuilder();
                            sb.append("select a.fid, a.fdptid, a.fposition aposition, b.fposition bposition, a.fentryid positionEntryId, a.fispartjob");
                            sb.append(" from t_sec_userposition a ");
                            sb.append(" left join t_sec_userposition_l b on a.fentryid = b.fentryid and b.flocaleid=?");
                            sb.append(" where a.fid in (").append(userIdStr).append(")");
                            // 只取主岗
                            sb.append(" and (a.fispartjob = '0' or a.fdptid is null)");
                            Object[] params = {langStr};
                            return (Map<Long, User>)DB.query(DBRoute.base, sb.toString(), params, new ResultSetHandler<Map<Long, User>>() {
                                @Override
                                public Map<Long, User> handle(ResultSet rs) throws Exception {
                                    Map<Long, User> map = new HashMap<>(userIdList.size());
                                    User user = null;
                                    while (rs.next()) {
                                        Long fid = rs.getLong("fid");
                                        Long fdptid = rs.getLong("fdptid");
                                        String aposition = rs.getString("aposition");
                                        String bposition = rs.getString("bposition");
                                        user = new User(fid, fdptid,
                                                StringUtils.isEmpty(bposition) || StringUtils.isEmpty(bposition.trim()) ? aposition : bposition);
                                        // 用户岗位关系entryid
                                        Long positionEntryId = rs.getLong("positionEntryId");
                                        user.setPositionEntryId(positionEntryId);
                                        // 是否兼职
                                        String fispartjob = rs.getString("fispartjob");
                                        user.setFispartjob(fispartjob);
                                        // If more than one row of a user passes the filter, the
                                        // last row read overwrites the earlier ones.
                                        map.put(fid, user);
                                    }
                                    return map;
                                }
                            });
                        } catch (Exception e) {
                            logger.error("UserHelper.getUPIFullJobMapByIds.call error.", e);
                            // The failure is rethrown as a KDBizException, which makes this
                            // batch's Future fail. The get call below then throws, and the whole
                            // method returns an empty map.
                            throw new KDBizException(new ErrorCode("0","UserHelper.getUPIFullJobMapByIds.call error."));
                        } finally {
                            if (null != countDownLatch) {
                                // The countDown sits in finally, so it runs on success and on
                                // failure, and the await below is always released once per task.
                                countDownLatch.countDown();
                            }
                        }
                    }
                });
                futureList.add(oneList);
            }
            // The merge waits until every batch has counted down.
            countDownLatch.await();
            Map<Long, User> map = new HashMap<>(size);
            for (Future<Map<Long, User>> listFuture : futureList) {
                // get rethrows any batch failure, so a single failed batch yields an empty map
                // instead of a partial one.
                Map<Long, User> part = listFuture.get();
                map.putAll(part);
            }
            return map;
        } catch (Exception e) {
            // Interruption, a failed batch or a failure while splitting all end here with an empty
            // map.
            logger.error("UserHelper.getUPIFullJobMapByIds error", e);
            return new HashMap<>(1);
        }
    }

    /**
     * 大批量获取 用户id 与user动态化对象的对应关系,分批走并发线程池。
     * @param userIdSet
     * @return
     */
    public static Map<Object, DynamicObject> getUserDynMap(Set<Long> userIdSet) {
        try {
            // A null set throws here, inside the try, so null input is logged and returns an empty
            // map.
            int size = userIdSet.size();
            if (0 == size) {
                return new HashMap<>(1);
            }
            // 需要拆分的批次数, 拆分成多个 In 来查询
            int m = SqlUtil.getBatchCount(PermHelperConst.CONST_200, size);
            CountDownLatch countDownLatch = new CountDownLatch(m);
            List<Future<Map<Object, DynamicObject>>> futureList = new LinkedList<>();
            List<Long> idList = new ArrayList<>(userIdSet);
            List<List<Long>> listAvg = ListUtil.averageAssign(idList, m);
            for (int i = 0; i < listAvg.size(); i++) {
                final List<Long> idSchemes = listAvg.get(i);
                Future<Map<Object, DynamicObject>> oneList = pool.submit(new Callable<Map<Object, DynamicObject>>() {
                    @Override
                    public Map<Object, DynamicObject> call() throws Exception {
                        try {
                            // Each task filters bos_user by the ids of its own batch only.
                            QFilter uFilter = new QFilter("id", "in", idSchemes);
                            // loadFromCache returns a map keyed by primary key holding the listed
                            // fields. The usertypes.name field is what getUserTypesStr reads from
                            // these objects.
                            return BusinessDataServiceHelper.loadFromCache("bos_user", "email,  enable, masterid, name, number, phone, usertypes.name",
                                    new QFilter[]{uFilter});
                        } catch (Exception e) {
                            logger.error("UserHelper.getUserDynMap.call error." , e);
                            // A batch failure surfaces through its Future, and the outer catch
                            // then returns an empty map.
                            throw new KDBizException(new ErrorCode("0","UserHelper.getUserDynMap.call error."));
                        } finally {
                            if (null != countDownLatch) {
                                countDownLatch.countDown();
                            }
                        }
                    }
                });
                futureList.add(oneList);
            }
            countDownLatch.await();
            // The map is sized for the whole id set. Ids with no bos_user object are absent from
            // it.
            Map<Object, DynamicObject> map = new HashMap<>(size);
            for (Future<Map<Object, DynamicObject>> listFuture : futureList) {
                Map<Object, DynamicObject> part = listFuture.get();
                map.putAll(part);
            }
            return map;
        } catch (Exception e) {
            logger.error("UserHelper.getUserDynMap error", e);
            return new HashMap<>(1);
        }
    }

    /**
     * 获取用户类型字符串, 多个用全角分号分隔
     * @param user 用户对象
     * @return 用户类型字符串, 多个用全角分号分隔
     */
    public static String getUserTypesStr(DynamicObject user) {
        // This reads the usertypes collection of a bos_user object, such as one loaded by
        // getUserDynMap with usertypes.name.
        DynamicObjectCollection usertypesDoc = user.getDynamicObjectCollection("usertypes");
        if (!CollectionUtils.isEmpty(usertypesDoc)) {
            // Each entry's fbasedataid name is taken in the current locale and joined with a
            // full-width semicolon, so types A and B give "A；B". An empty collection gives "".
            return usertypesDoc.stream().map(x -> x.getDynamicObject("fbasedataid").getLocaleString("name").getLocaleValue()).collect(Collectors.joining("；"));
        }
        return "";
    }

    /**
     * 获取用户的通用角色id Set
     *
     * @param userId
     * @param dimType
     * @param dimIdList
     * @param includeSub
     * @param orgView
     * @return
     */
    public static Set<String> getCommRoleIds(Long userId, String dimType, List<Long> dimIdList,
                                      String includeSub, String orgView) {
        // The parameters passed to PermRoleHelper.getCommRoleInfoMap are built here, with
        // queryType getRoleIdSet and the role-id set read back from the result.
        Map<String, Object> commParam = new HashMap<>(8);
        commParam.put("queryType", "getRoleIdSet");
        commParam.put("userId", userId);
        // dimType becomes a single-element filter only when IsoDimHelper.addDimTypeFilter accepts
        // it. Otherwise an empty list is passed.
        commParam.put("dimTypeList", 
                IsoDimHelper.addDimTypeFilter(dimType) ? Collections.singletonList(dimType) : new ArrayList<>(1));
        // A null or empty dimIdList is passed as an empty list, never as null.
        commParam.put("dimIdList", null != dimIdList && !dimIdList.isEmpty() ? dimIdList : new ArrayList<>(1));
        commParam.put("includeSub", includeSub);
        commParam.put("orgView", orgView);
        commParam.put("enable", "1");
        commParam.put("selectTSecUserGroupStaff", "1");
        // The org-structure table is requested only when dimType is non-empty, IsoDimHelper
        // reports it as a multi org dimension, and orgView is non-empty.
        if(StringUtils.isNotEmpty(dimType) && IsoDimHelper.checkOrgDimMulti(dimType) && StringUtils.isNotEmpty(orgView)){
            commParam.put("selectTOrgStructure", "1");
        }
        commParam.put("selectTPermRole", "1");
        Map<String, Object> curOrgDimCommMap = PermRoleHelper.getCommRoleInfoMap(commParam);
        // An empty result map or a missing or empty roleIdSet both give a new empty set, so
        // callers never get null from this method.
        if (CollectionUtils.isEmpty(curOrgDimCommMap)) {
            return new HashSet<>(1);
        }
        Set<String> roleIdSet = (Set<String>) curOrgDimCommMap.get("roleIdSet");
        if (CollectionUtils.isEmpty(roleIdSet)) {
            return new HashSet<>(1);
        }
        return roleIdSet;
    }

    /**
     * 获取用户被授予的已启用的通用角色ID set, 优先从缓存读取。
     *
     * @param userId 用户id
     * @return Set<String> userId 关联的通用角色的id
     */
    public static Set<String> getJustCommRoleIdSetByUserId(Long userId) {
        // The result starts as an empty set, so the catch returns empty unless the set was already
        // replaced by a cached or queried value.
        Set<String> resultSet = new HashSet<>(8);
        try {
            String cacheType = CacheMrg.getType4UserOwnJustCommRoleIds();
            String cacheKey = String.valueOf(userId);
            // The cache entry is keyed by the user id as text, under the cache type returned by
            // CacheMrg.getType4UserOwnJustCommRoleIds.
            String cachedStr = CacheMrg.getCache(cacheType, cacheKey);
            if (StringUtils.isNotEmpty(cachedStr)) {
                // A non-empty cached string is deserialised as a raw Set and returned without
                // querying. The element types follow whatever the JSON holds.
                resultSet = SerializationUtils.fromJsonString(cachedStr, Set.class);
                return resultSet;
            }
            // Unlike getCommRoleIds, no dimension, org-view or user-group flags are passed. Only
            // enabled roles are requested.
            Map<String, Object> commParam = new HashMap<>(8);
            commParam.put("queryType", "getRoleIdSet");
            commParam.put("userId", userId);
            commParam.put("enable", "1");
            commParam.put("selectTPermRole", "1");
            Map<String, Object> curOrgDimCommMap = PermRoleHelper.getCommRoleInfoMap(commParam);
            if (CollectionUtils.isEmpty(curOrgDimCommMap)) {
                // An empty result returns before the cache write, so the next call queries again.
                return new HashSet<>(1);
            }
            resultSet = (Set<String>) curOrgDimCommMap.get("roleIdSet");
            // The queried set is stored as JSON under the same key, so later calls read it from
            // the cache.
            CacheMrg.putCache(cacheType, cacheKey, SerializationUtils.toJsonString(resultSet));
            return resultSet;
        } catch (Exception e) {
            logger.error("UserHelper.getJustCommRoleIdSetByUserId,只包含通用角色-用户、通用角色-用户组-用户的关系中关联的已启用的通用角色，不包含业务角色， 接口异常", e);
            return resultSet;
        }
    }

    /**
     * 获取用户已启用的通用角色授权中，起始时间晚于当前时间的最小起始时间。
     *
     * @param userId 用户id
     * @param dimType 维度类型
     * @param dimIdList 维度值id，为null或空时，不按维度值过滤
     * @param includeSub 是否包含当前组织下级
     * @return
     */
    public static Date getCommRoleMinStartTimeByUserId(Long userId, String dimType, List<Long> dimIdList,
                                                String includeSub) {
        // The parameters are added in the same order as their placeholders: the user id first,
        // then dimType and includeSub when present.
        List<Object> paramList = new ArrayList<>(6);
        StringBuilder sb = new StringBuilder();
        sb.append("select min(ur.fstarttime) min_starttime");
        sb.append(" from t_perm_role r inner join t_perm_userrole ur on r.fid=ur.froleid");
        sb.append(" where ur.fuserid=?");
        paramList.add(userId);
        // Dimension ids are written in as quoted text, so [1, 2] becomes "in ('1','2')". A null or
        // empty list adds no dimension filter.
        if (!CollectionUtils.isEmpty(dimIdList)) {
            List<String> dimIds = dimIdList.stream().map(String::valueOf).collect(Collectors.toList());
            String dimIdsStr = String.join("','", dimIds);
            sb.append(" and ur.forgid in ('").append(dimIdsStr).append("')");
        }
        if(StringUtils.isNotEmpty(dimType)){
            sb.append(" and ur.fdimtype = ?");
            paramList.add(dimType);
        }
        if (StringUtils.isNotEmpty(includeSub)) {
            sb.append(" and ur.fisincludesuborg = ? ");
            paramList.add(includeSub);
        }
        // Only enabled roles whose assignment start time is still in the future count, and min
        // picks the nearest one.
        sb.append(" and r.fenable = '1' and  now() < ur.fstarttime ");
        return (Date) DB.query(DBRoute.permission, sb.toString(), paramList.toArray(new Object[paramList.size()]), new ResultSetHandler<Date>() {
            @Override
            public Date handle(ResultSet rs) throws Exception {
                Date minStartTime = null;
                // The aggregate returns one row. When no row matches, min is NULL, the string is
                // empty and the result stays null.
                if (rs.next()) {
                    String min_starttime = rs.getString("min_starttime");
                    // The first 19 characters are parsed as yyyy-MM-dd HH:mm:ss, which drops any
                    // fractional seconds the driver prints.
                    minStartTime = StringUtils.isEmpty(min_starttime) ? null : DateUtil.toDate(min_starttime.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
                }
                return minStartTime;
            }
        });
    }

    /**
     * 获取用户已启用的通用角色授权中，结束时间晚于当前时间的最小结束时间。
     *
     * @param userId 用户id
     * @param dimType 维度类型
     * @param dimIdList 维度值id，为null或空时，不按维度值过滤
     * @param includeSub 是否包含当前组织下级
     * @return
     */
    public static Date getCommRoleMinEndTimeByUserId(Long userId, String dimType, List<Long> dimIdList,
                                              String includeSub) {

        // This builds the same query as the start-time method, but over fendtime.
        List<Object> paramList = new ArrayList<>(6);
        StringBuilder sb = new StringBuilder();
        sb.append("select min(ur.fendtime) min_endtime");
        sb.append(" from t_perm_role r inner join t_perm_userrole ur on r.fid=ur.froleid");
        sb.append(" where ur.fuserid=?");
        paramList.add(userId);
        if (!CollectionUtils.isEmpty(dimIdList)) {
            List<String> dimIds = dimIdList.stream().map(String::valueOf).collect(Collectors.toList());
            String dimIdsStr = String.join("','", dimIds);
            sb.append(" and ur.forgid in ('").append(dimIdsStr).append("')");
        }
        if(StringUtils.isNotEmpty(dimType)){
            sb.append(" and ur.fdimtype = ?");
            paramList.add(dimType);
        }
        if (StringUtils.isNotEmpty(includeSub)) {
            sb.append(" and ur.fisincludesuborg = ? ");
            paramList.add(includeSub);
        }
        // Only enabled roles whose end time is still in the future count, so the result is the
        // next assignment to expire.
        sb.append(" and r.fenable = '1' and now() < ur.fendtime ");
        return (Date)DB.query(DBRoute.permission, sb.toString(), paramList.toArray(new Object[paramList.size()]), new ResultSetHandler<Date>() {
            @Override
            public Date handle(ResultSet rs) throws Exception {
                Date minEndDate = null;
                // The aggregate yields a single row, so this loop runs at most once in practice.
                // It behaves like the if in the start-time method.
                while (rs.next()) {
                    String min_endtime = rs.getString("min_endtime");
                    minEndDate = StringUtils.isEmpty(min_endtime) ? null
                            : DateUtil.toDate(min_endtime.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
                    
                }
                return minEndDate;
            }
        });
    }
    /**
     * 获取用户id集合
     *
     * @param fenable   是否只查询有效用户id,传1时查询有效用户,传0时查询无效用户,传null查询全部用户
     * @param notInSet 不需要查询的用户id,传null或空时,查询全部用户
     * @return Set<Long>
     */
    public static Set<Long> getUserIdSet(String fenable, Set<Long> notInSet) {
        StringBuilder sql = new StringBuilder();
        // "1=1" lets each optional filter below begin with " and" whether or not an earlier one
        // was added.
        sql.append("select fid from t_sec_user where 1=1");
        List<Object> paramList = new ArrayList<>(8);
        // An empty or null fenable adds no filter, so both enabled and disabled users are
        // returned.
        if (StringUtils.isNotEmpty(fenable)) {
            sql.append(" and fenable = ?");
            paramList.add(fenable);
        }
        if (null != notInSet && notInSet.size() > 0) {
            List<String> notInList = notInSet.stream().map(String::valueOf).collect(Collectors.toList());
            String notInStr = String.join(",", notInList);
            // Excluded ids are written in as text. A null or empty set adds no NOT IN clause.
            sql.append(" and fid not in (").append(notInStr).append(')');
        }
        return DB.query(DBRoute.base, sql.toString(), paramList.toArray(new Object[paramList.size()]), resultSet -> {
            // No matching rows give an empty set, never null.
            Set<Long> allUsersId = new HashSet<>(128);
            while (resultSet.next()) {
                allUsersId.add(resultSet.getLong("fid"));
            }
            return allUsersId;
        });
    }
    
    /**
     * 从数据库获取用户数量
     *
     * @param fenable   不为空时，需要传入1或0，传1时查询有效用户,传0时查询无效用户,传null查询全部用户
     * @param notInSet 不需要查询的用户id,传null或空时,查询全部用户
     * @return Long
     */
    public static Long getUserCount(String fenable, Set<Long> notInSet) {
        StringBuilder sql = new StringBuilder();
        // The filters match getUserIdSet, so for the same arguments this count equals that set's
        // size.
        sql.append("select count(*) num from t_sec_user where 1=1");
        List<Object> paramList = new ArrayList<>(8);
        if (StringUtils.isNotEmpty(fenable)) {
            sql.append(" and fenable = ?");
            paramList.add(fenable);
        }
        if (null != notInSet && notInSet.size() > 0) {
            List<String> notInList = notInSet.stream().map(String::valueOf).collect(Collectors.toList());
            String notInStr = String.join(",", notInList);
            sql.append(" and fid not in (").append(notInStr).append(')');
        }
        return DB.query(DBRoute.base, sql.toString(), paramList.toArray(new Object[paramList.size()]), rs -> {
            if (rs.next()) {
                return rs.getLong("num");
            } else {
                // A count query always returns a row, but if none came back the method reports 0.
                return 0L;
            }
        });
    }

    /**
     * 重置用户密码，重置成功的用户清除密码缓存并强制下线。
     *
     * @param userInfoMap 重置密码的用户信息map
     * @return PermResult 包含返回信息的对象
     */
    public static PermResult resetPssw(Map<Long, User> userInfoMap) {
        try {
            // A null or empty map fails immediately, and no password is changed.
            if (null == userInfoMap || userInfoMap.isEmpty()) {
                return PermResult.fail("userInfoMap is empty");
            }
            Set<Long> userIdSet = userInfoMap.keySet();
            // One UserParam is built per user id. The loop below reads each object's success flag
            // and message after changePsw, so results come back through these same objects.
            List<UserParam> updateUsers = userIdSet.stream().map(userId -> {
                UserParam userParam = new UserParam();
                userParam.setId(userId);
                return userParam;
            }).collect(Collectors.toList());
            UserServiceHelper.changePsw(updateUsers);
            Set<Long> successUserIdSet = new HashSet<>(8);
            Map<Long, String>  errorMsgMap = new HashMap<>(8);
            // Each user is sorted into the success set or the error map keyed by id. No user lands
            // in both.
            for (UserParam updateUser : updateUsers) {
                boolean success = updateUser.isSuccess();
                if (!success) {
                    errorMsgMap.put(updateUser.getId(), updateUser.getMsg());
                    continue;
                }
                successUserIdSet.add(updateUser.getId());
            }
            // 重置密码成功后，先清除密码错误次数及本地缓存的密码信息。然后清除session。
            if (null != successUserIdSet && !successUserIdSet.isEmpty()) {
                for (Long successUserId : successUserIdSet) {
                    // A success id with no User in the map skips the cache clearing, but is still
                    // included in the session removal below.
                    User user = userInfoMap.get(successUserId);
                    if (null == user) {
                        continue;
                    }
                    removePasswordCache(user.getFusername(), user.getFphone(), user.getFemail(), String.valueOf(successUserId));
                }
                // The logout text is formatted with the current date string from DateUtils and the
                // name of the user making the request.
                String date = DateUtils.getDate();
                String userName = RequestContext.get().getUserName();
                String logOutDesc = String.format(ResManager.loadKDString(
                        "您的账号已于%1$s被管理员%2$s重置密码，被迫下线。如需帮助，请联系您的系统管理员。", "UserHelper_0",
                        "bos-permission-cache", new Object[0]), date, userName);
                // The PermResult of the session removal is ignored. The returned result depends
                // only on errorMsgMap.
                removeSessionByUserId(successUserIdSet, logOutDesc);
            }
            if (null == errorMsgMap || errorMsgMap.isEmpty()) {
                // This success message is returned only when no user failed.
                return PermResult.ok(new StringBuilder().append(ResManager.loadKDString(
                        "用户重置密码成功，恢复为出厂密码。请告知用户通过以下方式重置新密码：登录界面->找回密码。", "UserHelper_1",
                        "bos-permission-cache", new Object[0])));
            }
            StringBuilder sb = new StringBuilder();
            // The failure report starts with a header line, then adds one line per failed user.
            sb.append(ResManager.loadKDString("用户重置密码存在失败，详情如下：", "UserHelper_2",
                    "bos-permission-cache", new Object[0]));
            for (Map.Entry<Long, String> errorMsg : errorMsgMap.entrySet()) {
                Long uId = errorMsg.getKey();
                // A failed id with no User in the map is left out of the report.
                User user = userInfoMap.get(uId);
                if (null == user) {
                    continue;
                }
                sb.append("\n");
                // Each line shows the user's true name, number and the message changePsw set,
                // separated by two spaces and a full-width colon.
                sb.append(user.getFtruename()).append("  ").append(user.getFnumber()).append("：").append(errorMsg.getValue());
            }
            return PermResult.fail(sb.toString());
        } catch (Exception e) {
            logger.error("UserHelper.resetPssw error", e);
            // Any exception, including one from changePsw, becomes a failed PermResult that
            // carries the exception message.
            return PermResult.fail(e.getMessage());
        }
    }

    /**
     * 重置密码成功，清除密码次数缓存
     *
     * @param fusername  用户名
     * @param fphone     手机号
     * @param femail     邮箱
     * @param userId     用户id
     */
    private static void removePasswordCache(String fusername, String fphone, String femail, String userId) {
        // The account is resolved from the current request, so the wrong-password count is cleared
        // for the WEB client on that account only.
        Account currentCenter = AccountUtils.getAccountById(RequestContext.get().getAccountId());
        StrategeUtils.clearPasswordWrongTimes(currentCenter, userId, LoginClientEnum.WEB.toString());
        // Local cache keys are a login identifier followed by this suffix. For example, username
        // "admin" gives "admins_login_password".
        String loginPassword = "s_login_password";
        // 清除本地缓存中用户名、手机号、邮箱与密码的对应关系。
        LocalCacheUtils.remove(fusername + loginPassword);
        LocalCacheUtils.remove(fphone + loginPassword);
        LocalCacheUtils.remove(femail + loginPassword);
    }

    /**
     * 根据用户id将用户从服务器上移除
     *
     * @param userIdSet 用户id集合
     */
    public static PermResult removeSessionByUserId(Set<Long> userIdSet, String logOutDesc) {
        try {
            // A null or empty set returns a failed result without calling the session service.
            if (null == userIdSet || userIdSet.isEmpty()) {
                return PermResult.fail("userIdSet is empty");
            }
            // The session service takes the user ids as strings, so each Long is converted with
            // String.valueOf.
            List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
            SessionComService service = new SessionComServiceImpl();
            // The logout text from the caller is passed along, and the boolean result decides ok
            // or fail.
            boolean ok = service.removeSessionByUserId(userIdList, logOutDesc, false);
            if (ok) {
                return PermResult.ok();
            }
            return PermResult.fail("removeSessionByUserId fail");
        } catch (Exception e) {
            logger.error("UserHelper.removeSessionByUserId error", e);
            // An exception from the session service becomes a failed PermResult with its message.
            return PermResult.fail(e.getMessage());
        }
    }

    /**
     * 获取用户所属用户组id集合
     *
     * @param userId 用户id
     * @return userId 对应的用户组id
     */
    public static Set<Long> getUsrGrpId(Long userId) {
        // The single user id is the only bound parameter. The query reads the group-member table
        // on the permission route.
        List<Object> paramList = new ArrayList<>(6);
        StringBuilder sb = new StringBuilder();
        sb.append("select fusergroupid");
        sb.append(" from t_sec_usergroupstaff");
        sb.append(" where fuserid = ? ");
        paramList.add(userId);
        return (Set<Long>)DB.query(DBRoute.permission, sb.toString(),
                paramList.toArray(new Object[paramList.size()]), new ResultSetHandler<Set<Long>>() {
                    @Override
                    public Set<Long> handle(ResultSet rs) throws Exception {
                        // A user with no group rows gets an empty set. The HashSet drops duplicate
                        // group ids.
                        Set<Long> set = new HashSet<>(8);
                        while (rs.next()) {
                            set.add(rs.getLong("fusergroupid"));
                        }
                        return set;
                    }
                });
    }
    
    /**
     * 获取字段权限方案的用户信息。
     * @param fpdIdSet
     * @return
     */
    public static Map<Long, Set<UserFieldPermScheme>> getFpsUserMap(Set<Long> fpdIdSet) {
        // A null or empty scheme id set returns an empty map without a query.
        if (null != fpdIdSet && !fpdIdSet.isEmpty()) {
            Map<Long, Set<UserFieldPermScheme>> map = new HashMap<>(8);
            // 查询方案编码及关联用户的编码、名称
            List<Object> paramList = new ArrayList<>(8);
            StringBuilder sb = new StringBuilder();
            // The query selects the linked user, the scheme's number, the user's number, and both
            // the base and localised true names.
            sb.append(" select a.fuserid, a.ffieldpermschemeid, b.fnumber fpsNumber, c.fnumber userNum, c.ftruename cName, cL.ftruename cLName  ");
            sb.append("  from t_perm_userfieldscheme a ");
            sb.append(" inner join t_perm_fieldscheme b on b.fid = a.ffieldpermschemeid ");
            sb.append(" inner join t_sec_user c on c.fid = a.fuserid ");
            // This is an inner join on the localised row, so users with no t_sec_user_l row in the
            // request's language are left out completely.
            sb.append(" inner join t_sec_user_l cL on cL.fid = c.fid and cL.flocaleid=? ");
            Set<String> collect = fpdIdSet.stream().map(String::valueOf).collect(Collectors.toSet());
            String fpdIdSetStr = String.join(",", collect);
            // Scheme ids are written into the IN clause as comma-separated text.
            sb.append(" where a.ffieldpermschemeid in (").append(fpdIdSetStr).append(")");
            // The request language name is the only bound parameter and fills the locale
            // placeholder.
            paramList.add(RequestContext.get().getLang().name());
            // This returns a DataSet, not a handler result. It has to be closed, which the finally
            // block below does even if reading a row fails.
            DataSet dataSet = DB.queryDataSet("PermRoleHelper.getFpsComRoleIdSetMap",
                    DBRoute.basedata, sb.toString(), paramList.toArray(new Object[paramList.size()]));
            UserFieldPermScheme one = null;
            try {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                one = new UserFieldPermScheme();
                one.setUserId(row.getLong("fuserid"));
                one.setUserNumber(row.getString("userNum"));
                String cName = row.getString("cName");
                String cLName = row.getString("cLName");
                // An empty localised name falls back to the base true name.
                one.setUserName(StringUtils.isEmpty(cLName) ? cName : cLName);
                one.setNumber(row.getString("fpsNumber"));
                // Rows are grouped by scheme id, with a set of user entries for each scheme.
                map.computeIfAbsent(row.getLong("ffieldpermschemeid"), k -> new HashSet<>(8)).add(one);
            }
            } finally {
                dataSet.close();
            }
            return map;
        } else {
            return new HashMap<>(1);
        }
    }

    /**
     * 获取用户关联的字段权限方案, 以及相应的信息
     *
     * @param userIdSet 用户id集合
     * @return 以用户id为key, 返回用户关联的字段权限方案的id及范围信息
     */
    public static Map<Long, Set<UserFieldPermScheme>> getFpsSetMap(final Set<Long> userIdSet) {
        // A null or empty user id set skips the query and returns an empty map.
        if (null != userIdSet && !userIdSet.isEmpty()) {
            String userIdSetStr = userIdSet.stream().map(String::valueOf).collect(Collectors.joining(","));
            StringBuilder sb = new StringBuilder();
            // The query selects each user-scheme link with its app, entity, dimension and
            // include-sub values, plus the scheme's sensitive flag.
            sb.append("select a.fuserid, a.ffieldpermschemeid, a.fappid, a.fentnum, a.fdimtype, a.fdimid, a.fincludesub,")
                    .append(" b.fsensitive")
                    .append(" from t_perm_userfieldscheme a")
                    .append(" left join t_perm_fieldscheme b on b.fid = a.ffieldpermschemeid")
                    .append(" where a.fuserid in (").append(userIdSetStr).append(") ");
            // The user ids are inlined in the SQL text, so this query has no bound parameters.
            return (Map<Long,Set<UserFieldPermScheme>>) DB.query(DBRoute.base, sb.toString(), new ResultSetHandler<Map<Long, Set<UserFieldPermScheme>>>() {
                @Override
                public Map<Long, Set<UserFieldPermScheme>> handle(ResultSet rs) throws Exception {
                    Map<Long, Set<UserFieldPermScheme>> map = new HashMap<>(8);
                    UserFieldPermScheme one = null;
                    while (rs.next()) {
                        Long fuserid = rs.getLong("fuserid");
                        one = new UserFieldPermScheme();
                        one.setUserId(fuserid);
                        one.setId(rs.getLong("ffieldpermschemeid"));
                        one.setAppId(rs.getString("fappid"));
                        one.setEntityNumber(rs.getString("fentnum"));
                        one.setDimType(rs.getString("fdimtype"));
                        // getLong gives 0 when fdimid is NULL.
                        one.setDimId(rs.getLong("fdimid"));
                        one.setIncludeSub(rs.getString("fincludesub"));
                        one.setSensitive(rs.getString("fsensitive"));
                        // Entries are grouped by user id, and each user gets a set of scheme
                        // links.
                        map.computeIfAbsent(fuserid, k -> new HashSet<>()).add(one);
                    }
                    return map;
                }
            });
        }
        return new HashMap<>(1);
    }

    /**
     * 获取正在编辑的权限方案用户ids
     * @return
     */
    public static Set<String> getEditingPermUserId() {
        // All editing user ids live under one key, "ids", of this cache type, stored as a JSON
        // set.
        String type = CacheMrg.getType4EditingPermUserId();
        String key = "ids";
        String str = CacheMrg.getCache(type, key);
        if (StringUtils.isNotEmpty(str)) {
            // A non-empty cached string is deserialised into a raw Set. The add and delete methods
            // below read through this method before they rewrite the key.
            return SerializationUtils.fromJsonString(str, Set.class);
        } else {
            // A missing or empty cache value returns an empty mutable set, which
            // addEditingPermUserId then adds to.
            return new HashSet<>(1);
        }
    }

    /**
     * 添加正在编辑权限方案的用户ids
     * @param userIds
     */
    public static void addEditingPermUserId(List<String> userIds) {
        // A null list is treated as empty, but the cache is still rewritten with the current set.
        if (null == userIds) {
            userIds = new ArrayList<>(1);
        }
        // This is a read-modify-write. The current cached ids are read, merged with the new ones,
        // and the whole set is written back under the same key.
        Set<String> collect = getEditingPermUserId();
        collect.addAll(new HashSet<>(userIds));
        String type = CacheMrg.getType4EditingPermUserId();
        String key = "ids";
        CacheMrg.putCache(type, key, SerializationUtils.toJsonString(collect));
    }

    /**
     * 移除正在编辑权限方案的用户id
     * @param delUserIds
     */
    public static void delEditingPermUserId(List<String> delUserIds) {
        if (null == delUserIds) {
            delUserIds = new ArrayList<>(1);
        }
        Set<String> ori = getEditingPermUserId();
        // Sets.difference returns a view of the ids not being deleted. It is serialised at once
        // below, so the stored set reflects the ids read just above.
        Set<String> leaved = Sets.difference(ori, new HashSet<>(delUserIds));
        String type = CacheMrg.getType4EditingPermUserId();
        String key = "ids";
        // The remaining ids replace the whole cached value, and null input leaves the content
        // unchanged.
        CacheMrg.putCache(type, key, SerializationUtils.toJsonString(leaved));
    }

    /**
     * 根据用户id获取用户的生效/失效状态。
     * 分批走并发线程池来获取。加载bos_user实体。用的loadFromCache,不要用于涉及并发修改的场景！！！
     * @param userIdSet
     * @return
     */
    public static Map<Long, Boolean> getUserEnableMap(Set<Long> userIdSet) {
        try {
            // A null set throws inside the try, so it is logged and an empty map is returned.
            int size = userIdSet.size();
            if (0 == size) {
                return new HashMap<>(1);
            }
            // 需要拆分的批次数, 拆分成多个 In 来查询
            int m = SqlUtil.getBatchCount(PermHelperConst.CONST_200, size);
            CountDownLatch countDownLatch = new CountDownLatch(m);
            List<Future<Map<Long, Boolean>>> futureList = new LinkedList<>();
            List<Long> idList = new ArrayList<>(userIdSet);
            List<List<Long>> listAvg = ListUtil.averageAssign(idList, m);
            for (int i = 0; i < listAvg.size(); i++) {
                final List<Long> idSchemes = listAvg.get(i);
                Future<Map<Long, Boolean>> oneList = pool.submit(new Callable<Map<Long, Boolean>>() {
                    @Override
                    public Map<Long, Boolean> call() throws Exception {
                        try {
                            QFilter uFilter = new QFilter("id", "in", idSchemes);
                            // Only the enable field is loaded, through loadFromCache, so the
                            // values come from cached bos_user data.
                            Map<Object, DynamicObject> bos_userMap = BusinessDataServiceHelper.loadFromCache("bos_user", " enable",
                                    new QFilter[]{uFilter});
                            // Each batch map is sized by the full id count, because size is
                            // captured from the enclosing method.
                            Map<Long, Boolean> map = new HashMap<>(size);
                            for (Map.Entry<Object, DynamicObject> partOne : bos_userMap.entrySet()) {
                                DynamicObject value = partOne.getValue();
                                // Entries with a null object are skipped, so those ids are absent
                                // rather than mapped to false.
                                if (null == value) {
                                    continue;
                                }
                                // The key is the loaded primary key cast to Long, and the value is
                                // the object's enable flag.
                                map.put((Long)partOne.getKey(), value.getBoolean("enable"));
                            }
                            return map;
                        } catch (Exception e) {
                            logger.error("UserHelper.getUserEnableMap.call error." , e);
                            // A failed batch fails its Future. The get below then throws, and the
                            // method returns an empty map, not partial results.
                            throw new KDBizException(new ErrorCode("0","UserHelper.getUserEnableMap.call error."));
                        } finally {
                            if (null != countDownLatch) {
                                countDownLatch.countDown();
                            }
                        }
                    }
                });
                futureList.add(oneList);
            }
            // The merge waits until every batch task has counted down.
            countDownLatch.await();
            Map<Long, Boolean> map = new HashMap<>(size);
            for (Future<Map<Long, Boolean>> listFuture : futureList) {
                Map<Long, Boolean> part = listFuture.get();
                map.putAll(part);
            }
            return map;
        } catch (Exception e) {
            // Interruption or any batch failure gives an empty map, so callers can't tell a
            // failure apart from ids with no users.
            logger.error("UserHelper.getUserEnableMap error", e);
            return new HashMap<>(1);
        }
    }

}
