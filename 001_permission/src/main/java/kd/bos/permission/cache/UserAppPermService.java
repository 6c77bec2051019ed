/*
 * Works out which applications, entities and permission items a user holds regardless of
 * organisation, and how long such a result may be cached. Permission sources are fetched partly in
 * parallel on a shared four-thread pool and merged into nested maps of appId to entity number to
 * permission item ids. These sources are direct assignments, common roles, business roles, the
 * common roles linked to business roles, and disabled items. A second path collects PermLevelHash
 * objects from helper classes into added and removed lists, keyed by "appId@@entity@@permItem"
 * strings, and reduces them to a set of app ids. When PermCommonUtil reports the single business
 * role mode, only the user's selected business role is used and the direct and common-role sources
 * are skipped. getAppCacheExp turns the nearest upcoming role start or end time into a cache
 * lifetime in seconds.
 */
package kd.bos.permission.cache;

import java.sql.ResultSet;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.DirectAuthorizeHelper;
import kd.bos.permission.cache.helper.DirectDisFunHelper;
import kd.bos.permission.cache.helper.PermBusiRoleHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.util.DateUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.PermLevelHash;
import kd.bos.permission.model.perm.req.GetPermLevelHashReq;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

/**
 * Holds only static methods; the logger and the pool below are its only shared state.
 */
public class UserAppPermService {

    private static Log log = LogFactory.getLog(UserAppPermService.class);
    /**
     * Public, fixed at four worker threads and shared by every caller of this class; each submit
     * hands the caller's RequestContext along with the task. getBizRolePermWithOutOrg submits here
     * too, so one top-level call can occupy several of the four threads at once.
     */
    public static ThreadPool pool = ThreadPools.newFixedThreadPool("Permission_UserAppPermService", 4);

    /**
     * 获取用户的应用权限
     */
    public static Map<String, Map<String, Set<String>>> getAppPermWithOutOrg(long userId) {
        // In the multi-role mode direct assignments and common-role permissions run on pool
        // threads while business-role permissions are computed on this thread, so the three
        // lookups overlap.
        if (!PermCommonUtil.isEnableSingleBizRole()) {
            // 用户直接分配权限
            Callable<Map<String, Map<String, Set<String>>>> userDirectAssignPermCallable = new Callable<Map<String, Map<String, Set<String>>>>() {
                @Override
                public Map<String, Map<String, Set<String>>> call() throws Exception {
                    return DirectAuthorizeHelper.getUserDirectAssignPermWithOutOrg(userId);
                }
            };
            // Passing RequestContext.get() at submit time captures the calling request's context
            // before the work moves to a pool thread.
            Future<Map<String, Map<String, Set<String>>>> userDirectAssignPermFuture = pool.submit(
                userDirectAssignPermCallable, RequestContext.get());

            // 通用角色
            Callable<Map<String, Map<String, Set<String>>>> commRolePermCallable = new Callable<Map<String, Map<String, Set<String>>>>() {
                @Override
                public Map<String, Map<String, Set<String>>> call() throws Exception {
                    return getCommRoleAppPermWithOutOrg(userId);
                }
            };
            Future<Map<String, Map<String, Set<String>>>> commRolePermFuture = pool.submit(commRolePermCallable,
                RequestContext.get());

            // 业务角色
            Set<Long> bizRoleIds = BizRoleFunPermService.getUserBizRoleIDs(userId);
            Map<String, Map<String, Set<String>>> bizRolePermMap = getBizRolePermWithOutOrg(userId, bizRoleIds);

            // 并行任务合并结果
            Map<String, Map<String, Set<String>>> returnPermMap = new HashMap<String, Map<String, Set<String>>>(64);
            try {
                // 用户的直接权限、业务角色权限、通用角色权限合并
                Map<String, Map<String, Set<String>>> userDirectAssianPermMap = userDirectAssignPermFuture.get();
                if (userDirectAssianPermMap != null && !userDirectAssianPermMap.isEmpty()) {
                    returnPermMap = userDirectAssianPermMap;
                }

                // 合并业务角色权限
                mergePerm(bizRolePermMap, returnPermMap);

                // 合并通用角色权限
                Map<String, Map<String, Set<String>>> commRolePermMap = commRolePermFuture.get();
                mergePerm(commRolePermMap, returnPermMap);
            } catch (Exception e) {
                // A failure in either future, including an ExecutionException wrapping a helper
                // error or an interrupt, discards all three sources, so the caller receives an
                // empty map rather than a partial one.
                log.error(Arrays.toString(e.getStackTrace()));
                return new HashMap<String, Map<String, Set<String>>>(64);
            }

            return returnPermMap;
        } else {
            // 启用单业务角色
            Set<Long> bizRoleIds = new HashSet<>(1);
            // The selected role is stored as a string; an empty value means no role is chosen and
            // no permissions are returned, and a non-numeric value makes Long.valueOf throw
            // NumberFormatException out of this method.
            String selBizRole = UserBizRoleCache.getSelBizRole(userId);
            if (StringUtils.isEmpty(selBizRole)) {
                return new HashMap<String, Map<String, Set<String>>>(64);
            }
            bizRoleIds.add(Long.valueOf(selBizRole));

            Map<String, Map<String, Set<String>>> bizRolePermMap = getBizRolePermWithOutOrg(userId, bizRoleIds);
            Map<String, Map<String, Set<String>>> returnPermMap = new HashMap<String, Map<String, Set<String>>>(64);
            // Copies only the top-level app entries into a fresh map; the inner entity maps are
            // still the ones getBizRolePermWithOutOrg built.
            mergePerm(bizRolePermMap, returnPermMap);
            return returnPermMap;
        }

    }

    /**
     * 获取某人的某权限项的有权限数据，无权限选项则返回全数据权限的应用列表 <br/>
     * 
     * @param req
     *            参数
     * @return 应用Id集
     */
    public static Set<String> getAppPermWithOutOrg(GetPermLevelHashReq req) {
        // Building the parameter map also writes the business-role ids into req, and the lists it
        // returns are then reduced to app ids.
        Map<String, Object> permLevelHashParaMap = getPermLevelHashParaMap(req);
        return merge2GetAppIdSet(permLevelHashParaMap);
    }

