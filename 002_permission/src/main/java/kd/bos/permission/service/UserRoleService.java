/*
 * Validates and applies batches of role, user and isolation-dimension assignments as
 * perm_userrole_multype records. roleAssignUserDim takes requests grouped by role and dimension
 * type, and userAssignDimRole takes requests grouped by user; UADRReq2RAURReq regroups the latter
 * so both go through userRoleDimAssign. userRoleDimAssignCheck loads the referenced roles, users
 * and dimension records in batches, skips bad entries while appending a message for each to one
 * shared StringBuilder, and returns de-duplicated maps keyed by role@@user@@dim@@dimType.
 * userRoleDimAssign matches those keys against stored rows to decide inserts, updates and deletes,
 * writes them in a new transaction and clears permission caches. A permission log record is then
 * written when enabled, and the accumulated messages travel back inside the PermResult.
 */
package kd.bos.permission.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.UserHasPermOrgCache;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.OrgUserHelper;
import kd.bos.permission.cache.model.PermUserRole;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.PermLogUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.req.DimRoleReq;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.RoleAssignUserDimReq;
import kd.bos.permission.model.perm.req.UserAssignDimRoleReq;
import kd.bos.permission.model.perm.req.UserDimReq;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 用户分配角色服务
 */
public class UserRoleService {

    private final static Log log = LogFactory.getLog(UserRoleService.class);

    /**
     * Resource project name passed to ResManager.loadKDString so every validation message is
     * loaded in the request's language.
     */
    private final static String SYSTERM_TYPE = "bos-mservice-permission";


