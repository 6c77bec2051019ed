package kd.bos.permission.formplugin.plugin;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.IBillPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Form plugin for assigning data permissions directly to one user. Each perm_userdataperm row
 * links the user, a dimension object (org), the control type curCtrlType and one perm_dataperm
 * record holding the entity rules.
 */
public class UserDirectAssignPermPlugin extends AssignPermPlugin implements IBillPlugin, TreeNodeQueryListener {

    private static final Log logger = LogFactory.getLog(UserDirectAssignPermPlugin.class);

    private String curCtrlType = null;

    /**
     * 获取维度对象和其包含子数据的对应关系
     *
     * @return 维度对象id--包含下级标记
     */
    private Map<String, Object> getAllDimObjIds() {
        // Builds a map from dimension object id to its include-subordinates value, as it appears
        // in the orglist grid. If an org appears twice, the later row's value wins.
        final int count = getModel().getEntryRowCount("orglist");
        Map<String, Object> result = new HashMap<>(count);
        for (int i = 0; i < count; i++) {
            String dimObjId = (String) getModel().getValue("org_id", i);
            Object includeSubOrg = getModel().getValue("org_include_sub_org", i);
            result.put(dimObjId, includeSubOrg);
        }
        return result;
    }

    /**
     * 获取已经选择的维度对象
     *
     * @return List<String> 维度对象列表
     */
    private List<String> getAllDimObjIdsList() {
        // Returns the grid's org ids in row order, duplicates included.
        final int count = getModel().getEntryRowCount("orglist");
        List<String> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            String dimObjId = (String) getModel().getValue("org_id", i);
            result.add(dimObjId);
        }
        return result;
    }

    /**
     * 保存数据权限分配结果
     *
     * @param forDelDimObjIds 需要删除其数据权限的维度对象id
     */
    protected void saveDataPerm(List<Long> forDelDimObjIds) {
        //获取用户id
        Long userId = ((DynamicObject) getModel().getValue("user")).getLong("id");
        //业务实体信息
        Set<String> influenceForm = new HashSet<>(16);

        // The explicit removals run before the assignments are reloaded below, so that load no
        // longer sees the deleted dimension objects. Their app and entity pairs are still recorded
        // for the cache-clear notice.
        if (!CollectionUtils.isEmpty(forDelDimObjIds)) {
            //2.删除此维度下的所有数据
            //搜出需要删除的数据
            DynamicObjectCollection userDataPermDoc = QueryServiceHelper.query("perm_userdataperm", "dataperm",
                    new QFilter[]{
                            new QFilter("user", "=", userId),
                            new QFilter("org", "in", forDelDimObjIds),
                            new QFilter("dimtype", "=", curCtrlType)});
            //数据权限的id
            List<String> dataPermIds = new ArrayList<>();

            if (userDataPermDoc != null && !userDataPermDoc.isEmpty()) {
                for(DynamicObject userUserPermDObj: userDataPermDoc){
                    String dataPermId = userUserPermDObj.getString("dataperm");
                    dataPermIds.add(dataPermId);
                }
            }
            //删除数据权限
            if (dataPermIds != null && !dataPermIds.isEmpty()) {
                DynamicObject[] deleteDataPerm = BusinessDataServiceHelper.load("perm_dataperm",
                        "entitytypelist.entitytype, entitytypelist.bizapp",
                        new QFilter[]{new QFilter("id", "in", dataPermIds)});

                for (DynamicObject dataPerm : deleteDataPerm) {
                    // 获取要删除的数据权限中的应用和业务对象
                    String entityNum = dataPerm.getString("entitytypelist.entitytype");
                    String bizAppId = dataPerm.getString("entitytypelist.bizapp");
                    // The key format is "appId|entityNum". It is split on '|' when the notice is
                    // built, so both parts must keep this order.
                    influenceForm.add(bizAppId + "|" + entityNum);
                }
                DeleteServiceHelper.delete("perm_dataperm",
                        new QFilter[]{new QFilter("id", "in", dataPermIds)});
            }
            //删除数据权限分配
            DeleteServiceHelper.delete("perm_userdataperm",
                    new QFilter[]{
                            new QFilter("user", "=", userId),
                            new QFilter("org", "in", forDelDimObjIds),
                            new QFilter("dimtype", "=", curCtrlType)});
        }

        //获取当前页面的缓存中所有维度对象分配的权限
        Map<String, Map<String, Object>> allDimObjDataPermCache = loadAllDimObjDataPermFromPageCache();
        StringBuilder sbSelFields = new StringBuilder("dataperm").append(", ")
                .append("org").append(", ").append("dimtype").append(", ")
                .append("includesuborg").append(", ").append("id");
        // Loads every assignment of this user for the current control type. Deletions are computed
        // against these rows.
        DynamicObject[] arrUserDataPerm = BusinessDataServiceHelper.load("perm_userdataperm", sbSelFields.toString(),
                new QFilter[]{new QFilter("user", "=", userId),
                        new QFilter("dimtype", "=", curCtrlType)});
        //用于存储需要更新的用户对象的数据列表
        Set<DynamicObject> forUpdateUserDataPermDObjs = new HashSet<>();

        //维度对象id--用户数据权限(数据库中维度对象对应的用户数据权限-)
        Map<String, String> dimObjMapFromDB = new HashMap<>();
        //维度对象id--包含下级标记
        Map<Long, Boolean> includeSubInfoFromDB = new HashMap<>();
        //维度对象id--用户数据分配dobj
        Map<Long, DynamicObject> dimObjAndUserDataPermObjMap = new HashMap<>();

        // Three lookups are keyed by dimension object. If the database holds two rows for the same
        // org, the later row wins in each map.
        if (arrUserDataPerm != null && arrUserDataPerm.length > 0) {
            for (int i = 0; i < arrUserDataPerm.length; i++) {
                DynamicObject userDataPerm = arrUserDataPerm[i];
                if (userDataPerm == null) {
                    continue;
                }
                Long dimObjId = userDataPerm.getLong("org");
                boolean includeSub = userDataPerm.getBoolean("includesuborg");
                String dataPermId = userDataPerm.getString("dataperm");
                String strDimObjId = String.valueOf(dimObjId);
                //维度对象id--用户数据权限
                dimObjMapFromDB.put(strDimObjId, dataPermId);
                //维度对象id-包含下级标记
                includeSubInfoFromDB.put(dimObjId, includeSub);
                //维度对象id--用户数据分配dobj
                dimObjAndUserDataPermObjMap.put(dimObjId, userDataPerm);
            }

            //维度对象--包含下级标记
            Map<Long, Boolean> dimObjIncludeSubFromView = this.getDimObjIncludeSubInfo();
            // includeSubInfoFromDB中每一个值，都和dimObjIncludeSubFromView的值相比
            for (Map.Entry<Long, Boolean> entry : includeSubInfoFromDB.entrySet()) {
                Long dimObjIdFromDB = entry.getKey();
                Boolean includeSubFromDB = entry.getValue();
                // An id of 0 is treated as no dimension object and is never updated.
                if (dimObjIdFromDB == null || dimObjIdFromDB.equals(0L)) {
                    continue;
                }
                // A missing flag counts as false on both sides, so null versus false does not
                // queue an update.
                if (includeSubFromDB == null) {
                    includeSubFromDB = Boolean.FALSE;
                }
                //从视图上取内存值
                Boolean includeSubFromView = dimObjIncludeSubFromView.get(dimObjIdFromDB);
                if (includeSubFromView == null) {
                    includeSubFromView = Boolean.FALSE;
                }
                if (includeSubFromDB.equals(includeSubFromView)) {
                    continue;
                }
                // Only assignment rows whose include-subordinates flag differs from the grid are
                // queued for saving.
                DynamicObject userDataPermObj = dimObjAndUserDataPermObjMap.get(dimObjIdFromDB);
                //更新用户数据权限的包含下级标记
                userDataPermObj.set("includesuborg", includeSubFromView);
                forUpdateUserDataPermDObjs.add(userDataPermObj);
            }
        }

        //2. 加载所有数据权限
        StringBuilder sbSelDataPermFields = new StringBuilder("entitytypelist.entitytype").append(", ")
                .append("entitytypelist.bizapp").append(", ").append("entitytypelist.rule")
                .append(", ").append("id");
        DynamicObject[] arrDataPerm = BusinessDataServiceHelper.load("perm_dataperm", sbSelDataPermFields.toString(),
                new QFilter[]{
                        new QFilter("id", "in", dimObjMapFromDB.values())});

        //数据权限id--数据权限
        Map<String, DynamicObject> dataPermFromDB = new HashMap<>(arrDataPerm.length);
        for (DynamicObject curDataPerm : arrDataPerm) {
            String dataPermId = curDataPerm.getString("id");
            dataPermFromDB.put(dataPermId, curDataPerm);
        }

        //存储所有新插入的用户数据权限数据
        Set<DynamicObject> forInsertUserDataPermDObjs = new HashSet<>();
        //存储所有需要删除的用户数据权限的Id
        Set<String> forDelUserDataPermDObjs = new HashSet<>();
        //存储所有需要删除的data_permId
        Set<String> forDelDataPermIds = new HashSet<>();
        //存储所有新插入的数据权限数据
        Set<DynamicObject> forInsertDataPermDObjs = new HashSet<>();
        //存储所有需要更新的数据权限对象(Entry)
        Set<DynamicObject> forUpdateDataPermDObjs = new HashSet<>();

        //需要从缓存中删除的维度对象的数据
        List<String> forDelDimObjCache = new ArrayList<>();
        //需要从缓存中删除的实体信息
        List<String> forDelEntityCache = new ArrayList<>();

        ORM orm = ORM.create();
        // 统计需要新建数据权限的维度对象个数，用于预先生成id
        int emptyDataPermDObjCount = 0;
        // This first pass counts the dimension objects that have no saved perm_dataperm, so that
        // all new ids come from one genStringIds call. Its skip conditions must match the second
        // loop exactly, because each new record takes the next id at the shared index. For
        // example, with three cached objects, one not in the grid and one already saved, the count
        // is 1 and one id is generated.
        for (Map.Entry<String, Map<String, Object>> entry : allDimObjDataPermCache.entrySet()) {
            String strDimObjId = entry.getKey();
            if (!checkIfExistInDimObjEntryGrid(strDimObjId)) {
                continue;
            }
            DynamicObject dataPermDObj = null;
            if (dimObjMapFromDB.get(strDimObjId) != null) {
                dataPermDObj = dataPermFromDB.get(dimObjMapFromDB.get(strDimObjId));
            }
            if (dataPermDObj == null) {
                emptyDataPermDObjCount++;
            }
        }
        // The count may be 0, and then no new ids are consumed.
        String[] emptyDataPermIds = orm.genStringIds("perm_dataperm", emptyDataPermDObjCount);
        int emptyDataPermIdsIndex = 0;

        for (Map.Entry<String, Map<String, Object>> entry : allDimObjDataPermCache.entrySet()) {
            //1.获取用户数据权限(数据权限-业务实体)
            String strDimObjId = entry.getKey();
            if (!checkIfExistInDimObjEntryGrid(strDimObjId)) {
                //从缓存map中删除此维度对象的数据
                forDelDimObjCache.add(strDimObjId);
                continue;
            }
            //不管在哪页，都能取出同一维度对象的所有业务实体的信息,取出缓存中此维度对应的所有树节点
            Map<String, Object> entityCacheMap = entry.getValue();
            //获取数据库中此维度对象对应的用户数据权限-数据权限
            DynamicObject dataPermDObj = null;
            if (dimObjMapFromDB.get(strDimObjId) != null) {
                //如果不为空，取出其已经保存的数据权限
                dataPermDObj = dataPermFromDB.get(dimObjMapFromDB.get(strDimObjId));
            }
            boolean dataPermDObjIfNull = false;
            if (dataPermDObj == null) {
                dataPermDObjIfNull = true;
                // A new data permission uses its id as its number and starts with status "C" and
                // enable "1".
                dataPermDObj = BusinessDataServiceHelper.newDynamicObject("perm_dataperm");
                // The index only advances when a new perm_dataperm is created, the same case the
                // first pass counted.
                String dataPermId = emptyDataPermIds[emptyDataPermIdsIndex++];
                dataPermDObj.set("id", dataPermId);
                //编码取数据权限id
                dataPermDObj.set("number", dataPermId);
                dataPermDObj.set("status", "C");
                dataPermDObj.set("enable", "1");
                dataPermDObj.set("creator", RequestContext.get().getUserId());
                dataPermDObj.set("createtime", new Date());
            }
            //2.遍历所有业务实体dobj
            Iterator<String> treeNodeKeySetIter = entityCacheMap.keySet().iterator();
            while (treeNodeKeySetIter.hasNext()) {
                String curNodeId = treeNodeKeySetIter.next();
                String entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(curNodeId);
                String appId = AllFuncPermTreeUtil.getAppIdFromNodeId(curNodeId);
                //节点缓存里找不到的则不需要操作(也有可能被已经选择的维度id中剔除了)
                //如果缓存中找不到对应关系。则移除
                String cacheKey = new StringBuilder("nodeMap").append('$').append(strDimObjId).toString();
                if (!checkIfExistInDataPermTree(cacheKey, curNodeId)) {
                    forDelEntityCache.add(curNodeId);
                    continue;
                }
                //从实体map中取出对应算法
                String[] dataPermArr = getStrArrFromDataPermissionMap(entityCacheMap, curNodeId);
                //如果没有变化，则跳过
                if ((dataPermArr == null) || dataPermArr.length != 2 || "0".equals(dataPermArr[1])) {
                    continue;
                }
                if ("1".equals(dataPermArr[1])) {
                    insertDataPermEntryRow(appId, entityNum, dataPermArr[0], dataPermDObj, forInsertDataPermDObjs);
                } else if ("2".equals(dataPermArr[1])) {
                    deleteDataPermEntryRow(appId, entityNum, dataPermDObj, forUpdateDataPermDObjs, forDelDataPermIds);
                } else if ("3".equals(dataPermArr[1])) {
                    updateDataPermEntryRow(appId, entityNum, dataPermArr[0], dataPermDObj, forUpdateDataPermDObjs);
                }
                //记录影响的业务实体，用于清除动态控件缓存
                influenceForm.add(appId + "|" + entityNum);
                //处理后将操作状态置为0
                entityCacheMap.put(curNodeId, new String[]{dataPermArr[0], "0"});
            }
            //新建了数据权限时，插入维度对象和数据权限的对应关系
            if (dataPermDObjIfNull) {
                insertObjDataPerm(dataPermDObj, forInsertUserDataPermDObjs, strDimObjId);
            }
            if (!forDelDataPermIds.isEmpty()) {
                for (DynamicObject userDataPerm : arrUserDataPerm) {
                    //要删除的data_permId
                    String dataPermId = userDataPerm.getString("dataperm");
                    //要删除的userDataPermId
                    String userDataPermId = userDataPerm.getString("id");
                    if (forDelDataPermIds.contains(dataPermId)) {
                        forDelUserDataPermDObjs.add(userDataPermId);
                        break;
                    }
                }
            }
            //从缓存中删除
            for (String forDelDimObjId : forDelDimObjCache) {
                allDimObjDataPermCache.remove(forDelDimObjId);
            }
            for (String forDelNodeKey : forDelEntityCache) {
                entityCacheMap.remove(forDelNodeKey);
            }
            allDimObjDataPermCache.put(strDimObjId, entityCacheMap);
        }

        // Removed perm_dataperm records are deleted by id before the remaining records are saved.
        if (!CollectionUtils.isEmpty(forDelDataPermIds)) {
            IDataEntityType idet = EntityMetadataCache.getDataEntityType("perm_dataperm");
            DeleteServiceHelper.delete(idet,
                    forDelDataPermIds.toArray(new String[0]));
        }

        // 是否调用cancelShowFormDataRights
        boolean needClearDynamicCache = false;
        boolean hasSavedInInsert = false;

        //3.触发数据权限和用户数据权限的插入 更新 删除
        if (!CollectionUtils.isEmpty(forInsertDataPermDObjs)) {
            SaveServiceHelper.save(forInsertDataPermDObjs.toArray(new DynamicObject[0]));
            hasSavedInInsert = true;
            needClearDynamicCache = true;
        }
        if (!CollectionUtils.isEmpty(forUpdateDataPermDObjs) && !hasSavedInInsert) {
            SaveServiceHelper.save(forUpdateDataPermDObjs.toArray(new DynamicObject[0]));
            needClearDynamicCache = true;
        }
        if (!CollectionUtils.isEmpty(forDelUserDataPermDObjs)) {
            IDataEntityType idet = EntityMetadataCache.getDataEntityType("perm_userdataperm");
            DeleteServiceHelper.delete(idet,
                    forDelUserDataPermDObjs.toArray(new String[0]));
            needClearDynamicCache = true;
        }
        if (!CollectionUtils.isEmpty(forInsertUserDataPermDObjs)) {
            SaveServiceHelper.save(forInsertUserDataPermDObjs.toArray(new DynamicObject[0]));
            needClearDynamicCache = true;
        }
        if (!CollectionUtils.isEmpty(forUpdateUserDataPermDObjs)) {
            SaveServiceHelper.save(forUpdateUserDataPermDObjs.toArray(new DynamicObject[0]));
            needClearDynamicCache = true;
        }
        // The change notice is sent only when authority change notification is enabled. Exceptions
        // are logged and not rethrown, so the saved data stays as written.
        if (PermCommonUtil.isEnableAuthorityChangeNotice() && (needClearDynamicCache || !CollectionUtils.isEmpty(influenceForm))) {
            try {
                List<Map<String, String>> influenceBizEntityInfo = new ArrayList<>(influenceForm.size());
                for (String info : influenceForm) {
                    // Each "appId|entityNum" key becomes a single-entry map from app id to entity
                    // number.
                    String[] infoArr = info.split("\\|");
                    Map<String, String> infoMap = new HashMap<>(1);
                    infoMap.put(infoArr[0], infoArr[1]);
                    influenceBizEntityInfo.add(infoMap);
                }
                List<Long> userIds = new ArrayList<>(10);
                userIds.add(userId);
                // 清除指定用户动态表单缓存
                FormConfigFactory.cancelShowFormDataRights(userIds, influenceBizEntityInfo);
                logger.info("[clearDynamicCache]用户直接授权旧数据规则变动清除领域缓存");
            } catch (Exception e) {
                logger.error("[clearDynamicCache]调用cancelShowFormDataRights异常", e);
            }
        }
        //4.将当前缓存重新刷进去
        permPageCacheUtil.put("dataPermCache", SerializationUtils.toJsonString(allDimObjDataPermCache));

    }

    /**
     * 插入数据权限维度对象和数据权限的对应关系
     *
     * @param dataPermDObj 数据权限
     * @param forInsertObjDataPermObj 待插入的用户数据权限集合
     * @param strDimObjId 维度对象id
     */
    protected void insertObjDataPerm(DynamicObject dataPermDObj, Set<DynamicObject> forInsertObjDataPermObj, String strDimObjId) {
        // Expects a user to be selected in the "user" field.
        Long userId = ((DynamicObject) getModel().getValue("user")).getLong("id");
        String dataPermId = dataPermDObj.getString("id");
        DynamicObject userDataPerm = BusinessDataServiceHelper.newDynamicObject("perm_userdataperm");
        // strDimObjId must be a numeric string, or parseLong throws NumberFormatException.
        Long dimObjCollId = Long.parseLong(strDimObjId);
        Boolean isIncludeSub = this.getIsIncludeSub(dimObjCollId);
        userDataPerm.set("dataperm", dataPermId);
        userDataPerm.set("user", userId);
        userDataPerm.set("org", Long.parseLong(strDimObjId));
        userDataPerm.set("dimtype", curCtrlType);
        userDataPerm.set("includesuborg", isIncludeSub);
        forInsertObjDataPermObj.add(userDataPerm);
    }

    /**
     * 检测当前维度对象是否包含下级数据,不包含是false
     *
     * @param dimObjId 维度对象id
     * @return 是否包含下级
     */
    private Boolean getIsIncludeSub(Long dimObjId) {
        // Returns the flag from the first grid row whose org matches. Returns false when dimObjId
        // is null or no row matches.
        if (dimObjId == null) {
            return Boolean.FALSE;
        }
        DynamicObjectCollection dimObjColFromUI = getModel().getEntryEntity("orglist");
        for (int i = 0; i < dimObjColFromUI.size(); i++) {
            DynamicObject row = dimObjColFromUI.get(i);
            Long dimObjIdFromView = Long.parseLong(row.getString("org_id"));
            if (dimObjIdFromView != null && dimObjId.equals(dimObjIdFromView)) {
                return row.getBoolean("org_include_sub_org");
            }
        }
        return Boolean.FALSE;
    }

    /**
     * 获取UI上当前维度对象的包含下级标记
     *
     * @return Map<Long, Boolean>
     */
    private Map<Long, Boolean> getDimObjIncludeSubInfo() {
        //维度ID-包含下级
        Map<Long, Boolean> result = new HashMap<>();
        // Every grid row must hold a numeric org_id, or parseLong throws.
        DynamicObjectCollection dimObjColFromUI = getModel().getEntryEntity("orglist");
        for (DynamicObject row : dimObjColFromUI) {
            Long dimObjIdFromView = Long.parseLong(row.getString("org_id"));
            if (dimObjIdFromView == null) {
                continue;
            }
            Boolean includeSub = row.getBoolean("org_include_sub_org");
            result.put(dimObjIdFromView, includeSub);
        }
        return result;
    }
}