    /**
     * 将PermLevelHash转换为应用Id集
     * 
     * @param paraMap
     *            PermLevelHash 转换参数
     * @return 应用Id集
     * @see #getPermLevelHashParaMap(GetPermLevelHashReq)
     */
    private static Set<String> merge2GetAppIdSet(Map<String, Object> paraMap) {
        // The four entries come from getPermLevelHashParaMap; a missing entry becomes a null list,
        // a null request or false, so a partly filled map still yields a result, possibly an empty
        // set.
        List<PermLevelHash> addList =
            null == paraMap.get("addPermLevelHashList") ? null : (List<PermLevelHash>)paraMap.get("addPermLevelHashList");
        List<PermLevelHash> removeList = null == paraMap.get("removePermLevelHashList") ? null
            : (List<PermLevelHash>)paraMap.get("removePermLevelHashList");
        GetPermLevelHashReq req = null == paraMap.get("getPermLevelHashReq") ? null
            : (GetPermLevelHashReq)paraMap.get("getPermLevelHashReq");
        boolean queriedHasIncludeSub =
            null == paraMap.get("queriedHasIncludeSub") ? false : (boolean)paraMap.get("queriedHasIncludeSub");

        // 将PermLevelHash对象转化为数据集
        // 格式为 [appId@@entityId@@PermItemId] = 下级维度项集合
        Map<String, Set<String>> resultMap = new HashMap<String, Set<String>>(8);

        // 是否查询"只查权限项即可"
        boolean justPermItem = (req != null && req.isJustPermItem());

        // 遍历加权的权限集
        if (null != addList && !addList.isEmpty()) {
            // Null hashes and hashes without a funcDimMap add nothing and are skipped.
            for (PermLevelHash one : addList) {
                // 加权无
                if (null == one || null == one.getFuncDimMap() || one.getFuncDimMap().isEmpty()) {
                    continue;
                } else {
                    // 加权有
                    Map<String, Set<String>> oneFuncDimMap = one.getFuncDimMap();
                    for (Map.Entry<String, Set<String>> oneFuncDim : oneFuncDimMap.entrySet()) {
                        String key = oneFuncDim.getKey();

                        // 只查权限项即可，无需校验下级维度
                        if (justPermItem) {
                            // With justPermItem only the key matters, so the value is stored as
                            // null and sub-dimension sets are never consulted.
                            resultMap.put(key, null);
                            continue;
                        }

                        // 存在包含下级，无需校验下级维度
                        if (queriedHasIncludeSub) {
                            // The include-sub flag is one value for the whole query, so either
                            // every key is stored with null or every key keeps a value set; the
                            // two kinds never mix in resultMap.
                            resultMap.put(key, null);
                            continue;
                        }

                        // 非包含下级，需要看下级维度
                        Set<String> value = oneFuncDim.getValue();
                        // Values are copied into a set owned by resultMap, so the removeAll in the
                        // removal pass changes only this copy and not the PermLevelHash's own
                        // sets; several added hashes with the same key are unioned here.
                        Set<String> vvSet = resultMap.computeIfAbsent(key, k -> new HashSet<>(8));
                        vvSet.addAll(value);
                    }
                }
            }

        }

        // 遍历减权的权限集
        if (!justPermItem && null != removeList && !removeList.isEmpty()) {
            // This pass runs only when justPermItem is false, so in a permission-item-only query
            // disabled items never take an app out of the result.
            for (PermLevelHash one : removeList) {
                // 减权无
                if (null == one || null == one.getFuncDimMap() || one.getFuncDimMap().isEmpty()) {
                    continue;
                } else {
                    // 减权有
                    Map<String, Set<String>> oneFuncDimMap = one.getFuncDimMap();
                    for (Map.Entry<String, Set<String>> oneFuncDim : oneFuncDimMap.entrySet()) {
                        String key = oneFuncDim.getKey();

                        // 只查权限项即可，无需校验下级维度
                        if (justPermItem) {
                            // 直接将结果集中对应的减权权限删除
                            resultMap.remove(key);
                            continue;
                        }

                        // 存在包含下级，无需校验下级维度
                        if (queriedHasIncludeSub) {
                            // 直接将结果集中对应的减权权限删除
                            resultMap.remove(key);
                            continue;
                        }

                        // 非包含下级，需要看下级维度
                        Set<String> vvSet = resultMap.get(key);
                        if (null == vvSet || vvSet.isEmpty()) {
                            continue;
                        }
                        vvSet.removeAll(oneFuncDim.getValue());
                        resultMap.put(key, vvSet);
                    }
                }
            }

        }

        // 如果结果集为空直接返回
        if (null == resultMap || resultMap.isEmpty()) {
            return new HashSet<>(8);
        }

        // 组装返回结果集
        Set<String> appIdSet = new HashSet<>(8);
        // Each surviving key is split back into its parts, and only the first part, the app id,
        // goes into the result.
        for (Map.Entry<String, Set<String>> result : resultMap.entrySet()) {
            String key = result.getKey();
            if (StringUtils.isEmpty(key)) {
                continue;
            }
            // String.split drops trailing empty strings, so a key such as "A@@E@@" yields two
            // parts; that key, an empty key, or any other count than three contributes no app.
            String[] split = key.split("@@");
            // appId @@ entNum @@ permId
            if (null == split || !Objects.equals(3, split.length)) {
                continue;
            }

            // 如果只查权限项，增加
            if (justPermItem) {
                // In both key-only modes every surviving key counts, because its stored value is
                // null by design.
                appIdSet.add(split[0]);
                continue;
            }

            if (queriedHasIncludeSub) {
                // 有包含下级，无需下级维度
                appIdSet.add(split[0]);
                continue;
            }

            // 下级维度项非空才放入
            Set<String> value = result.getValue();
            // An empty set means every sub-dimension value of that key was removed, so the key no
            // longer grants its app.
            if (null == value || value.isEmpty()) {
                continue;
            }

            if (!appIdSet.contains(split[0])) {
                // 不包含才放入
                appIdSet.add(split[0]);
            }

        }
        // The set can be much smaller than resultMap because many keys share the same app id.
        return appIdSet;

    }