    /**
     * Returns a map of named collections: purAddMap and purDelMap from composite key to
     * {includeSub, startTime, endTime}, the distinct role ids, user ids, dim ids and dim types
     * used on each side, and resultMsg. A bad request or entry is skipped with a message instead
     * of failing the batch; the caller decides what to do when nothing valid remains.
     */
    private static Map<String, Object> userRoleDimAssignCheck(List<RoleAssignUserDimReq> reqList){
        Map<String, Object> map = new HashMap<>(8);

        String lineSep = System.getProperty("line.separator");
        StringBuilder resultMsg = new StringBuilder();

        // Null or empty input still returns every key with an empty collection, so the caller's
        // casts and isEmpty checks work unchanged; the caller then throws with this message.
        if(CollectionUtils.isEmpty(reqList)){
            //参数%1$s为空。%2$s
            resultMsg.append(String.format(ResManager.loadKDString("参数%1$s为空。%2$s", "UserRoleService_0", SYSTERM_TYPE), "reqList", lineSep));
            log.error("UserRoleService.userRoleDimAssignCheck, {}", resultMsg);

            //组装返回的对象
            map.put("purAddMap", new HashMap<String, Object[]>(1));
            map.put("addRoleIds", new HashSet<String>(1));
            map.put("addUserIds", new HashSet<Long>(1));
            map.put("addDimIds", new HashSet<Long>(1));
            map.put("addDimTypes", new HashSet<String>(1));

            map.put("purDelMap", new HashMap<String, Object[]>(1));
            map.put("delRoleIds", new HashSet<String>(1));
            map.put("delUserIds", new HashSet<Long>(1));
            map.put("delDimIds", new HashSet<Long>(1));
            map.put("delDimTypes", new HashSet<String>(1));

            map.put("resultMsg", resultMsg);

            return map;
        }

        int reqListSize = reqList.size();
        // Fetched once and reused, so both passes validate dimension types against the same map.
        Map<String, String> permCtrlTypeMap = IsoDimHelper.permCtrlTypeMap();

        Set<String> roleIdSet = new HashSet<>(reqListSize);
        Set<String> dimTypeSet = new HashSet<>(6);
        Set<Long> userIdSet = new HashSet<>(reqListSize);
        Set<Long> dimIdSet = new HashSet<>(reqListSize);

        // First pass only gathers ids across all requests so that roles, users and dimension
        // records are each loaded in one batch rather than once per entry; only dim types that
        // pass validation get a lookup.
        reqList.stream().forEach(x->{
            roleIdSet.add(x.getRoleId());

            String dimType = x.getDimType();
            if(IsoDimHelper.validateDimType(dimType, permCtrlTypeMap)) {
                dimTypeSet.add(dimType);
            }

            if(!CollectionUtils.isEmpty(x.getAddList())){
                x.getAddList().stream().forEach(y->{
                    userIdSet.add(y.getUserId());
                    dimIdSet.add(y.getDimId());
                });
            }

            if(!CollectionUtils.isEmpty(x.getDelList())){
                x.getDelList().stream().forEach(y->{
                    userIdSet.add(y.getUserId());
                    dimIdSet.add(y.getDimId());
                });
            }
        });

        //角色检查
        Map<Object, DynamicObject> roleMapDBCache = BusinessDataServiceHelper.loadFromCache(roleIdSet.toArray(new Object[roleIdSet.size()]), "perm_role");

        //用户检查
        Map<Object, DynamicObject> userMapDBCache = BusinessDataServiceHelper.loadFromCache(userIdSet.toArray(new Object[userIdSet.size()]), "bos_user");

        //隔离维度检查
        Map<String, Map<Object, DynamicObject>> dimTypeMapDBCache = new HashMap<>(dimTypeSet.size());
        // Each valid dim type is queried with the whole dimIdSet, including ids from requests of
        // other types; later lookups go through the map of the request's own type, so an id is
        // accepted only if it exists under that type.
        dimTypeSet.stream().forEach(x->{
            String dimSelectProps = IsoDimHelper.getDimSelectProps(x);
            Map<Object, DynamicObject> dimDynMap = IsoDimHelper.getDimDynMap(new ArrayList<>(dimIdSet), x, dimSelectProps);

            dimTypeMapDBCache.put(x, dimDynMap);
        });

        //每一条权限分配到用户的数据组合，并去除重复的
        Map<String, Object[]> purAddMap = new HashMap<>(256);//每一条权限分配到用户的数据的唯一组合
        Set<String> addRoleIds = new HashSet<>(16);//添加的角色
        Set<Long> addUserIds = new HashSet<>(32);//添加的用户
        Set<Long> addDimIds = new HashSet<>(32);//添加的隔离维度
        Set<String> addDimTypes = new HashSet<>(8);//添加的隔离维度类型

        Map<String, Object[]> purDelMap = new HashMap<>(16); //每一条权限分配到用户的数据的唯一组合，不重复的列表，用过用户id
        Set<String> delRoleIds = new HashSet<>(16);//删除的角色
        Set<Long> delUserIds = new HashSet<>(32);//删除的用户
        Set<Long> delDimIds = new HashSet<>(32);//删除的隔离维度
        Set<String> delDimTypes = new HashSet<>(8);//删除的隔离维度类型

        StringBuilder key = null;
        // Second pass checks in order: role id present, role exists, dim type present, dim type
        // valid, at least one of the two lists non-empty. The first failure appends a message,
        // using the zero-based index i where no role id is available, and skips the whole request.
        for(int i = 0; i < reqList.size(); i++){
            RoleAssignUserDimReq req = reqList.get(i);

            //角色id
            String roleId = req.getRoleId();
            if(StringUtils.isEmpty(roleId)){
                //第%1$s条，角色id为空。%2$s
                resultMsg.append(String.format(ResManager.loadKDString("第%1$s条，角色id为空。%2$s", "UserRoleService_1", SYSTERM_TYPE), i, lineSep));
                log.error("UserRoleService.userRoleDimAssignCheck, {}", resultMsg);
                continue;
            }
            DynamicObject roleDynamicObject = roleMapDBCache.get(roleId);
            if(null == roleDynamicObject){
                //角色id为[%1$s]的角色不存在。%2$s
                resultMsg.append(String.format(ResManager.loadKDString("角色id为[%1$s]的角色不存在。%2$s", "UserRoleService_2", SYSTERM_TYPE), roleId, lineSep));
                log.error("UserRoleService.userRoleDimAssignCheck, {}", resultMsg);
                continue;
            }

            //隔离维度类型
            String dimType = req.getDimType();
            if(StringUtils.isEmpty(dimType)){
                //角色id[%1$s]的隔离维度类型为空。%2$s
                resultMsg.append(String.format(ResManager.loadKDString("角色id[%1$s]的隔离维度类型为空。%2$s", "UserRoleService_3", SYSTERM_TYPE), roleId, lineSep));
                log.error("UserRoleService.userRoleDimAssignCheck, {}", resultMsg);
                continue;
            }
            if(!IsoDimHelper.validateDimType(dimType, permCtrlTypeMap)){
                //角色id[%1$s]的隔离维度类型不合法。%2$s
                resultMsg.append(String.format(ResManager.loadKDString("角色id[%1$s]的隔离维度类型不合法。%2$s", "UserRoleService_4", SYSTERM_TYPE), roleId, lineSep));
                log.error("UserRoleService.userRoleDimAssignCheck, {}", resultMsg);
                continue;
            }

            // Never null here: a dim type reaching this line passed the same validateDimType check
            // that filled dimTypeMapDBCache in the first pass.
            Map<Object, DynamicObject> dimDynMap = dimTypeMapDBCache.get(dimType);

            List<UserDimReq> addList = req.getAddList();
            List<UserDimReq> delList = req.getDelList();

            // A request with neither adds nor deletes is reported and skipped even though its role
            // and dim type are valid.
            if(CollectionUtils.isEmpty(addList) && CollectionUtils.isEmpty(delList)){
                //角色id[%1$s]，无相关业务数据变更。%2$s
                resultMsg.append(String.format(ResManager.loadKDString("角色id[%1$s]，无相关业务数据变更。%2$s", "UserRoleService_5", SYSTERM_TYPE), roleId, lineSep));
                log.error("UserRoleService.userRoleDimAssignCheck, {}", resultMsg);
                continue;
            }

            if(!CollectionUtils.isEmpty(addList)){
                // Each entry is checked for user first, then dimension; a failure skips only that
                // entry, and the rest of the request is still processed.
                for(UserDimReq userDimReq:addList){
                    Long userId = userDimReq.getUserId();
                    DynamicObject userDynamicObject = userMapDBCache.get(userId);
                    if(null == userDynamicObject){
                        //对角色[%1$s]的分配中，用户[%2$s]，不存在。%3$s
                        resultMsg.append(String.format(ResManager.loadKDString("对角色[%1$s]的分配中，用户[%2$s]，不存在。%3$s", "UserRoleService_6", SYSTERM_TYPE), roleId, userId, lineSep));
                        log.error("UserRoleService.userRoleDimAssignCheck, {}", resultMsg);
                        continue;
                    }

                    Long dimId = userDimReq.getDimId();
                    DynamicObject dimDynamicObject = dimDynMap.get(dimId);
                    if(null == dimDynamicObject){
                        //对角色[%1$s]的分配中，隔离维度[%2$s]，不存在。%3$s
                        resultMsg.append(String.format(ResManager.loadKDString("对角色[%1$s]的分配中，隔离维度[%2$s]，不存在。%3$s", "UserRoleService_7", SYSTERM_TYPE), roleId, dimId, lineSep));
                        log.error("UserRoleService.userRoleDimAssignCheck, {}", resultMsg);
                        continue;
                    }

                    // Composite key, e.g. role R1, user 100, dim 5, type T gives "R1@@100@@5@@T".
                    // A repeated combination overwrites the earlier map value, so the last entry's
                    // attributes win and each combination is written at most once.
                    key = new StringBuilder();
                    key.append(roleId).append("@@");
                    key.append(userId).append("@@");
                    key.append(dimId).append("@@");
                    key.append(dimType);

                    // Array positions are fixed: 0 includeSub, 1 startTime, 2 endTime;
                    // userRoleDimAssign reads them back by index.
                    purAddMap.put(key.toString(), new Object[]{userDimReq.getIncludeSub(), userDimReq.getStartTime(), userDimReq.getEndTime()});

                    addRoleIds.add(roleId);
                    addUserIds.add(userId);
                    addDimIds.add(dimId);
                    addDimTypes.add(dimType);
                }
            }

            // Deletes pass the same user and dimension checks; their attributes are stored but
            // only the key is used downstream to find rows to remove.
            if(!CollectionUtils.isEmpty(delList)){
                for(UserDimReq userDimReq:delList){
                    Long userId = userDimReq.getUserId();
                    DynamicObject userDynamicObject = userMapDBCache.get(userId);
                    if(null == userDynamicObject){
                        //对角色[%1$s]的删除分配中，用户[%2$s]，不存在。%3$s
                        resultMsg.append(String.format(ResManager.loadKDString("对角色[%1$s]的删除分配中，用户[%2$s]，不存在。%3$s", "UserRoleService_8", SYSTERM_TYPE), roleId, userId, lineSep));
                        log.error("UserRoleService.userRoleDimAssignCheck, {}", resultMsg);
                        continue;
                    }

                    Long dimId = userDimReq.getDimId();
                    DynamicObject dimDynamicObject = dimDynMap.get(dimId);
                    if(null == dimDynamicObject){
                        //对角色[%1$s]的删除分配中，隔离维度[%2$s]，不存在。%3$s
                        resultMsg.append(String.format(ResManager.loadKDString("对角色[%1$s]的删除分配中，隔离维度[%2$s]，不存在。%3$s", "UserRoleService_9", SYSTERM_TYPE), roleId, dimId, lineSep));
                        log.error("UserRoleService.userRoleDimAssignCheck, {}", resultMsg);
                        continue;
                    }

                    key = new StringBuilder();
                    key.append(roleId).append("@@");
                    key.append(userId).append("@@");
                    key.append(dimId).append("@@");
                    key.append(dimType);

                    purDelMap.put(key.toString(), new Object[]{userDimReq.getIncludeSub(), userDimReq.getStartTime(), userDimReq.getEndTime()});

                    delRoleIds.add(roleId);
                    delUserIds.add(userId);
                    delDimIds.add(dimId);
                    delDimTypes.add(dimType);
                }
            }


        }

        //组装返回的对象
        map.put("purAddMap", purAddMap);
        map.put("addRoleIds", addRoleIds);
        map.put("addUserIds", addUserIds);
        map.put("addDimIds", addDimIds);
        map.put("addDimTypes", addDimTypes);

        map.put("purDelMap", purDelMap);
        map.put("delRoleIds", delRoleIds);
        map.put("delUserIds", delUserIds);
        map.put("delDimIds", delDimIds);
        map.put("delDimTypes", delDimTypes);

        map.put("resultMsg", resultMsg);

        return map;
    }


