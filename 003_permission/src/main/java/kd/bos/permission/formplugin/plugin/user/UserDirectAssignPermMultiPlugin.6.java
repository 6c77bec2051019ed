package kd.bos.permission.formplugin.plugin.user;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.AssignPermCacheUtil;
import kd.bos.permission.formplugin.util.FuncPermTreeUtil;
import kd.bos.util.StringUtils;

/**
 * <h3>单据 用户直接赋权</h3>
 */
public class UserDirectAssignPermMultiPlugin extends AbstractFormPlugin implements IBillPlugin, TreeNodeQueryListener,
        TreeNodeClickListener, TabSelectListener, RowClickEventListener, BeforeF7SelectListener,
        BeforeQuickAddNewListener, SearchEnterListener {
    private static final Log logger = LogFactory.getLog(UserDirectAssignPermMultiPlugin.class);

    // 功能树工具类
    private FuncPermTreeUtil funcPermTreeUtil;

    // 用户直接分配权限信息缓存信息工具类
    private AssignPermCacheUtil assignPermCacheUtil;

    /**
     * 加载数据规则原始信息及当前信息至页面缓存，
     * 以 sourceKey 为键，sourceKey 为 dimType + "|" + dimId
     *
     * @param assignPermOriInfoMap 原始（最初始化状态）权限信息集合
     * @param assignPermCurInfoMap 当前权限信息集合（包含原始权限信息）
     * @param dimType 维度编码
     * @param dimIds 维度 id list
     */
    private void loadDataRule(Map<String, Map<String, String>> assignPermOriInfoMap,
        Map<String, Map<String, String>> assignPermCurInfoMap, String dimType, List<Long> dimIds) {
        // A null map is fetched from assignPermCacheUtil, and both maps are written back to the
        // page cache at the end.
        if (assignPermOriInfoMap == null) {
            assignPermOriInfoMap = assignPermCacheUtil.getAssignPermOriInfoMap();
        }
        if (assignPermCurInfoMap == null) {
            assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
        }

        Map<String, String> oriDataRule = assignPermOriInfoMap.get("tree_datarule");
        Map<String, String> curDataRule = assignPermCurInfoMap.get("tree_datarule");

        Map<String, Map<String, Map<String, Map<String, String>>>> dataPemData =
            queryUserAssignDimDataRule(dimType, dimIds);
        for (Map.Entry<String, Map<String, Map<String, Map<String, String>>>> entry : dataPemData.entrySet()) {
            String sourceKey = entry.getKey();
            String[] arr = sourceKey.split("\\|");
            // Source keys are "dimType|dimId", so the id is the second part; this holds only while
            // dimType contains no '|'.
            Long dimId = Long.valueOf(arr[1]);

            Map<String, Map<String, Map<String, String>>> dimCurDataRule = entry.getValue();
            String serialStr = SerializationUtils.toJsonString(dimCurDataRule);
            oriDataRule.put(sourceKey, serialStr);
            curDataRule.put(sourceKey, serialStr);

            // dimId is a Long, so this calls List.remove(Object) and drops the matching id rather
            // than the element at that index. The caller's list is changed, and afterwards it
            // holds exactly the ids that returned no rule rows.
            dimIds.remove(dimId);
        }

        // Dims with no rule rows get an empty map in both states, so every requested id ends up
        // with an entry.
        for (Long dimId : dimIds) {
            oriDataRule.put(dimType + "|" + dimId, SerializationUtils.toJsonString(new HashMap<>(16)));
            curDataRule.put(dimType + "|" + dimId, SerializationUtils.toJsonString(new HashMap<>(16)));
        }

        // Both maps go back to the page cache whole, including entries of other trees and dims, so
        // the changes survive to the next request.
        getPageCache().putBigObject("assignPermOriInfoMap", SerializationUtils.toJsonString(assignPermOriInfoMap));
        getPageCache().putBigObject("assignPermCurInfoMap", SerializationUtils.toJsonString(assignPermCurInfoMap));
    }

    /**
     * 查询用户分配维度的数据规则（含普通数据规则及基础资料属性数据规则）
     * 结构说明：sourceKey（dimType|dimId）,
     * Map<节点标识（entity#entityNum@appId）, Map<缓存类型, Map<权限项或属性标识, 数据规则信息>>>
     *
     * @param dimType 维度编码
     * @param dimIds 维度 id list
     * @return sourceKey - 业务实体数据规则集合
     */
    private Map<String, Map<String, Map<String, Map<String, String>>>> queryUserAssignDimDataRule(String dimType,
        List<Long> dimIds) {
        Long userId = (Long)this.getModel().getValue("user_id");
        StringBuilder dimIdStr = new StringBuilder();
        for(Long dimId : dimIds){
            dimIdStr.append(dimId).append(",");
        }
        // dimIds must hold at least one id. For example, [101, 102] becomes "101,102" for the IN
        // list, while an empty list makes deleteCharAt(-1) throw.
        dimIdStr.deleteCharAt(dimIdStr.length() - 1);

        StringBuilder dataRuleSql = new StringBuilder().append("SELECT a.fid, a.fdimid, a.fappid, a.fentitynum, b.fnumber, a.fpermitemid, a.fdataruleid FROM t_perm_userdatarule a ")
                .append("LEFT JOIN t_perm_permitem b ON a.fpermitemid = b.fid ").append("WHERE a.fuserid = ").append(userId)
                .append(" AND a.fdimtype = ? ").append("AND a.fdimid IN (").append(dimIdStr).append(") ")
                .append("ORDER BY a.fdimid, a.fappid, a.fentitynum, b.fnumber ");

        StringBuilder bdDataRuleSql = new StringBuilder().append("SELECT fid, fdimid, fappid, fentitynum, fpropkey, fpropentnum, fdataruleid FROM t_perm_userdatarule_prop ")
                .append("WHERE fuserid = ").append(userId).append(" AND fdimtype = ? ")
                .append("AND fdimid IN (").append(dimIdStr).append(") ").append("ORDER BY fdimid, fappid, fentitynum, fpropkey ");

        DataSet dataRuleDs = null;
        DataSet bdDataRuleDs = null;
        Map<String, Map<String, Map<String, Map<String, String>>>> result = new HashMap<>(dimIds.size());
        try {
            String sourceKey = "";
            // 1）普通数据规则
            dataRuleDs = DB.queryDataSet("queryUserAssignDimDataRule", DBRoute.permission, dataRuleSql.toString(),
                new Object[] {dimType});
            while (dataRuleDs.hasNext()) {
                Row row = dataRuleDs.next();
                row.getLong(0);
                long dimId = row.getLong(1);
                String appId = row.getString(2);
                String entityNum = row.getString(3);
                String permItermId = row.getString(5);
                Long dataRuleId = row.getLong(6);

                sourceKey = dimType + "|" + dimId;
                String nodeId = "entity#" + entityNum + '@' + appId;
                Map<String, Map<String, Map<String, String>>> entitySettingMap =
                    result.computeIfAbsent(sourceKey, j -> new HashMap<>(16));
                Map<String, Map<String, String>> dataRuleSetting =
                    entitySettingMap.computeIfAbsent(nodeId, k -> new HashMap<>(16));
                Map<String, String> dataRuleSettingMap =
                    dataRuleSetting.computeIfAbsent("pgcache_datarule", l -> new HashMap<>(16));

                dataRuleSettingMap.put(permItermId, String.valueOf(dataRuleId));
            }

            // 2）基础资料属性数据规则
            Map<String, String> bdDataRuleSettingMap = new HashMap<>(16);
            bdDataRuleDs = DB.queryDataSet("queryUserAssignDimBdDataRule", DBRoute.permission, bdDataRuleSql.toString(),
                new Object[] {dimType});
            while (bdDataRuleDs.hasNext()) {
                Row row = bdDataRuleDs.next();
                row.getLong(0);
                long dimId = row.getLong(1);
                String appId = row.getString(2);
                String entityNum = row.getString(3);
                String propKey = row.getString(4);
                String propEntity = row.getString(5);
                long dataRuleId = row.getLong(6);

                sourceKey = dimType + "|" + dimId;
                String nodeId = "entity#" + entityNum + '@' + appId;
                Map<String, Map<String, Map<String, String>>> entitySettingMap =
                    result.computeIfAbsent(sourceKey, j -> new HashMap<>(16));
                Map<String, Map<String, String>> dataRuleSetting =
                    entitySettingMap.computeIfAbsent(nodeId, k -> new HashMap<>(16));
                bdDataRuleSettingMap =
                    dataRuleSetting.computeIfAbsent("pgcache_bddatarule", l -> new HashMap<>(16));

                // The value packs the property key, its entity number and the rule id; for
                // example, propKey "a", propEntity "b" and id 7 give "a|b|7".
                bdDataRuleSettingMap.put(propKey, propKey + "|" + propEntity + "|" + dataRuleId);
            }
        } catch (final Exception e) {
            // Query failures surface as unchecked exceptions, and the finally block runs in either
            // case.
            throw new RuntimeException(e);
        } finally {
            PermCommonUtil.closeDataSet(dataRuleDs, bdDataRuleDs);
        }

        return result;
    }

    /**
     * 加载页面数据权限树
     * @param dimType 维度编码
     * @param dimId 维度 id
     */
    private void initDataPermTree(String dimType, Long dimId) {
        String sourceKey = dimType + "|" + dimId;
        String dataSource = this.getPageCache().getBigObject(sourceKey);
        boolean showNum = (boolean)this.getModel().getValue("shownum");

        Map<String, Map<String, String>> assignPermOriInfoMap = assignPermCacheUtil.getAssignPermOriInfoMap();
        Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();

        // 初始化左右功能权限树
        if (dataSource == null) {
            TreeView tv = this.getControl("tree_allfunctionperm");
            funcPermTreeUtil.initFuncPermLeftTree(tv, dimType, showNum);

            // 初始化右侧功能权限树
            initFuncPermRightTree(assignPermOriInfoMap, assignPermCurInfoMap, dimType, dimId);
        }
        // buildFuncPermRightTree, reached through initFuncPermRightTree, stores the node structure
        // under sourceKey, so the function trees must be built before this read. The data
        // permission tree reuses that structure.
        Map<String, Map<String, List<String>>> dataResource =
                (Map<String, Map<String, List<String>>>) SerializationUtils.fromJsonString(this.getPageCache().getBigObject(sourceKey), Map.class);

        TreeView tv = this.getControl("tree_dataperm");
        tv.deleteAllNodes();
        TreeNode rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getAllreadyAssignDesc());
        rootNode.setIsOpened(true);

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            logger.error("UserDirectAssignPermMultiPlugin.initDataPermTree sleep err.", e);
        }
        tv.addNode(rootNode);

        funcPermTreeUtil.createCloudNodes(rootNode, dataResource, showNum);

        clearDataPermFilterGrid();
        this.getView().setVisible(Boolean.FALSE, "filtergrid_dataperm");

        // 加载原始数据权限信息到相应页面缓存
        Map<String, String> oriDataPermMap = assignPermOriInfoMap.get("tree_dataperm");
        Set<String> hasLoadedFieldPermDim = oriDataPermMap.keySet();
        // Original data permissions are loaded once per dim. Later visits keep the cached original
        // and current states, so edits made on the page are not overwritten by a reload.
        if (hasLoadedFieldPermDim.contains(sourceKey)) {
            return;
        }
        List<Long> dimIds = new ArrayList<>(10);
        dimIds.add(dimId);
        // Passing null for the current map makes loadDataPerm fetch it from assignPermCacheUtil;
        // both maps are then written back to the page cache.
        loadDataPerm(assignPermOriInfoMap, null, dimType, dimIds);
    }

    /**
     * 加载数据权限原始信息及当前信息至页面缓存，
     * 以 sourceKey 为键，sourceKey 为 dimType + "|" + dimId
     *
     * @param assignPermOriInfoMap 原始（最初始化状态）权限信息集合
     * @param assignPermCurInfoMap 当前权限信息集合（包含原始权限信息）
     * @param dimType 维度编码
     * @param dimIds 维度 id list
     */
    private void loadDataPerm(Map<String, Map<String, String>> assignPermOriInfoMap,
        Map<String, Map<String, String>> assignPermCurInfoMap, String dimType, List<Long> dimIds) {
        if (assignPermOriInfoMap == null) {
            assignPermOriInfoMap = assignPermCacheUtil.getAssignPermOriInfoMap();
        }
        if (assignPermCurInfoMap == null) {
            assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
        }

        Map<String, String> oriDataPerm = assignPermOriInfoMap.get("tree_dataperm");
        Map<String, String> curDataPerm = assignPermCurInfoMap.get("tree_dataperm");

        Map<String, Map<String, String>> dataPemData = queryUserAssignDimDataPerm(dimType, dimIds);
        for (Map.Entry<String, Map<String, String>> entry : dataPemData.entrySet()) {
            String key = entry.getKey();
            String[] info = key.split("\\|");
            // Keys from queryUserAssignDimDataPerm are "dimId|dataPermId", so here the dim id is
            // the first part, unlike the "dimType|dimId" source keys split elsewhere.
            Long dimId = Long.valueOf(info[0]);

            Set<String> oriDataPermDetail = new HashSet<>(50);
            Map<String, String> value = entry.getValue();
            for (Map.Entry<String, String> detailEntry : value.entrySet()) {
                String nodeId = detailEntry.getKey();
                String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
                String appId = nodeInfoArr[0];
                String entityNum = nodeInfoArr[1];

                String rule = detailEntry.getValue();
                oriDataPermDetail.add(appId + "|" + entityNum + "|" + rule);
            }
            // The original state is kept as a set of "appId|entityNum|rule" strings, while the
            // current state keeps the nodeId-to-rule map, so the two entries of one dim have
            // different shapes.
            oriDataPerm.put(dimType + "|" + dimId, SerializationUtils.toJsonString(oriDataPermDetail));
            curDataPerm.put(dimType + "|" + dimId, SerializationUtils.toJsonString(value));

            // As in loadDataRule, this is remove(Object) on a Long, which shrinks the caller's
            // list to the ids the query found nothing for.
            dimIds.remove(dimId);
        }

        for (Long dimId : dimIds) { // 查询结果集不会返回全部结果集，故分两步填充
            // A dim without rows still gets entries, an empty set as original and an empty map as
            // current, so initDataPermTree finds its key and does not load it again.
            oriDataPerm.put(dimType + "|" + dimId, SerializationUtils.toJsonString(new HashSet<>(16)));
            curDataPerm.put(dimType + "|" + dimId, SerializationUtils.toJsonString(new HashMap<>(16)));
        }

        getPageCache().putBigObject("assignPermOriInfoMap", SerializationUtils.toJsonString(assignPermOriInfoMap));
        getPageCache().putBigObject("assignPermCurInfoMap", SerializationUtils.toJsonString(assignPermCurInfoMap));
    }

    /**
     * 查询用户分配维度的数据权限
     * 结构说明：键为 dimId|dataPermId,
     * 值为 Map<节点标识（entity#entityNum@appId）, 规则>
     *
     * @param dimType 维度编码
     * @param dimIds 维度 id list
     * @return 用户分配维度的数据权限集合
     */
    private Map<String, Map<String, String>> queryUserAssignDimDataPerm(String dimType, List<Long> dimIds) {

        String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimType);
        // Only the query uses the mapped dim type; callers still build their cache keys from the
        // dimType they passed in.
        dimType = suitableDimType[0];

        Long userId = (Long) this.getModel().getValue("user_id");

        StringBuilder dimIdStr = new StringBuilder();
        for(Long dimId : dimIds){
            dimIdStr.append(dimId).append(",");
        }
        // Same joining as in queryUserAssignDimDataRule, and the list must likewise not be empty.
        dimIdStr.deleteCharAt(dimIdStr.length() - 1);

        StringBuilder sql = new StringBuilder().append("SELECT a.fdatapermid, a.forgid, b.fbizappid, b.fentitytypeid, b.frule FROM t_perm_userdataperm a ")
                .append("LEFT JOIN t_perm_datapermentry b ON a.fdatapermid = b.fid ").append("WHERE a.fuserid = ").append(userId)
                .append(" AND a.fdimtype = ? ").append("AND a.forgid IN (").append(dimIdStr).append(") ")
                .append("ORDER BY a.forgid, b.fbizappid, b.fentitytypeid ");

        DataSet finalDs = null;
        // -1 marks that no row has been read yet, so the first row starts a run without flushing
        // anything.
        long curDimId = -1;
        String curDataPermId = "";
        Map<String, Map<String, String>> result = new HashMap<>(dimIds.size());
        Map<String, String> curDimDataPerm = new HashMap<>(16);
        try {
            finalDs = DB.queryDataSet("queryUserAssignDimDataPerm", DBRoute.permission, sql.toString(),
                new Object[] {dimType});
            while (finalDs.hasNext()) {
                Row row = finalDs.next();
                String dataPermId = row.getString(0);
                long dimId = row.getLong(1);
                String appId = row.getString(2);
                String entityNum = row.getString(3);
                String rule = row.getString(4);

                // Rows are ordered by forgid, so each dim arrives as one contiguous run, and the
                // start of a new run flushes the previous dim's map. The key uses the data
                // permission id of the run's first row, and every later row of that dim goes into
                // the same map whatever its fdatapermid.
                if (curDimId != dimId) {
                    if (!CollectionUtils.isEmpty(curDimDataPerm)) {
                        result.put(curDimId + "|" + curDataPermId, curDimDataPerm);
                    }
                    curDimDataPerm = new HashMap<>(16);
                    curDataPermId = dataPermId;
                    curDimId = dimId;
                }

                String nodeId = "entity#" + entityNum + '@' + appId;
                curDimDataPerm.put(nodeId, rule);
            }
            // Flushes the last run, since the loop never sees a dim change after it.
            if (curDimId != -1 && !CollectionUtils.isEmpty(curDimDataPerm)) {
                result.put(curDimId + "|" + curDataPermId, curDimDataPerm);
            }
        } catch (final Exception e) {
            throw new RuntimeException(e);
        } finally {
            PermCommonUtil.closeDataSet(finalDs);
        }

        return result;
    }

    /**
     * 基于数据缓存-初始化右侧功能权限树
     * @param assignPermOriInfoMap 原始（最初始化状态）权限信息集合
     * @param assignPermCurInfoMap 当前权限信息集合（包含原始权限信息）
     * @param dimType 维度编码
     * @param dimId 维度 id
     */
    private void initFuncPermRightTree(Map<String, Map<String, String>> assignPermOriInfoMap,
        Map<String, Map<String, String>> assignPermCurInfoMap, String dimType, Long dimId) {
        if (assignPermOriInfoMap == null) {
            assignPermOriInfoMap = assignPermCacheUtil.getAssignPermOriInfoMap();
        }
        if (assignPermCurInfoMap == null) {
            assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
        }
        Map<String, String> oriPermMap = assignPermOriInfoMap.get("tree_funcperm");
        Map<String, String> curPermMap = assignPermCurInfoMap.get("tree_funcperm");

        String sourceKey = dimType + "|" + dimId;
        List<String> userPermDetailInfos;
        // The current map doubles as the load marker: a dim already present, including one edited
        // on the page, is rebuilt from the cache without a query.
        String data = curPermMap.get(sourceKey);
        if (StringUtils.isNotEmpty(data)) {
            userPermDetailInfos = SerializationUtils.fromJsonStringToList(data,String.class);
        } else{ // 缓存中取不到时，重新查询初始化
            // On the first visit of this dim, both states start from the same query result, which
            // is an empty list when the user has nothing assigned there.
            Map<String, List<String>> queryData = queryUserAssignDimPerm(dimType, Lists.newArrayList(dimId));
            userPermDetailInfos = queryData.get(sourceKey);
            if (userPermDetailInfos == null) {
                userPermDetailInfos = new ArrayList<>(10);
            }
            String serialInfo = SerializationUtils.toJsonString(userPermDetailInfos);
            oriPermMap.put(sourceKey, serialInfo);
            curPermMap.put(sourceKey, serialInfo);
            // Persisting both maps keeps the page cache in step with the new entries for the next
            // request.
            getPageCache().putBigObject("assignPermOriInfoMap", SerializationUtils.toJsonString(assignPermOriInfoMap));
            getPageCache().putBigObject("assignPermCurInfoMap", SerializationUtils.toJsonString(assignPermCurInfoMap));
        }

        buildFuncPermRightTree(sourceKey, userPermDetailInfos);
    }

    /**
     * 构建右侧功能权限树
     *
     * @param sourceKey 业务对象缓存标识
     * @param userPermDetailInfos 用户可用权限明细信息
     */
    private void buildFuncPermRightTree(String sourceKey, List<String> userPermDetailInfos) {
        TreeView tv = this.getControl("tree_funcperm");
        tv.deleteAllNodes();

        TreeNode rootNode;
        Map<String, Map<String, List<String>>> dataResource = new HashMap<>(16);
        if (!CollectionUtils.isEmpty(userPermDetailInfos)) {
            funcPermTreeUtil.processData(false, dataResource, userPermDetailInfos);

            // The root differs only by its first flag and by being expanded, depending on whether
            // the user has any function permission for this dim.
            rootNode = ConstantsHelper.getTreeRootNode(true, ConstantsHelper.getAllreadyAssignDesc());
            rootNode.setIsOpened(true);

        } else {
            rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getAllreadyAssignDesc());
        }
        tv.addNode(rootNode);
        boolean showNum = (boolean) this.getModel().getValue("shownum");
        funcPermTreeUtil.createCloudNodes(rootNode, dataResource, showNum);
        // The structure is stored even when empty, so a later getBigObject(sourceKey) is non-null
        // and the left function tree is not rebuilt for this dim.
        getPageCache().putBigObject(sourceKey, SerializationUtils.toJsonString(dataResource));
    }

    /**
     * 加载字段权限
     * @param dimType 维度编码
     * @param dimId 维度 id
     */
    private void initFieldPermTree(String dimType, Long dimId) {
        String sourceKey = dimType + "|" + dimId;
        String dataSource = this.getPageCache().getBigObject(sourceKey);
        boolean showNum = (boolean) this.getModel().getValue("shownum");

        Map<String, Map<String, String>> assignPermOriInfoMap = assignPermCacheUtil.getAssignPermOriInfoMap();
        Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();

        // 初始化左右功能权限树
        if (dataSource == null) {
            TreeView allFuncTv = this.getControl("tree_allfunctionperm");
            funcPermTreeUtil.initFuncPermLeftTree(allFuncTv, dimType, showNum);
        }
        // Unlike in the data permission tree, the right function tree is rebuilt on every call
        // here, not only when the page cache has no structure for the dim.
        initFuncPermRightTree(assignPermOriInfoMap, assignPermCurInfoMap, dimType, dimId);

        Map<String, Map<String, List<String>>> dataResource =
                (Map<String, Map<String, List<String>>>) SerializationUtils.fromJsonString(this.getPageCache().getBigObject(sourceKey), Map.class);

        // 初始化字段权限树
        TreeView tv = this.getControl("tree_fieldperm");
        tv.deleteAllNodes();
        TreeNode rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getAllreadyAssignDesc());
        rootNode.setIsOpened(true);

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            logger.error("UserDirectAssignPermMultiPlugin.initFieldPermTree sleep err.", e);
        }
        tv.addNode(rootNode);

        funcPermTreeUtil.createCloudNodes(rootNode, dataResource, showNum);

        // 清空字段权限相关分录
        this.getModel().deleteEntryData("entryentity_fps_sensitive");
        this.getModel().deleteEntryData("entryentity_fps");
        this.getModel().deleteEntryData("fieldperm_entry");

        // 隐藏字段权限标签页
        this.getView().setVisible(Boolean.FALSE, "tab_fieldperm");

        // 加载原始字段权限信息到相应页面缓存
        Map<String, String> oriFieldPermMap = assignPermOriInfoMap.get("tree_fieldperm");
        Set<String> hasLoadedFieldPermDim = oriFieldPermMap.keySet();
        // Original field permissions load once per dim, so edits already made are kept on later
        // visits.
        if (hasLoadedFieldPermDim.contains(sourceKey)) {
            return;
        }
        List<Long> dimIds = new ArrayList<>(10);
        dimIds.add(dimId);
        loadFieldPerm(assignPermOriInfoMap, assignPermCurInfoMap, dimType, dimIds);
    }
    
}