    /**
     * 获取用户权限项信息
     */
    private static Map<String, Object> getPermLevelHashParaMap(GetPermLevelHashReq req) {
        // Defaults go in first, so a failure below still leaves empty lists, false and the
        // request. Those produce an empty app set.
        Map<String, Object> paraMap = new HashMap<>(8);
        List<PermLevelHash> addPermLevelHashList = new ArrayList<>(8);
        List<PermLevelHash> removePermLevelHashList = new ArrayList<>(8);
        // These list objects are filled in place. If a lookup in the try blocks fails, both lists
        // are cleared, while queriedHasIncludeSub stays false.
        paraMap.put("addPermLevelHashList", addPermLevelHashList);
        paraMap.put("removePermLevelHashList", removePermLevelHashList);
        paraMap.put("queriedHasIncludeSub", false);
        paraMap.put("getPermLevelHashReq", req);
        // req is shared with every task submitted below, so the role ids must be in place before
        // the first submit.
        Long userId = req.getUserId();

        if (!PermCommonUtil.isEnableSingleBizRole()) {
            // 准备业务角色
            Set<Long> bizRoleIds = BizRoleFunPermService.getUserBizRoleIDs(userId);
            // Every helper below reads the business-role ids from this same req object on other
            // threads, so setting them here, before any submit, is what makes the lookups see
            // them.
            req.setBusiRoleIdSet(bizRoleIds);
        } else {
            Set<Long> bizRoleIds = new HashSet<>(8);
            String selBizRole = UserBizRoleCache.getSelBizRole(userId);
            // In single mode with no selected role, req keeps whatever business-role set the
            // caller supplied.
            if (StringUtils.isNotEmpty(selBizRole)) {
                bizRoleIds.add(Long.valueOf(selBizRole));
                req.setBusiRoleIdSet(bizRoleIds);
            }
        }

        // 业务角色禁用权限
        Callable<PermLevelHash> busiRoleDisPermCallable = new Callable<PermLevelHash>() {
            @Override
            public PermLevelHash call() throws Exception {
                return PermBusiRoleHelper.getDisPermLevelHash(req);
            }
        };
        // The three business-role lookups are submitted in both modes; only the direct and
        // common-role lookups depend on the switch.
        Future<PermLevelHash> busiRoleDisPermFuture = pool.submit(busiRoleDisPermCallable, RequestContext.get());

        // 业务角色分配的通用角色权限
        Callable<PermLevelHash> busiRoleCommRolePermLevelHashCallable = new Callable<PermLevelHash>() {
            @Override
            public PermLevelHash call() throws Exception {
                return PermBusiRoleHelper.getCommRolePermLevelHash(req);
            }
        };
        Future<PermLevelHash> busiRoleCommRolePermLevelHashFuture =
            pool.submit(busiRoleCommRolePermLevelHashCallable, RequestContext.get());

        // 业务角色功能权限
        Callable<PermLevelHash> busiRoleBcPermLevelHashCallable = new Callable<PermLevelHash>() {
            @Override
            public PermLevelHash call() throws Exception {
                return PermBusiRoleHelper.getBcPermLevelHash(req);
            }
        };
        Future<PermLevelHash> busiRoleBcPermLevelHashFuture =
            pool.submit(busiRoleBcPermLevelHashCallable, RequestContext.get());

        // 未开启独立业务角色才去获取通用角色信息
        if (!PermCommonUtil.isEnableSingleBizRole()) {
            // 用户直接分配的权限项
            Callable<PermLevelHash> userDirectAssignPermCallable = new Callable<PermLevelHash>() {
                @Override
                public PermLevelHash call() throws Exception {
                    return DirectAuthorizeHelper.getPermLevelHash(req);
                }
            };
            Future<PermLevelHash> userDirectAssignPermFuture =
                pool.submit(userDirectAssignPermCallable, RequestContext.get());

            // 用户直接分配的权限禁用的权限项
            Callable<PermLevelHash> userDirectDisPermCallable = new Callable<PermLevelHash>() {
                @Override
                public PermLevelHash call() throws Exception {
                    return DirectDisFunHelper.getPermLevelHash(req);
                }
            };
            Future<PermLevelHash> userDirectDisPermFuture =
                pool.submit(userDirectDisPermCallable, RequestContext.get());

            // 用户直接分配的通用角色权限项
            Callable<PermLevelHash> commRolePermCallable = new Callable<PermLevelHash>() {
                @Override
                public PermLevelHash call() throws Exception {
                    return PermRoleHelper.getPermLevelHash(req);
                }
            };
            Future<PermLevelHash> commRolePermFuture = pool.submit(commRolePermCallable, RequestContext.get());

            // Each get blocks in turn. A failed task, or a null PermLevelHash from any helper,
            // throws here and ends in the catch, which empties both lists so the app set comes out
            // empty.
            try {
                // 用户直接权限分配
                PermLevelHash userDirectPermLevelHash = userDirectAssignPermFuture.get();
                // A hash with a null or empty funcDimMap stays out of the lists but is still read
                // below for its include-sub flag.
                if (null != userDirectPermLevelHash.getFuncDimMap()
                    && !userDirectPermLevelHash.getFuncDimMap().isEmpty()) {
                    addPermLevelHashList.add(userDirectPermLevelHash);
                }

                // 用户通用角色
                PermLevelHash commRolePermLevelHash = commRolePermFuture.get();
                if (null != commRolePermLevelHash.getFuncDimMap()
                    && !commRolePermLevelHash.getFuncDimMap().isEmpty()) {
                    addPermLevelHashList.add(commRolePermLevelHash);
                }

                // 业务角色通用角色
                PermLevelHash busiRoleCommRolePermLevelHash = busiRoleCommRolePermLevelHashFuture.get();
                if (null != busiRoleCommRolePermLevelHash.getFuncDimMap()
                    && !busiRoleCommRolePermLevelHash.getFuncDimMap().isEmpty()) {
                    addPermLevelHashList.add(busiRoleCommRolePermLevelHash);
                }

                // 业务角色的功能权限项
                PermLevelHash busiRoleBcPermLevelHash = busiRoleBcPermLevelHashFuture.get();
                if (null != busiRoleBcPermLevelHash.getFuncDimMap()
                    && !busiRoleBcPermLevelHash.getFuncDimMap().isEmpty()) {
                    addPermLevelHashList.add(busiRoleBcPermLevelHash);
                }

                // 用户禁用的权限项
                PermLevelHash userDisPermLevelHash = userDirectDisPermFuture.get();
                // Disabled items go to the removal list, which merge2GetAppIdSet subtracts after
                // all additions.
                if (null != userDisPermLevelHash.getFuncDimMap() && !userDisPermLevelHash.getFuncDimMap().isEmpty()) {
                    removePermLevelHashList.add(userDisPermLevelHash);
                }
                // 业务角色禁用的权限项
                PermLevelHash busiRoleDisPermLevelHash = busiRoleDisPermFuture.get();
                if (null != busiRoleDisPermLevelHash.getFuncDimMap()
                    && !busiRoleDisPermLevelHash.getFuncDimMap().isEmpty()) {
                    removePermLevelHashList.add(busiRoleDisPermLevelHash);
                }

                // 记录是否有包含下级
                boolean queriedHasIncludeSub = userDirectPermLevelHash.isHasIncludeSub()
                    || commRolePermLevelHash.isHasIncludeSub() || busiRoleCommRolePermLevelHash.isHasIncludeSub()
                    || busiRoleBcPermLevelHash.isHasIncludeSub() || userDisPermLevelHash.isHasIncludeSub()
                    || busiRoleDisPermLevelHash.isHasIncludeSub();

                // These puts store the same list objects that were already in the map; only the
                // include-sub flag is a new value.
                paraMap.put("addPermLevelHashList", addPermLevelHashList);
                paraMap.put("removePermLevelHashList", removePermLevelHashList);
                paraMap.put("queriedHasIncludeSub", queriedHasIncludeSub);
            } catch (Exception e) {
                log.error("UserAppPermService.getPermLevelHashParaMap error", e);
                // After a failure the flag keeps its default of false, and the cleared lists
                // produce an empty app set.
                addPermLevelHashList.clear();
                removePermLevelHashList.clear();
            }

            // 开启独立业务角色则只获取业务角色的通用角色、功能权限和禁用权限信息
        } else {

            // Single mode waits only for the three business-role futures, and the include-sub flag
            // comes from those three alone.
            try {
                // 业务角色通用角色
                PermLevelHash busiRoleCommRolePermLevelHash = busiRoleCommRolePermLevelHashFuture.get();
                if (null != busiRoleCommRolePermLevelHash.getFuncDimMap()
                    && !busiRoleCommRolePermLevelHash.getFuncDimMap().isEmpty()) {
                    addPermLevelHashList.add(busiRoleCommRolePermLevelHash);
                }

                // 业务角色的功能权限项
                PermLevelHash busiRoleBcPermLevelHash = busiRoleBcPermLevelHashFuture.get();
                if (null != busiRoleBcPermLevelHash.getFuncDimMap()
                    && !busiRoleBcPermLevelHash.getFuncDimMap().isEmpty()) {
                    addPermLevelHashList.add(busiRoleBcPermLevelHash);
                }

                // 业务角色禁用的权限项
                PermLevelHash busiRoleDisPermLevelHash = busiRoleDisPermFuture.get();
                if (null != busiRoleDisPermLevelHash.getFuncDimMap()
                    && !busiRoleDisPermLevelHash.getFuncDimMap().isEmpty()) {
                    removePermLevelHashList.add(busiRoleDisPermLevelHash);
                }

                // 记录是否有包含下级
                boolean queriedHasIncludeSub = busiRoleCommRolePermLevelHash.isHasIncludeSub()
                    || busiRoleBcPermLevelHash.isHasIncludeSub() || busiRoleDisPermLevelHash.isHasIncludeSub();

                paraMap.put("addPermLevelHashList", addPermLevelHashList);
                paraMap.put("removePermLevelHashList", removePermLevelHashList);
                paraMap.put("queriedHasIncludeSub", queriedHasIncludeSub);
            } catch (Exception e) {
                log.error("UserAppPermService.getPermLevelHashParaMap single busirole error", e);
                addPermLevelHashList.clear();
                removePermLevelHashList.clear();
            }

        }

        return paraMap;
    }