    /**
     * Turns the validated maps into database operations and returns forInsertObjs and
     * forUpdateObjs (both null when there are no adds), delList, resultMsg and dataChange. Throws
     * with the accumulated messages when no valid add or delete is left, so a batch made only of
     * rejected entries ends as a failure.
     */
    private static Map<String, Object> userRoleDimAssign(List<RoleAssignUserDimReq> reqList) throws Exception {
        Map<String, Object> checkMap = userRoleDimAssignCheck(reqList);

        Map<String, Object[]> purAddMap = (Map<String, Object []>)checkMap.get("purAddMap");
        Map<String, Object[]> purDelMap = (Map<String, Object []>)checkMap.get("purDelMap");
        StringBuilder resultMsg = (StringBuilder)checkMap.get("resultMsg");

        if(CollectionUtils.isEmpty(purAddMap) && CollectionUtils.isEmpty(purDelMap)){
            throw new Exception(resultMsg.toString());
        }

        List<DynamicObject> forInsertObjs = null;
        List<DynamicObject> forUpdateObjs = null;
        // Ids of rows to delete, collected both from duplicate cleanup on the add side and from
        // explicit deletes; being a set, a row reached both ways is deleted once.
        Set<Object> forDelFids = new HashSet<>(8);

        // PermUserRole snapshots of every row that will be deleted; they are only used for the
        // permission log.
        List<PermUserRole> delList = new ArrayList<>(8);

        // Read outside the add branch because the finally block always merges delUserIds into it
        // to clear login caches; the check map always holds a non-null set here.
        Set<Long> addUserIds = (Set<Long>)checkMap.get("addUserIds");
        if(!CollectionUtils.isEmpty(purAddMap)){
            int addSize = purAddMap.size();
            forInsertObjs = new ArrayList<>(addSize);
            forUpdateObjs = new ArrayList<>(addSize);

            Set<String> addRoleIds = (Set<String>)checkMap.get("addRoleIds");
            Set<Long> addDimIds = (Set<Long>)checkMap.get("addDimIds");
            Set<String> addDimTypes = (Set<String>)checkMap.get("addDimTypes");

            //每一条权限分配到用户的数据的唯一组合，不重复的列表，用过用户id
            Map<String, List<DynamicObject>> purDBAddMap = OrgUserHelper.getByDimAndOtherMap(addRoleIds, null, addUserIds, addDimIds, addDimTypes);

            //赋值，准备插入或更新
            DynamicObject dynObj = null;
            // Stored rows are fetched for the cross product of the add-side id sets and grouped by
            // the same composite key, so the helper's keys must follow the
            // role@@user@@dim@@dimType layout for these lookups to match; rows for combinations
            // not requested are simply never looked up.
            for(Map.Entry<String, Object[]> one:purAddMap.entrySet()){
                String key = one.getKey();
                // Positions follow the key layout: 0 role, 1 user, 2 dim id, 3 dim type, stored
                // below as role, user, itemclass and itemclasstypefield. Role ids and dim types
                // must not contain "@@" or the positions shift.
                String[] keySplit = key.split("@@");
                Object[] value = one.getValue();

                List<DynamicObject> objList = purDBAddMap.get(key);

                Object includeSubOrg = value[0];
                Object startTime = value[1];
                Object endTime = value[2];

                // Every row written by this service, new or updated, gets source "2" and bizroleid
                // 0.
                String source = "2";
                long bizRoleId = 0l;
                // No stored row for the combination, so a new record is built from the key parts
                // plus the requested attributes.
                if(CollectionUtils.isEmpty(objList)){
                    dynObj = BusinessDataServiceHelper.newDynamicObject("perm_userrole_multype");

                    dynObj.set("includesuborg", includeSubOrg);
                    dynObj.set("starttime", startTime);
                    dynObj.set("endtime", endTime);
                    dynObj.set("source", source);
                    dynObj.set("bizroleid", bizRoleId);

                    dynObj.set("role", keySplit[0]);
                    dynObj.set("user", keySplit[1]);
                    dynObj.set("itemclass", keySplit[2]);
                    dynObj.set("itemclasstypefield", keySplit[3]);

                    forInsertObjs.add(dynObj);
                }else{
                    //按权限分配到用户的唯一组合，新增的数据后面会覆盖前面的。当前DB里面存的数据，取第1条就可以了，其它的都要删除
                    DynamicObject first = objList.get(0);

                    // The first stored row is updated in place; any others for the same key are
                    // deleted. E.g. three stored rows for a key: row 0 is updated, rows 1 and 2 go
                    // to forDelFids and delList.
                    first.set("includesuborg", includeSubOrg);
                    first.set("starttime", startTime);
                    first.set("endtime", endTime);
                    first.set("source", source);
                    first.set("bizroleid", bizRoleId);

                    forUpdateObjs.add(first);

                    if(objList.size() > 1){
                        List<DynamicObject> subList = objList.subList(1, objList.size());
                        for(DynamicObject justOne:subList){
                            String justOneFid = justOne.getString("id");
                            forDelFids.add(justOneFid);

                            delList.add(PermUserRole.userrole2pur(justOne));
                        }
                    }
                }
            }
        }

        // Like addUserIds, read unconditionally because the finally block needs it even when there
        // are no deletes.
        Set<Long> delUserIds = (Set<Long>)checkMap.get("delUserIds");
        if(!CollectionUtils.isEmpty(purDelMap)){
            Set<String> delRoleIds = (Set<String>)checkMap.get("delRoleIds");
            Set<Long> delDimIds = (Set<Long>)checkMap.get("delDimIds");
            Set<String> delDimTypes = (Set<String>)checkMap.get("delDimTypes");

            Map<String, List<DynamicObject>> purDBDelMap = OrgUserHelper.getByDimAndOtherMap(delRoleIds, null, delUserIds, delDimIds, delDimTypes);

            for (Map.Entry<String, Object[]> one : purDelMap.entrySet()) {
                String key = one.getKey();

                List<DynamicObject> objList = purDBDelMap.get(key);
                // A delete for a combination with no stored row is skipped without any message.
                if(CollectionUtils.isEmpty(objList)){
                    continue;
                }

                // Every stored row matching the key is removed, including duplicates.
                for(DynamicObject justOne:objList){
                    String justOneFid = justOne.getString("id");
                    forDelFids.add(justOneFid);

                    delList.add(PermUserRole.userrole2pur(justOne));
                }
            }
        }


        //保存操作
        boolean dataChange = false;
        // TX.requiresNew runs the writes in their own transaction, in the order insert, update,
        // delete.
        try(TXHandle h = TX.requiresNew()) {
            try{
                //新增
                if(!CollectionUtils.isEmpty(forInsertObjs)){
                    SaveServiceHelper.save(forInsertObjs.toArray(new DynamicObject[0]));
                    dataChange = true;
                }

                //更新
                if(!CollectionUtils.isEmpty(forUpdateObjs)){
                    SaveServiceHelper.update(forUpdateObjs.toArray(new DynamicObject[0]));
                    dataChange = true;
                }

                //删除
                if(!CollectionUtils.isEmpty(forDelFids)){
                    DeleteServiceHelper.delete("perm_userrole_multype", new QFilter[]{new QFilter("id", "in", forDelFids)});
                    dataChange = true;
                }
            }catch(Exception e){
                // Marks the transaction for rollback, then rethrows with the validation messages
                // plus the exception text; the public entry points turn this into PermResult.fail.
                h.markRollback();

                //角色分配用户隔离维度数据保存事务失败
                log.error("UserRoleService.userRoleDimAssign tx error", e);

                resultMsg.append(e.getLocalizedMessage());
                throw new Exception(resultMsg.toString(), e);
            }finally {
                // Runs on success and on failure alike; caches are cleared whenever at least one
                // write step set dataChange before returning or throwing.
                if(dataChange && !CollectionUtils.isEmpty(reqList)){
                    // Merges delete-side users into the add-side set so that one call covers every
                    // affected user; this changes the set held in the check map.
                    addUserIds.addAll(delUserIds);

                    CacheMrg.clearAllCache();
                    CacheMrg.clearHasEnableOldAdmin();
                    UserHasPermOrgCache.clearUserLoginOrgs(addUserIds);

                    PermCommonUtil.cancelShowForm(new ArrayList<>(addUserIds), null, false);
                }
            }
        }

        // dataChange tells the public methods whether any write ran, which gates the permission
        // log.
        Map<String, Object> map = new HashMap<>(8);
        map.put("forInsertObjs", forInsertObjs);
        map.put("forUpdateObjs", forUpdateObjs);
        map.put("delList", delList);
        map.put("resultMsg", resultMsg);
        map.put("dataChange", dataChange);

        return map;
    }