    /**
     * 从结果中去掉禁用的权限
     */
    private static void removeDisFunPerm(Map<String, Map<String, Set<String>>> returnPermMap,
        Map<String, Map<String, Set<String>>> map) {
        // Subtracts disabled items from returnPermMap in place, pruning emptied entities and apps.
        // Example: result {A:{E:{p1,p2}}} with disabled {A:{E:{p2}}} becomes {A:{E:{p1}}}; with
        // disabled {A:{E:{p1,p2}}} the entity and then app A are removed.
        if (CollectionUtils.isEmpty(map)) {
            return;
        }

        for (Map.Entry<String, Map<String, Set<String>>> disPermEntry : map.entrySet()) {
            String appId = disPermEntry.getKey();
            Map<String, Set<String>> returnEntNumPermItemMap = returnPermMap.get(appId);
            // An app that is disabled but absent from the result has nothing to subtract; the
            // removal at the end then does nothing.
            if (returnEntNumPermItemMap != null) {
                // 用户禁用的权限
                Map<String, Set<String>> entNumPermItemMap = disPermEntry.getValue();
                for (Map.Entry<String, Set<String>> disEntityEntry : entNumPermItemMap.entrySet()) {
                    // 禁用的权限
                    Set<String> disPermItemSet = disEntityEntry.getValue();
                    // 权限清单
                    Set<String> returnPermItemSet = returnEntNumPermItemMap.get(disEntityEntry.getKey());
                    // 如果权限清单为空，去掉该实体
                    if (returnPermItemSet == null || returnPermItemSet.isEmpty()) {
                        returnEntNumPermItemMap.remove(disEntityEntry.getKey());
                        continue;
                    }

                    // removeAll mutates the item set held inside returnPermMap directly, so no put
                    // is needed afterwards.
                    returnPermItemSet.removeAll(disPermItemSet);
                    if (returnPermItemSet == null || returnPermItemSet.isEmpty()) {
                        returnEntNumPermItemMap.remove(disEntityEntry.getKey());
                    }
                }
            }

            // 移除没有实体的应用
            if (returnEntNumPermItemMap == null || returnEntNumPermItemMap.isEmpty()) {
                returnPermMap.remove(appId);
            }
        }

    }
    
    /**
     * 合并权限,第一个map是需要合并的部分，第二个map是结果
     */
    private static void mergePerm(Map<String, Map<String, Set<String>>> map,
        Map<String, Map<String, Set<String>>> returnPermMap) {
        // Unions map into returnPermMap in place. Example: result {A:{E:{p1}}} with source
        // {A:{E:{p2},F:{p3}}} becomes {A:{E:{p1,p2},F:{p3}}}.
        if (CollectionUtils.isEmpty(map)) {
            return;
        }

        // 遍历需要合并的数据
        for (Map.Entry<String, Map<String, Set<String>>> entry : map.entrySet()) {
            // 应用Id
            String appId = entry.getKey();
            // 实体编号：权限项ID
            Map<String, Set<String>> entNumPermItemMap = entry.getValue();
            // An app not yet in the result receives the source's inner map object itself, so a
            // later merge for that app adds into that same map.
            Map<String, Set<String>> returnEntNumPermItemMap = returnPermMap.get(appId);
            
            if (returnEntNumPermItemMap == null) {
                returnPermMap.put(appId, entNumPermItemMap);
                continue;
            }
            
            // 合并同一实体的权限项
            entNumPermItemMap.forEach((entityNum, permItemList) -> {
                // Map.merge stores the source set by reference when the entity is new and
                // otherwise adds its items into the existing set, which is mutated rather than
                // replaced.
                returnEntNumPermItemMap.merge(entityNum, permItemList, (returnPermItemList, permItemList2) -> {
                    returnPermItemList.addAll(permItemList2);
                    return returnPermItemList;
                });
            });
        }
    }

    /**
     * 获取某人的通用角色权限
     */
    @Deprecated
    public static Map<String, Map<String, Set<String>>> getCommRoleAppPermWithOutOrg(long userId) {
        // 查询通用角色Id集
        Map<String, Object> commParam = new HashMap<String, Object>(8);
        // The query options go to PermRoleHelper as a keyed map, and the role ids come back under
        // "roleIdSet" as strings.
        commParam.put("queryType", "getRoleIdSet");
        commParam.put("userId", userId);
        commParam.put("enable", "1");
        commParam.put("selectTPermRole", "1");
        commParam.put("selectTSecUserGroupStaff", "1");
        Map<String, Object> curOrgDimCommMap = PermRoleHelper.getCommRoleInfoMap(commParam);
        if (CollectionUtils.isEmpty(curOrgDimCommMap)) {
            return new HashMap<String, Map<String, Set<String>>>(1);
        }
        // Both an empty info map and an empty role set end in an empty result before any SQL is
        // built.
        Set<String> commRoleIds = (Set<String>)curOrgDimCommMap.get("roleIdSet");
        if (CollectionUtils.isEmpty(commRoleIds)) {
            return new HashMap<String, Map<String, Set<String>>>(1);
        }

        if (commRoleIds == null || commRoleIds.isEmpty()) {
            return new HashMap<String, Map<String, Set<String>>>();
        } else {
            List<String> commRoleIdList = new ArrayList<String>();
            commRoleIdList.addAll(commRoleIds);
            // Each id is wrapped in quotes and followed by a comma, and the last comma is deleted
            // before the closing parenthesis; ids X and Y give "IN ('X','Y' )". The checks above
            // ensure the list is never empty.
            StringBuilder sqlSB = new StringBuilder(
                "SELECT DISTINCT RPD.FBIZAPPID,RPD.FENTITYTYPEID,RPD.FPERMITEMID ");
            sqlSB.append(" FROM T_PERM_ROLEPERMDETIAL RPD ");
            sqlSB.append(" WHERE RPD.FROLEID IN (");
            for (int i = 0; i < commRoleIdList.size(); ++i) {
                sqlSB.append('\'').append(commRoleIdList.get(i)).append("',");
            }
            sqlSB.deleteCharAt(sqlSB.length() - 1);
            sqlSB.append(" )");

            // Rows with any empty column are skipped, and the nested computeIfAbsent calls build
            // appId to entity number to item ids, with duplicates collapsed by the sets.
            return DB.query(DBRoute.permission, sqlSB.toString(),
                new ResultSetHandler<Map<String, Map<String, Set<String>>>>() {
                    @Override
                    public Map<String, Map<String, Set<String>>> handle(ResultSet rs) throws Exception {
                        Map<String, Map<String, Set<String>>> map =
                            new HashMap<String, Map<String, Set<String>>>(32);
                        while (rs.next()) {
                            String appId = rs.getString("FBIZAPPID");
                            String entNum = rs.getString("FENTITYTYPEID");
                            String permItemID = rs.getString("FPERMITEMID");
                            if (StringUtils.isNotEmpty(appId) && StringUtils.isNotEmpty(entNum)
                                && StringUtils.isNotEmpty(permItemID)) {
                                Map<String, Set<String>> entNumPermItemIdMap = map.computeIfAbsent(appId,
                                    k -> new HashMap<String, Set<String>>(32));
                                Set<String> permItemIdSet = entNumPermItemIdMap.computeIfAbsent(entNum,
                                    k -> new HashSet<String>(16));
                                permItemIdSet.add(permItemID);
                            }

                        }
                        return map;
                    }
                });
        }

    }