    /**
     * Builds one PERM-type business log record whose diff_content is the compressed JSON of the
     * add, update and delete lists. Any exception is caught and only appended to resultMsg, so a
     * logging failure never changes the outcome of assignments that were already committed.
     */
    private static void roleAssignUserDim2PermLog(List<DynamicObject> forInsertObjs, List<DynamicObject> forUpdateObjs, List<PermUserRole> delList, PermLogReq permLogReq, StringBuilder resultMsg){
        try{
            permLogReq.check(false);

            Map<String, Object> diffMap = new HashMap<>(4);
            diffMap.put("langStr", RequestContext.get().getLang().name());
            // Defaults make the JSON always carry "add", "update" and "del"; "del" starts as
            // delList, which userRoleDimAssign always creates.
            diffMap.put("add", new ArrayList<PermUserRole>(1));
            diffMap.put("update", new ArrayList<PermUserRole>(1));
            diffMap.put("del", delList);

            if(!CollectionUtils.isEmpty(forInsertObjs)){
                // Inserted and updated records are converted after saving, so the log reflects the
                // values that were written.
                List<PermUserRole> addList = forInsertObjs.stream().map(x-> PermUserRole.userrole2pur(x)).collect(Collectors.toList());
                diffMap.put("add", addList);
            }

            if(!CollectionUtils.isEmpty(forUpdateObjs)){
                List<PermUserRole> updateList = forUpdateObjs.stream().map(x-> PermUserRole.userrole2pur(x)).collect(Collectors.toList());
                diffMap.put("update", updateList);
            }

            if(!CollectionUtils.isEmpty(delList)){
                diffMap.put("del", delList);
            }

            String formNum = permLogReq.getFormIdentity();
            // The app id is resolved from the form number and the cloud id from the app metadata;
            // any exception in these lookups lands in the catch below.
            String appId = BizAppServiceHelp.getAppIdByFormNum(formNum);
            String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();

            Map<String, Object> map = new HashMap<>(20);

            // Uses the caller-supplied number when the request says it generated its own,
            // otherwise a number from PermLogUtil.
            map.put("number", permLogReq.getPermNumberSelfGen() ? permLogReq.getPermNumber() : PermLogUtil.getPermLogFnumber());
            map.put("busi_from", permLogReq.getBusiFrom());
            map.put("busi_type", permLogReq.getBusiType());
            map.put("cloud_id", cloudId);
            map.put("app_id", appId);
            map.put("form_identity", formNum);
            map.put("op", permLogReq.getOp());
            map.put("opbtn", permLogReq.getOpbtn());
            map.put("interface_method", permLogReq.getInterfaceMethod());
            map.put("op_item_id", permLogReq.getOpItemId());
            map.put("op_item_number", permLogReq.getOpItemNumber());
            map.put("op_item_name", permLogReq.getOpItemName());
            // For this entry point diff_content is diffMap itself; userAssignDimRole2PermLog wraps
            // it under diffPURMap.
            map.put("diff_content", StrUtil.compress(new ObjectMapper().writeValueAsString(diffMap)));

            // Operator user and org come from the current RequestContext, not from permLogReq.
            map.put("oper_id", RequestContext.get().getCurrUserId());
            map.put("oper_org_id", RequestContext.get().getOrgId());
            map.put("oper_time", permLogReq.getOperTime());
            map.put("client_type", permLogReq.getClientType());
            map.put("client_ip", permLogReq.getClientIp());
            map.put("client_name", permLogReq.getClientType());

            List<Map<String, Object>> list = new ArrayList<>();
            list.add(map);

            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            // The third BDLogInfo argument is true for both log writers in this class.
            BDLogHelper.addBDLog(info);

        }catch (Exception e){
            //UserRoleService.roleAssignUserDim2PermLog error.
            log.error("UserRoleService.roleAssignUserDim2PermLog error.", e);

            String lineSep = System.getProperty("line.separator");

            // Message lines use the system line separator, matching the validation messages
            // already in the builder.
            resultMsg.append("UserRoleService.roleAssignUserDim2PermLog error.").append(lineSep).append(e.getMessage()).append(lineSep);
        }
    }