    /**
     * 获取某人的业务角色权限并合并结果
     */
    @Deprecated
    public static Map<String, Map<String, Set<String>>> getBizRolePermWithOutOrg(long userId, Set<Long> bizRoleIds) {
        // Wraps the ids in a request; the overload below reads only the business-role set from it.
        return getBizRolePermWithOutOrg(new GetPermLevelHashReq(userId, null, bizRoleIds, true));
    }

    @Deprecated
    public static Map<String, Map<String, Set<String>>> getBizRolePermWithOutOrg(final GetPermLevelHashReq req) {
        // An empty or null role set returns an empty map without touching the pool or the
        // database.
        Set<Long> bizRoleIds = req.getBusiRoleIdSet();

        if (bizRoleIds == null || bizRoleIds.isEmpty()) {
            return new HashMap<String, Map<String, Set<String>>>();
        }
        // 业务角色分配的权限
        Callable<Map<String, Map<String, Set<String>>>> bizRoleDirectAssignPermCallable =
            new Callable<Map<String, Map<String, Set<String>>>>() {
                @Override
                public Map<String, Map<String, Set<String>>> call() throws Exception {
                    // The direct-assignment query runs on the pool while the linked common-role
                    // query runs on this thread.
                    return getBizRoleDirectAssignPermPermWithOutOrg(bizRoleIds);
                }
            };
        Future<Map<String, Map<String, Set<String>>>> bizRoleDirectAssignPermFuture =
            pool.submit(bizRoleDirectAssignPermCallable, RequestContext.get());

        // 业务角色关联的通用角色权限

        Map<String, Map<String, Set<String>>> bizCommRolePermMap = getBizRoleCommRolePermWithOutOrg(bizRoleIds);
        // The common-role map is the accumulator; when it is empty the direct-assignment map is
        // returned as is instead.
        Map<String, Map<String, Set<String>>> returnPermMap = bizCommRolePermMap;

        try {
            // 业务角色直接分配的权限
            Map<String, Map<String, Set<String>>> bizRoleDirectAssignPerm = bizRoleDirectAssignPermFuture.get();
            if (returnPermMap == null || returnPermMap.isEmpty()) {
                returnPermMap = bizRoleDirectAssignPerm;
            } else {
                mergePerm(bizRoleDirectAssignPerm, returnPermMap);
            }
        } catch (Exception e) {
            // On failure only the stack frames are logged and the common-role part is returned
            // alone.
            log.error(Arrays.toString(e.getStackTrace()));
        }
        return returnPermMap;
    }

    /**
     * 获取业务角色对应的禁用权限项
     */
    private static Map<String, Map<String, Set<String>>> getBizRoleDisPermPermWithOutOrg(Set<Long> bizRoleIds) {
        // Reads disabled items of the given business roles from T_PERM_BIZROLEDISPERM, matched on
        // FID, into the same appId to entity to items shape.
        if (bizRoleIds == null || bizRoleIds.isEmpty()) {
            return new HashMap<String, Map<String, Set<String>>>(8);
        } else {
            List<Long> bizRoleIdList = new ArrayList<Long>();
            bizRoleIdList.addAll(bizRoleIds);
            StringBuilder sqlSB = new StringBuilder(
                "SELECT DISTINCT PBDP.FBIZAPPID,PBDP.FENTITYTYPEID,PBDP.FPERMITEMID "
                    + "FROM T_PERM_BIZROLEDISPERM PBDP ");
            sqlSB.append(" WHERE PBDP.FID IN (");
            // The numeric Long ids are written inside quotes, like the string ids in the other
            // queries.
            for (int i = 0; i < bizRoleIdList.size(); ++i) {
                sqlSB.append('\'').append(bizRoleIdList.get(i)).append("',");
            }
            sqlSB.deleteCharAt(sqlSB.length() - 1);
            sqlSB.append(" )");
            return DB.query(DBRoute.permission, sqlSB.toString(),
                new ResultSetHandler<Map<String, Map<String, Set<String>>>>() {
                    @Override
                    public Map<String, Map<String, Set<String>>> handle(ResultSet rs) throws Exception {
                        Map<String, Map<String, Set<String>>> disPermMap =
                            new HashMap<String, Map<String, Set<String>>>(64);
                        while (rs.next()) {
                            String appId = rs.getString("FBIZAPPID");
                            String entNum = rs.getString("FENTITYTYPEID");
                            String permItemID = rs.getString("FPERMITEMID");
                            if (StringUtils.isNotEmpty(appId) && StringUtils.isNotEmpty(entNum)
                                && StringUtils.isNotEmpty(permItemID)) {
                                Map<String, Set<String>> entNumPermItemIdMap = disPermMap.computeIfAbsent(appId,
                                    k -> new HashMap<String, Set<String>>(64));
                                Set<String> permItemIdSet =
                                    entNumPermItemIdMap.computeIfAbsent(entNum, k -> new HashSet<String>(10));
                                permItemIdSet.add(permItemID);
                            }
                        }
                        return disPermMap;
                    }
                });
        }
    }

    /**
     * 获取业务角色直接赋予的权限项
     */
    @Deprecated
    private static Map<String, Map<String, Set<String>>>
        getBizRoleDirectAssignPermPermWithOutOrg(Set<Long> bizRoleIds) {

        if (bizRoleIds == null || bizRoleIds.isEmpty()) {
            return new HashMap<String, Map<String, Set<String>>>(8);
        } else {
            List<Long> bizRoleIdList = new ArrayList<Long>();
            bizRoleIdList.addAll(bizRoleIds);
            // There is no DISTINCT here; duplicate rows collapse in the item sets instead.
            StringBuilder sqlSB = new StringBuilder(
                "SELECT PBP.FBIZAPPID, PBP.FENTITYTYPEID, PBP.FPERMITEMID FROM T_PERM_BIZROLEPERM PBP ");
            sqlSB.append(" WHERE  PBP.FID IN (");
            for (int i = 0; i < bizRoleIdList.size(); ++i) {
                sqlSB.append('\'').append(bizRoleIdList.get(i)).append("',");
            }
            sqlSB.deleteCharAt(sqlSB.length() - 1);
            sqlSB.append(" )");
            return DB.query(DBRoute.permission, sqlSB.toString(),
                new ResultSetHandler<Map<String, Map<String, Set<String>>>>() {
                    @Override
                    public Map<String, Map<String, Set<String>>> handle(ResultSet rs) throws Exception {
                        Map<String, Map<String, Set<String>>> disPermMap =
                            new HashMap<String, Map<String, Set<String>>>(32);
                        while (rs.next()) {
                            String appId = rs.getString("FBIZAPPID");
                            String entNum = rs.getString("FENTITYTYPEID");
                            String permItemID = rs.getString("FPERMITEMID");
                            if (StringUtils.isNotEmpty(appId) && StringUtils.isNotEmpty(entNum)
                                && StringUtils.isNotEmpty(permItemID)) {
                                Map<String, Set<String>> entNumPermItemIdMap = disPermMap.computeIfAbsent(appId,
                                    k -> new HashMap<String, Set<String>>(64));
                                Set<String> permItemIdSet =
                                    entNumPermItemIdMap.computeIfAbsent(entNum, k -> new HashSet<String>(10));
                                permItemIdSet.add(permItemID);
                            }
                        }
                        return disPermMap;
                    }
                });
        }

    }

    /**
     * 获取业务角色关联的已启用通用角色的权限
     */
    @Deprecated
    private static Map<String, Map<String, Set<String>>> getBizRoleCommRolePermWithOutOrg(Set<Long> bizRoleIds) {
        if (bizRoleIds == null || bizRoleIds.isEmpty()) {
            return new HashMap<String, Map<String, Set<String>>>(8);
        } else {
            List<Long> bizRoleIdList = new ArrayList<Long>();
            bizRoleIdList.addAll(bizRoleIds);
            // Works in two steps: first the enabled common roles (FENABLE='1') linked to the
            // business roles, then the permission details of those common roles; an empty first
            // step ends with an empty map.
            StringBuilder sqlSB = new StringBuilder(
                "SELECT DISTINCT PBC.FROLEID ROLEID FROM T_PERM_ROLE PR INNER JOIN T_PERM_BIZROLECOMROLE PBC ON PR.FID=PBC.FROLEID");
            sqlSB.append(" WHERE PR.FENABLE='1' ");
            sqlSB.append(" AND  PBC.FID IN (");
            for (int i = 0; i < bizRoleIdList.size(); ++i) {
                sqlSB.append('\'').append(bizRoleIdList.get(i)).append("',");
            }
            sqlSB.deleteCharAt(sqlSB.length() - 1);
            sqlSB.append(" )");

            List<String> commonRoleIds =
                DB.query(DBRoute.permission, sqlSB.toString(), new ResultSetHandler<List<String>>() {
                    @Override
                    public List<String> handle(ResultSet rs) throws Exception {
                        List<String> commonRoleId = new ArrayList<String>(50);
                        while (rs.next()) {
                            String roleId = rs.getString("ROLEID");
                            // Null role ids are skipped so the second IN list contains only real
                            // ids.
                            if (roleId != null) {
                                commonRoleId.add(roleId);
                            }
                        }
                        return commonRoleId;
                    }
                });
            if (commonRoleIds == null || commonRoleIds.isEmpty()) {
                return new HashMap<String, Map<String, Set<String>>>(8);
            } else {
                // sqlSB is reused for the second query by assigning a new builder, so nothing from
                // the first statement carries over.
                sqlSB = new StringBuilder("SELECT DISTINCT RPD.FBIZAPPID,RPD.FENTITYTYPEID,RPD.FPERMITEMID ");
                sqlSB.append(" FROM T_PERM_ROLEPERMDETIAL RPD ");
                sqlSB.append(" WHERE  RPD.FROLEID IN (");
                for (int i = 0; i < commonRoleIds.size(); ++i) {
                    sqlSB.append('\'').append(commonRoleIds.get(i)).append("',");
                }
                sqlSB.deleteCharAt(sqlSB.length() - 1);
                sqlSB.append(" )");
                return DB.query(DBRoute.permission, sqlSB.toString(),
                    new ResultSetHandler<Map<String, Map<String, Set<String>>>>() {
                        @Override
                        public Map<String, Map<String, Set<String>>> handle(ResultSet rs) throws Exception {
                            Map<String, Map<String, Set<String>>> map =
                                new HashMap<String, Map<String, Set<String>>>(32);
                            while (rs.next()) {
                                String appId = rs.getString("FBIZAPPID");
                                String entNum = rs.getString("FENTITYTYPEID");
                                String permItemID = rs.getString("FPERMITEMID");
                                if (StringUtils.isNotEmpty(appId) && StringUtils.isNotEmpty(entNum)
                                    && StringUtils.isNotEmpty(permItemID)) {
                                    Map<String, Set<String>> entNumPermItemIdMap = map.computeIfAbsent(appId,
                                        k -> new HashMap<String, Set<String>>(64));
                                    Set<String> permItemIdSet =
                                        entNumPermItemIdMap.computeIfAbsent(entNum, k -> new HashSet<String>(10));
                                    permItemIdSet.add(permItemID);
                                }

                            }
                            return map;
                        }
                    });
            }
        }

    }

    /**
     * 获取某人的直接分配权限
     */
    @Deprecated
    public static Map<String, Map<String, Set<String>>> getUserDirectAssignPermWithOutOrg(long userId) {
        // Delegates unchanged to DirectAuthorizeHelper.
        return DirectAuthorizeHelper.getUserDirectAssignPermWithOutOrg(userId);
    }