    /**
     * @Description 角色分配到用户隔离维度
     *
     * @param reqList 请求参数
     * @param permLogReq 请求的日志对象
     * @return {@link PermResult}
     */
    public static PermResult roleAssignUserDim(List<RoleAssignUserDimReq> reqList, PermLogReq permLogReq){
        // Any exception from userRoleDimAssign, including the one for a batch with nothing valid,
        // becomes PermResult.fail; otherwise ok carries resultMsg, which may still list skipped
        // entries.
        try {
            Map<String, Object> map = userRoleDimAssign(reqList);

            List<DynamicObject> forInsertObjs = (List<DynamicObject>)map.get("forInsertObjs");
            List<DynamicObject> forUpdateObjs = (List<DynamicObject>)map.get("forUpdateObjs");

            List<PermUserRole> delList = (List<PermUserRole>)map.get("delList");

            StringBuilder resultMsg = (StringBuilder)map.get("resultMsg");
            boolean dataChange = (boolean)map.get("dataChange");

            //是否开启权限操作日志记录
            if(permLogReq.getSignPermLog() && PermCommonUtil.isEnablePermLog() && dataChange){
                // Logged only when the caller asks for it, the global switch is on and something
                // was written; it runs after the transaction has committed.
                roleAssignUserDim2PermLog(forInsertObjs, forUpdateObjs, delList, permLogReq, resultMsg);
            }

            // Success does not mean every entry was applied: rejected entries appear only as lines
            // in resultMsg.
            return PermResult.ok(resultMsg);
        } catch (Exception e) {
            log.error("UserRoleService.roleAssignUserDim, exception", e);
            return PermResult.fail(e.getLocalizedMessage());
        }
    }