    /**
     * 获取禁用的权限
     */
    @Deprecated
    public static Map<String, Map<String, Set<String>>> getUserDisPermWithOutOrg(long userId) {
        // Reads the user's disabled items with a bound parameter; the columns are aliased, so the
        // handler reads the DFP_ names.
        StringBuilder sqlSB = new StringBuilder().append(
            "SELECT DISTINCT DFP.FBIZAPPID DFP_APPID, DFP.FENTITYTYPEID DFP_ENTNUM, DFP.FPERMITEMID DFP_PERMITEMID")
            .append(" FROM T_PERM_DISFUNPERM DFP").append(" WHERE DFP.FUSERID = ? ");
        Object[] params = new Object[] {userId};
        return DB.query(DBRoute.permission, sqlSB.toString(), params,
            new ResultSetHandler<Map<String, Map<String, Set<String>>>>() {
                @Override
                public Map<String, Map<String, Set<String>>> handle(ResultSet rs) throws Exception {
                    Map<String, Map<String, Set<String>>> map = new HashMap<String, Map<String, Set<String>>>(32);
                    while (rs.next()) {
                        String appId = rs.getString("DFP_APPID");
                        String entNum = rs.getString("DFP_ENTNUM");
                        String permItemID = rs.getString("DFP_PERMITEMID");
                        if (StringUtils.isNotEmpty(appId) && StringUtils.isNotEmpty(entNum)
                            && StringUtils.isNotEmpty(permItemID)) {
                            Map<String, Set<String>> entNumPermItemIdMap =
                                map.computeIfAbsent(appId, k -> new HashMap<String, Set<String>>(64));
                            Set<String> permItemIdSet =
                                entNumPermItemIdMap.computeIfAbsent(entNum, k -> new HashSet<String>(10));
                            permItemIdSet.add(permItemID);
                        }
                    }
                    return map;
                }
            });
    }

    /**
     * 根据拥有的所有角色的最小生效失效日期获取缓存过期时间
     * 
     * @return int 秒
     */
    public static int getAppCacheExp(long userId) {

        // 未启用生效失效日期则直接返回0
        if (!PermCommonUtil.isEnableValidateTime()) {
            // With validity dates off, 0 is returned without any query.
            return 0;
        }

        // 业务角色的最小生效日期
        String bizMinStartSql =
            "SELECT MIN(PUB.FSTARTTIME) MIN_STARTTIME FROM T_PERM_USERBIZROLE PUB WHERE PUB.FUSERID=? AND NOW() < PUB.FSTARTTIME";
        // Both business-role queries consider only times still in the future (NOW() < time), so
        // MIN finds the next upcoming start or end, and with no such row the value is null and no
        // date results.
        Object[] params = new Object[] {userId};

        Date bizMinStartDate = null;
        Date bizMinEndDate = null;
        Date commRoleMinStartDate = null;
        Date commRoleMinEndDate = null;
        try {
            bizMinStartDate = DB.query(DBRoute.permission, bizMinStartSql, params, new ResultSetHandler<Date>() {
                @Override
                public Date handle(ResultSet rs) throws Exception {
                    Date minStartTime = null;
                    while (rs.next()) {
                        // The first 19 characters are parsed as yyyy-MM-dd HH:mm:ss, so a shorter
                        // value throws and ends in the catch below.
                        String MIN_STARTTIME = rs.getString("MIN_STARTTIME");
                        minStartTime =
                            StringUtils.isEmpty(MIN_STARTTIME) ? null
                                : DateUtil.toDate(MIN_STARTTIME.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
                    }
                    return minStartTime;
                }
            });

            // 业务角色的最小失效日期
            String bizMinEndTimeSql =
                "SELECT MIN(PUB.FENDTIME) MIN_ENDTIME FROM T_PERM_USERBIZROLE PUB WHERE PUB.FUSERID=? AND NOW() < PUB.FENDTIME";

            bizMinEndDate = DB.query(DBRoute.permission, bizMinEndTimeSql, params, new ResultSetHandler<Date>() {
                @Override
                public Date handle(ResultSet rs) throws Exception {
                    Date minEndDate = null;
                    while (rs.next()) {
                        String MIN_ENDTIME = rs.getString("MIN_ENDTIME");
                        minEndDate =
                            StringUtils.isEmpty(MIN_ENDTIME) ? null
                                : DateUtil.toDate(MIN_ENDTIME.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
                    }
                    return minEndDate;
                }
            });

            // The common-role start and end minimums come from UserHelper, with the three extra
            // arguments passed as null.
            commRoleMinStartDate = UserHelper.getCommRoleMinStartTimeByUserId(userId, null, null, null);
            commRoleMinEndDate = UserHelper.getCommRoleMinEndTimeByUserId(userId, null, null, null);

        } catch (Exception e) {
            // A failure keeps the dates read before it and leaves the rest null; the method still
            // goes on to compute a lifetime.
            log.error(e);
        }

        List<Date> dateList =
            Arrays.asList(bizMinStartDate, bizMinEndDate, commRoleMinStartDate, commRoleMinEndDate);
        // Nulls are filtered out, and the earliest of up to four dates decides the lifetime.
        Optional<Date> minDate = dateList.stream().filter(x -> x != null).min((o1, o2) -> o1.compareTo(o2));

        // 默认使用缓存的过期时间
        Integer expTime = CacheMrg.getExpireTime();
        // Example, if getExpireTime returns 300: a date 90.4 s ahead gives 90400 ms, then 90 s,
        // which is below 300, so 90 is returned. A date under one second ahead gives 0 and becomes
        // 1, and a date 1000 s ahead keeps 300.
        if (minDate.isPresent()) {
            // 与当前时间秒数的差值为缓存过期的秒数
            Long expLongTime = minDate.get().getTime() - Instant.now().toEpochMilli();
            // Integer division truncates, so any fraction of a second is dropped.
            expLongTime = expLongTime / 1000;
            Integer expIntTime = expLongTime.intValue();
            // 如果缓存剩余过期秒数小于等于0，则缓存剩余时间设置为1s
            if (expIntTime <= 0) {
                expTime = 1;
                // 如果剩余秒数小于默认的缓存过期时间，则使用剩余秒数
            } else if (expIntTime > 0 && expIntTime < CacheMrg.getExpireTime()) {
                expTime = expIntTime;
            }

        }

        // With no upcoming date at all, the default from CacheMrg is returned.
        return expTime;
    }

}