    private static List<RoleAssignUserDimReq> UADRReq2RAURReq(List<UserAssignDimRoleReq> reqList){
        if(CollectionUtils.isEmpty(reqList)){
            // Empty input yields an empty list, which the check reports as an empty parameter, so
            // userRoleDimAssign then throws.
            return new ArrayList<>(1);
        }

        int size = reqList.size();

        Map<String, List<UserDimReq>> addMap = new HashMap<>(size);
        Map<String, List<UserDimReq>> delMap = new HashMap<>(size);

        UserDimReq udr = null;
        for(UserAssignDimRoleReq uadrReq:reqList){
            Long userId = uadrReq.getUserId();
            String dimType = uadrReq.getDimType();

            List<DimRoleReq> addList = uadrReq.getAddList();
            for(DimRoleReq dimRoleReq:addList){
                udr = new UserDimReq();

                udr.setUserId(userId);
                udr.setDimId(dimRoleReq.getDimId());
                udr.setIncludeSub(dimRoleReq.getIncludeSub());
                udr.setStartTime(dimRoleReq.getStartTime());
                udr.setEndTime(dimRoleReq.getEndTime());

                // The user's dim type is shared by all its entries, while the role comes from each
                // entry, so one user can feed several role groups.
                addMap.computeIfAbsent(dimRoleReq.getRoleId() + "@@" + dimType, k -> new ArrayList<>(8)).add(udr);
            }

            List<DimRoleReq> delList = uadrReq.getDelList();
            for(DimRoleReq dimRoleReq:delList){
                udr = new UserDimReq();

                udr.setUserId(userId);
                udr.setDimId(dimRoleReq.getDimId());
                udr.setIncludeSub(dimRoleReq.getIncludeSub());
                udr.setStartTime(dimRoleReq.getStartTime());
                udr.setEndTime(dimRoleReq.getEndTime());

                delMap.computeIfAbsent(dimRoleReq.getRoleId() + "@@" + dimType, k -> new ArrayList<>(8)).add(udr);
            }

        }

        List<RoleAssignUserDimReq> list = new ArrayList<>(8);

        RoleAssignUserDimReq req = null;
        // First loop emits every add group together with the delete group of the same key, or null
        // when there is none.
        for(Map.Entry<String, List<UserDimReq>> add:addMap.entrySet()){
            req = new RoleAssignUserDimReq();

            String addKey = add.getKey();
            // Only role id and dim type are in the key, so role ids and dim types must not contain
            // "@@".
            String[] split = addKey.split("@@");

            req.setRoleId(split[0]);
            req.setDimType(split[1]);
            req.setAddList(add.getValue());

            req.setDelList(delMap.get(addKey));

            list.add(req);
        }

        // Second loop emits delete-only groups; groups that also have adds were already emitted
        // above.
        for(Map.Entry<String, List<UserDimReq>> del:delMap.entrySet()){
            String delKey = del.getKey();
            if(addMap.containsKey(delKey)){
                continue;
            }

            String[] split = delKey.split("@@");

            req = new RoleAssignUserDimReq();

            req.setRoleId(split[0]);
            req.setDimType(split[1]);
            // Always null here because keys present in addMap were skipped; the check treats a
            // null list as empty.
            req.setAddList(addMap.get(delKey));

            req.setDelList(del.getValue());

            list.add(req);
        }

        return list;
    }

    /**
     * Same record as roleAssignUserDim2PermLog, except that diff_content wraps the diff under
     * "diffPURMap" alongside the language name. Failures are likewise caught and appended to
     * resultMsg.
     */
    private static void userAssignDimRole2PermLog(List<DynamicObject> forInsertObjs, List<DynamicObject> forUpdateObjs, List<PermUserRole> delList, PermLogReq permLogReq, StringBuilder resultMsg){
        try{
            permLogReq.check(false);

            Map<String, Object> diffMap = new HashMap<>(4);
            diffMap.put("langStr", RequestContext.get().getLang().name());
            diffMap.put("add", new ArrayList<PermUserRole>(1));
            diffMap.put("update", new ArrayList<PermUserRole>(1));
            diffMap.put("del", delList);

            if(!CollectionUtils.isEmpty(forInsertObjs)){
                List<PermUserRole> addList = forInsertObjs.stream().map(x-> PermUserRole.userrole2pur(x)).collect(Collectors.toList());
                diffMap.put("add", addList);
            }

            if(!CollectionUtils.isEmpty(forUpdateObjs)){
                List<PermUserRole> updateList = forUpdateObjs.stream().map(x-> PermUserRole.userrole2pur(x)).collect(Collectors.toList());
                diffMap.put("update", updateList);
            }

            if(!CollectionUtils.isEmpty(delList)){
                diffMap.put("del", delList);
            }

            Map<String, Object> logMap = new HashMap<>(2);
            logMap.put("langStr", RequestContext.get().getLang().name());
            // diffMap always holds four keys at this point, so diffPURMap is always diffMap and
            // the empty fallback is never taken.
            logMap.put("diffPURMap", CollectionUtils.isEmpty(diffMap) ? new HashMap<>(1) : diffMap);

            String formNum = permLogReq.getFormIdentity();
            String appId = BizAppServiceHelp.getAppIdByFormNum(formNum);
            String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();

            Map<String, Object> map = new HashMap<>(20);

            map.put("number", permLogReq.getPermNumberSelfGen() ? permLogReq.getPermNumber() : PermLogUtil.getPermLogFnumber());
            map.put("busi_from", permLogReq.getBusiFrom());
            map.put("busi_type", permLogReq.getBusiType());
            map.put("cloud_id", cloudId);
            map.put("app_id", appId);
            map.put("form_identity", formNum);
            map.put("op", permLogReq.getOp());
            map.put("opbtn", permLogReq.getOpbtn());
            map.put("interface_method", permLogReq.getInterfaceMethod());
            map.put("op_item_id", permLogReq.getOpItemId());
            map.put("op_item_number", permLogReq.getOpItemNumber());
            map.put("op_item_name", permLogReq.getOpItemName());
            map.put("diff_content", StrUtil.compress(new ObjectMapper().writeValueAsString(logMap)));

            map.put("oper_id", RequestContext.get().getCurrUserId());
            map.put("oper_org_id", RequestContext.get().getOrgId());
            map.put("oper_time", permLogReq.getOperTime());
            map.put("client_type", permLogReq.getClientType());
            map.put("client_ip", permLogReq.getClientIp());
            map.put("client_name", permLogReq.getClientType());

            List<Map<String, Object>> list = new ArrayList<>();
            list.add(map);

            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);

        }catch (Exception e){
            //UserRoleService.userAssignDimRole2PermLog error.
            log.error("UserRoleService.userAssignDimRole2PermLog error.", e);

            String lineSep = System.getProperty("line.separator");

            resultMsg.append("UserRoleService.userAssignDimRole2PermLog error.").append(lineSep).append(e.getMessage()).append(lineSep);
        }
    }


    /**
     * @Description 用户分配到角色隔离维度
     *
     * @param reqList 请求参数
     * @param permLogReq 请求的日志对象
     * @return {@link PermResult}
     */
    public static PermResult userAssignDimRole(List<UserAssignDimRoleReq> reqList, PermLogReq permLogReq){
        // Converts the user-centric requests, then follows the same path and error handling as
        // roleAssignUserDim.
        try {
            Map<String, Object> map = userRoleDimAssign(UADRReq2RAURReq(reqList));

            List<DynamicObject> forInsertObjs = (List<DynamicObject>)map.get("forInsertObjs");
            List<DynamicObject> forUpdateObjs = (List<DynamicObject>)map.get("forUpdateObjs");

            List<PermUserRole> delList = (List<PermUserRole>)map.get("delList");

            StringBuilder resultMsg = (StringBuilder)map.get("resultMsg");
            boolean dataChange = (boolean)map.get("dataChange");

            //是否开启权限操作日志记录
            if(permLogReq.getSignPermLog() && PermCommonUtil.isEnablePermLog() && dataChange){
                // Same gating as the role-centric path: caller flag, global switch and at least
                // one committed write.
                userAssignDimRole2PermLog(forInsertObjs, forUpdateObjs, delList, permLogReq, resultMsg);
            }

            return PermResult.ok(resultMsg);
        } catch (Exception e) {
            log.error("UserRoleService.userAssignDimRole, exception", e);
            return PermResult.fail(e.getLocalizedMessage());
        }
    }
}
