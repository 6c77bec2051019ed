package kd.bos.permission.formplugin.util;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppInfo;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormConfig;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.framework.gray.GrayStrategy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.CloudHelper;
import kd.bos.permission.cache.helper.DirectAuthorizeHelper;
import kd.bos.permission.cache.helper.PermGrayHelper;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.model.perm.req.UserDirectPermReq;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Builds and searches the function permission tree. State such as the page cache, parentMap and
 * the name maps lives on the instance and must be set before searching.
 */
public class UserFuncPermTreeUtil implements TreeNodeQueryListener {
    private static Log logger = LogFactory.getLog(UserFuncPermTreeUtil.class);

    private Map<String, String> parentMap = null;

    private String scene = "";
    private String mainObjId = "";

    private Map<String, String> nodeIdAndNameMap = null;
    private Map<String, String> cloudIdAndNumMap = null;
    private Map<String,String>  appNodeNameMap = new HashMap<>(8);
    private Map<String, Object> blackMap = null;
    private String dimension = "";
    private PermPageCacheUtil permPageCacheUtil = null;

    private List<String> orgIds = null;

    public void searchPermTreeWithTreeView(String text, TreeView treeView) {
        // The text ends up in a LIKE pattern, so input the check rejects stops here with a tip and
        // leaves the tree as it was.
        if (!SqlUtil.checkSearchText(text)) {
            treeView.getView().showTipNotification(ResManager.loadKDString(
                "搜索中存在非法字符（%，'）或全部为_。", "UserFuncPermTreeUtil_2",
                "bos-permission-formplugin", new Object[0]));
            return;
        } else {
            boolean isShowNum = permPageCacheUtil.get("isShowNum") != null && Boolean.parseBoolean(permPageCacheUtil.get("isShowNum"));
            String langStr = RequestContext.get().getLang().name();
            DataSet dataSet = null;
            try {
                // Matches anywhere in the value: "abc" becomes "%abc%".
                String likeText = "%" + text + "%";
                List<Object> params = new ArrayList<>(3);
                StringBuilder sql = new StringBuilder("SELECT FID, FNAME FROM T_META_MAINENTITYINFO_L ")
                    .append(" WHERE (FNAME LIKE ?");
                params.add(likeText);
                // Matching on FID too adds a second parameter; three at most, hence the list
                // capacity.
                if (isShowNum) {
                    sql.append(" OR FID LIKE ? ");
                    params.add(likeText);
                }
                // The locale filter keeps the current language only, so each entity comes back
                // once.
                sql.append(") AND FLOCALEID = ? ");
                params.add(langStr);

                // A failed query is only logged; dataSet stays null, and the tree is still cleared
                // and given a fresh root before the null check returns, so the user sees an empty
                // tree.
                try {
                    dataSet = DB.queryDataSet(this.getClass().getName() + ".searchUserFuncPermTree." + text, DBRoute.meta,
                        sql.toString(), params.toArray());
                } catch (Exception e) {
                    logger.error("搜索" + text + "查询失败", e);
                }

                // The tree is rebuilt from scratch on every search.
                treeView.deleteAllNodes();
                TreeNode rootNode = createRootNode();
                treeView.addNode(rootNode);
                String rootNodeId = rootNode.getId();

                Set<String> cloudIds = new HashSet<>();
                Set<String> appIds = new HashSet<>();

                if (isShowNum) {
                    // Cloud numbers are needed only for the "(number)" suffix, so they load only
                    // when numbers are shown.
                    cloudIdAndNumMap = CloudHelper.getCloudIdAndNum();
                }
                //模块实体黑名单
                if (blackMap == null) {
                    blackMap = PermCommonUtil.getImpleConfigBlack();
                }
                Map<String, Set<String>> appAndEntityBlackMap = null;
                if (!CollectionUtils.isEmpty(blackMap)) {
                    appAndEntityBlackMap = (Map<String, Set<String>>) blackMap.get("entityBlack");
                }

                if (dataSet == null) {
                    return;
                }
                // Gray entities visible to the assigned user are appended to the SQL result.
                dataSet = addGrayInfoToDSForSearch(dataSet, text);
                if (dataSet == null) {
                    return;
                }

                while (dataSet.hasNext()) {
                    Row row = dataSet.next();

                    String entityNum = row.getString("FID");
                    String entityName = row.getString("FNAME");
                    if (isShowNum) {
                        entityName = entityName + "(" + entityNum + ")";
                    }

                    // Every parentMap entry is scanned for each row, so one entity listed under
                    // several apps yields one node per app. parentMap must be set before
                    // searching.
                    for (Map.Entry<String, String> entry : parentMap.entrySet()) {

                        String nodeKey = entry.getKey();
                        if (!nodeKey.endsWith("#entity")) {
                            continue;
                        }

                        // Entity node keys must hold a '|' followed later by an '@'; the entity
                        // number is the text between them, so "x|bd_demo@y#entity" gives
                        // "bd_demo". A key without '@' throws here.
                        String tempEntityNum = nodeKey.substring(nodeKey.indexOf('|') + 1, nodeKey.indexOf('@'));
                        if (!tempEntityNum.equals(entityNum)) {
                            continue;
                        }

                        String appId = entry.getValue();
                        String cloudId = parentMap.get(appId);

                        // With numbers shown, app names come from appNodeNameMap instead of the
                        // plain name map.
                        String appName = isShowNum ? appNodeNameMap.get(appId) : nodeIdAndNameMap.get(appId);

                        // With numbers shown, cloudId must contain '#'; the part before it is
                        // looked up in cloudIdAndNumMap for the "(number)" suffix.
                        String cloudName = isShowNum ? nodeIdAndNameMap.get(cloudId) + "(" +
                            cloudIdAndNumMap.get(cloudId.substring(0, cloudId.indexOf("#"))) + ")" :
                                nodeIdAndNameMap.get(cloudId);

                        // Three cases per match: cloud and app already shown adds only the entity;
                        // cloud shown but app not adds the app under it; neither shown adds cloud,
                        // app and entity. The id sets keep each cloud and app node from being
                        // added twice.
                        if (cloudIds.contains(cloudId)) {
                            if (appIds.contains(appId)) {
                                Set<String> entities = null;
                                // Entities blacklisted for this app are skipped.
                                if (!CollectionUtils.isEmpty(appAndEntityBlackMap)) {
                                    entities = appAndEntityBlackMap.get(appId);
                                }
                                if (!CollectionUtils.isEmpty(entities) && entities.contains(entityNum)) {
                                    continue;
                                }

                                TreeNode appNode = rootNode.getTreeNode(appId, 2);
                                boolean isParent = true;
                                String treeKey = treeView.getTreeState().getKey();
                                // Field and data authorization trees are one level shallower, so
                                // entity nodes there are leaves with nothing to expand.
                                if (treeKey.contains("fieldperm") || treeKey.contains("data")) {
                                    //字段授权和数据授权点示的树,由于层数是0,1,2. 因此appId为key是2的时候,aid是appid
                                    isParent = false;
                                }
                                TreeNode entityNode = new TreeNode(appId, nodeKey, entityName, isParent);
                                appNode.addChild(entityNode);
                                treeView.expand(appId);
                            } else {
                                TreeNode cloudNode = rootNode.getTreeNode(cloudId, 1);
                                TreeNode appNode = new TreeNode(cloudId, appId, appName, true);
                                appIds.add(appId);
                                cloudNode.addChild(appNode);
                                treeView.expand(cloudId);

                                boolean isParent = true;
                                String treeKey = treeView.getTreeState().getKey();
                                if (treeKey.contains("fieldperm") || treeKey.contains("data")) {
                                    isParent = false;
                                }
                                TreeNode entityNode = new TreeNode(appId, nodeKey, entityName, isParent);
                                appNode.addChild(entityNode);
                                treeView.expand(appId);
                            }
                        } else {
                            TreeNode cloudNode = new TreeNode(rootNodeId, cloudId, cloudName, true);
                            cloudIds.add(cloudId);
                            rootNode.addChild(cloudNode);
                            treeView.expand(rootNodeId);

                            TreeNode appNode = new TreeNode(cloudId, appId, appName, true);
                            appIds.add(appId);
                            cloudNode.addChild(appNode);
                            treeView.expand(cloudId);

                            boolean isParent = true;
                            String treeKey = treeView.getTreeState().getKey();
                            if (treeKey.contains("fieldperm") || treeKey.contains("data")) {
                                isParent = false;
                            }
                            TreeNode entityNode = new TreeNode(appId, nodeKey, entityName, isParent);
                            appNode.addChild(entityNode);
                            treeView.expand(appId);
                        }
                    }
                }
            } finally {
                // Closes whatever dataSet holds at exit, which after the gray step is the union.
                PermCommonUtil.closeDataSet(dataSet);
            }
        }
    }

    public void setOrgIds(List<String> orgIds) {
        this.orgIds = orgIds;
    }

    public List<String> getOrgIds() {
        return orgIds;
    }

    /**
     * 返回包含灰度信息的数据集
     * 灰度的功能权限需要特殊处理
     * @param refDS 过滤后的数据集（不含灰度信息）
     */
    private DataSet getGrayInfoDataSet(DataSet refDS) {

        String assignPermUserId = this.permPageCacheUtil.get("to_be_assigned_user_id");
        String accountId = RequestContext.get().getAccountId();

        //灰度可见应用
        Map<String, String>  appNumAndGroupMap = GrayStrategy.getUserAppGroup(assignPermUserId, accountId);

        if (CollectionUtils.isEmpty(appNumAndGroupMap)) {
            return null;
        }
        Set<String> userGrayAppNums = appNumAndGroupMap.keySet();

        //key：应用编码 value：实体编码
        Map<String, Set<String>> appNumEntNumMap = new HashMap<>();

        //灰度功能点
        //应用灰度组
        Set<String> appGroups = new HashSet<>(8);
        for (String appGroup : appNumAndGroupMap.values()) {
            if (StringUtils.isEmpty(appGroup)) {
                continue;
            }
            appGroups.add(appGroup);
        }
        for (String appGroup : appGroups) {
            List<FormConfig> formConfigs = PermGrayHelper.loadGrayFormConfigList(appGroup);

            for (FormConfig fc : formConfigs) {
                String tempAppNum = fc.getBizAppNumber();
                String entityNum = fc.getEntityTypeId();
                // Only apps that are gray for this user and have a non-empty number are kept.
                if (userGrayAppNums.contains(tempAppNum) && StringUtils.isNotEmpty(tempAppNum)) {
                    appNumEntNumMap.computeIfAbsent(tempAppNum, k -> new HashSet<>()).add(entityNum);
                }
            }
        }

        //灰度应用
        List<AppInfo> grayAppInfos = PermGrayHelper.loadGrayAppInfoList();

        //云id -> 云下所有灰度应用id
        Map<String, List<String[]>> cloudAppMap = new HashMap<>();
        for (String tempAppNum : appNumEntNumMap.keySet()) {
            //应用在灰度配置表里是配置了灰度的
            AppInfo appInfo = PermGrayHelper.findGrayAppInfoByNum(tempAppNum, grayAppInfos);

            // Apps missing from the gray app configuration are dropped along with their entities.
            if (appInfo == null) {
                continue;
            }
            String cloudId = appInfo.getCloudId();
            String appId = appInfo.getId();

            cloudAppMap.computeIfAbsent(cloudId, k -> new ArrayList<>()).add(new String[]{appId, tempAppNum});
        }
        //仅包含应用灰度的所在的根云
        Map<Object, DynamicObject> cloudObjMap = BusinessDataServiceHelper
            .loadFromCache("bos_devportal_bizcloud", "id,name", new QFilter("id","in", cloudAppMap.keySet()).toArray());
        Collection<DynamicObject> values = cloudObjMap.values();

        Map<String, String> cloudIdNameMap = new HashMap<>(values.size());
        for (DynamicObject cloudObj : values) {
            String cloudId = (String) cloudObj.getPkValue();
            String cloudName = cloudObj.getString("name");
            cloudIdNameMap.put(cloudId, cloudName);
        }
        StringBuilder sbEntNumSqlStr = new StringBuilder();
        for (Set<String> tempEntNums : appNumEntNumMap.values()) {

            if (CollectionUtils.isEmpty(tempEntNums)) {
                continue;
            }
            for (String tempEntNum : tempEntNums) {
                // Entity numbers are quoted and joined inline, so entities a and b become
                // "'a','b'" once the trailing comma is removed.
                sbEntNumSqlStr.append('\'').append(tempEntNum).append('\'').append(',');
            }
        }
        int lastCommaIndex = sbEntNumSqlStr.lastIndexOf(",");
        if (lastCommaIndex != -1) {
            sbEntNumSqlStr.deleteCharAt(lastCommaIndex);
        }
        if (StringUtils.isEmpty(sbEntNumSqlStr.toString())) {
            return null;
        }

        //查询出所有实体下的功能权限（后续在每个应用云中检查，看是否存在）
        StringBuilder sbQueryFunPermSql = new StringBuilder("select fid, fdentitytypeid, fentitytypeid, fpermitemid from t_perm_functionperm ")
            .append(" where fentitytypeid").append(" in(").append(sbEntNumSqlStr).append(") ");

        //key：实体编码(父节点) value：权限项id 功能权限id
        Map<String, List<String[]>> entPermItemMap = new HashMap<>(8);

        //key：实体编码 相当于实体的父节点id
        Map<String, String> entNumIdMap = new HashMap<String, String>(8);

        //data structure：缓存权限项id
        Set<String> permItemIds = new HashSet<>();
        //查询功能权限
        DB.query(DBRoute.permission, sbQueryFunPermSql.toString(), new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    String funPermId = rs.getString("fid");
                    String entId = rs.getString("fdentitytypeid");
                    String entNum = rs.getString("fentitytypeid");
                    String permItemId = rs.getString("fpermitemid");

                    entPermItemMap.computeIfAbsent(entNum, k -> new ArrayList<>()).add(new String[]{permItemId, funPermId});

                    // If an entity number appears on several rows, the last row's entity id is
                    // kept.
                    entNumIdMap.put(entNum, entId);
                    //灰度功能权限
                    permItemIds.add(permItemId);
                }

                return null;
            }
        });

        Map<String, String[]> permItemInfoMap = new HashMap<>();
        //权限项信息
        Map<Object, DynamicObject> permItemObjMap = BusinessDataServiceHelper
            .loadFromCache("perm_permitem", "id,number,name", new QFilter("id", "in", permItemIds).toArray());
        for (DynamicObject permItemObj : permItemObjMap.values()) {
            String permItemId = permItemObj.getString("id");
            String permItemNum = permItemObj.getString("number");
            String permItemName = permItemObj.getString("name");
            // The first row read for an id is kept if ids repeat.
            permItemInfoMap.computeIfAbsent(permItemId, k -> new String[]{permItemNum, permItemName});
        }
        Algo algo = Algo.create("kd.bos.permission.formplugin.util.UserFuncPermTreeUtil.addGrayInfoToDS");
        //获取元数据对象
        RowMeta rowMeta = refDS.getRowMeta();
        //构建DataSet的Builder
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
        //返回dataset的所有列
        Field[] fields = rowMeta.getFields();

        List<Map<String, Object>> grayDataList = new ArrayList<>();
        for (Map.Entry<String, String> cloudEntry : cloudIdNameMap.entrySet()) {
            String cloudId = cloudEntry.getKey();
            String cloudName = cloudEntry.getValue();

            List<String[]> appInfos = cloudAppMap.get(cloudId);
            if (CollectionUtils.isEmpty(appInfos)) {
                continue;
            }
            for (String[] appInfoArr : appInfos) {
                String appId = appInfoArr[0];
                String tempAppNum = appInfoArr[1];

                Set<String> entNums = appNumEntNumMap.get(tempAppNum);
                if (CollectionUtils.isEmpty(entNums)) {
                    continue;
                }
                for (String entNum : entNums) {
                    List<String[]> permItemInfos = entPermItemMap.get(entNum);
                    if (CollectionUtils.isEmpty(permItemInfos)) {
                        continue;
                    }
                    String entId = entNumIdMap.get(entNum);

                    for (String[] permItemArr : permItemInfos) {
                        String permItemId = permItemArr[0];
                        //功能权限项
                        String[] permItemInfoArr = permItemInfoMap.get(permItemId);

                        String permItemNum = permItemInfoArr[0];
                        String permItemName = permItemInfoArr[1];

                        Map<String, Object> grayDataInfo = new HashMap<>();
                        grayDataInfo.put("permitem_num", permItemNum);
                        grayDataInfo.put("permiteml_id", permItemId);
                        grayDataInfo.put("permiteml_name", permItemName);

                        grayDataInfo.put("entd_num", entNum);
                        grayDataInfo.put("entd_id", entId);
                        //云id
                        grayDataInfo.put("cloudl_id", cloudId);
                        grayDataInfo.put("cloudl_name", cloudName);
                        //应用id
                        grayDataInfo.put("app_id", appId);
                        grayDataInfo.put("app_num", tempAppNum);
                        //行业
                        grayDataInfo.put("app_industry", 0L);
                        grayDataInfo.put("app_deploy", "2");

                        grayDataList.add(grayDataInfo);
                    }
                }
            }
        }
        //需要先把Map里的数据放进Object数组
        for (Map<String, Object> dataMap : grayDataList) {
            // Values are placed by column name, so map keys must match the refDS column names
            // exactly; any column without a key gets null.
            Object[] rowDataArr = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                rowDataArr[i] = dataMap.get(fields[i].getName());
            }
            //一行一行添加数据
            builder.append(rowDataArr);
        }
        //构建DataSet
        DataSet grayDataset = builder.build();
        return grayDataset;
    }

    /**
     * 返回包含灰度信息的数据集
     * 灰度的功能权限需要特殊处理
     * @param refDS 过滤后的数据集（不含灰度信息）
     */
    private DataSet getGrayInfoDataSetForSearch(DataSet refDS, String searchText) {

        //数据集列信息为 fid（实体编码-功能权限的父节点）fname（实体名称-功能权限的父节点）

        if (refDS == null) {
            return null;
        }
        String assignPermUserId = this.permPageCacheUtil.get("to_be_assigned_user_id");
        String accountId = RequestContext.get().getAccountId();

        //灰度可见应用
        Map<String, String>  appNumAndGroupMap = GrayStrategy.getUserAppGroup(assignPermUserId, accountId);
        if (CollectionUtils.isEmpty(appNumAndGroupMap)) {
            return null;
        }

        //key：实体编码 value：实体名称
        Map<String, String> entNumNameMap = new HashMap<>();

        //灰度功能点
        //应用灰度组
        Set<String> appGroups = new HashSet<>(8);
        for (String appGroup : appNumAndGroupMap.values()) {
            if (StringUtils.isEmpty(appGroup)) {
                continue;
            }
            appGroups.add(appGroup);
        }
        boolean isShowNum = permPageCacheUtil.get("isShowNum") != null && Boolean.parseBoolean(permPageCacheUtil.get("isShowNum"));

        //灰度实体
        for (String appGroup : appGroups) {
            List<FormConfig> formConfigs = PermGrayHelper.loadGrayFormConfigList(appGroup);

            for (FormConfig fc : formConfigs) {
                String entityNum = fc.getEntityTypeId();
                String entityName = fc.getCaption().getLocaleValue();
                // Matching here is a plain case-sensitive contains on the caption and, when
                // numbers are shown, on the entity number, mirroring the LIKE filter of the SQL
                // search.
                if (entityName.contains(searchText)
                    || (isShowNum && entityNum.contains(searchText))) {
                    // An entity found in several gray groups is kept once; the last caption read
                    // wins.
                    entNumNameMap.put(entityNum, entityName);
                }
            }
        }

        Algo algo = Algo.create("kd.bos.permission.formplugin.util.UserFuncPermTreeUtil.addGrayInfoToDS");
        //获取元数据对象
        RowMeta rowMeta = refDS.getRowMeta();
        //构建DataSet的Builder
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
        //返回dataset的所有列
        Field[] fields = rowMeta.getFields();

        List<Map<String, Object>> grayDataList = new ArrayList<>(entNumNameMap.size());
        for (Map.Entry<String, String> entry : entNumNameMap.entrySet()) {
            Map<String, Object> grayDataInfo = new HashMap<>(2);
            // Keys must equal the column names selected in the search SQL, FID and FNAME, or the
            // rows come out null.
            grayDataInfo.put("FID", entry.getKey());
            grayDataInfo.put("FNAME", entry.getValue());

            grayDataList.add(grayDataInfo);
        }
        //需要先把Map里的数据放进Object数组
        for (Map<String, Object> dataMap : grayDataList) {
            Object[] rowDataArr = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                rowDataArr[i] = dataMap.get(fields[i].getName());
            }
            //一行一行添加数据
            builder.append(rowDataArr);
        }
        //构建DataSet
        DataSet grayDataset = builder.build();
        return grayDataset;
    }

    private DataSet addGrayInfoToDSForSearch(DataSet finalDS, String searchText) {
        DataSet grayDataSet = getGrayInfoDataSetForSearch(finalDS, searchText);
        if (grayDataSet == null) {
            return finalDS;
        }
        // Both sides share refDS's row meta, as the gray set is built from it, which the union
        // needs.
        finalDS = finalDS.union(grayDataSet);
        return finalDS;
    }

    /**
     * Returns an empty set when isDirectAssignPermScene() is false or mainObjId is empty;
     * otherwise reads the page cache under "scene$mainObjId" and, on a miss, loads the user's
     * direct function permissions and caches them.
     */
    private Set<String> getTreeCachedFuncPermSet(PermPageCacheUtil pPermPageCacheUtil) {
        if (!isDirectAssignPermScene() || StringUtils.isEmpty(mainObjId) ) {
            return new HashSet<>(0);
        }

        Set<String> set = null;
        String mapPgKey = scene + "$" + mainObjId;
        String cachedValue = pPermPageCacheUtil.getBigObject(mapPgKey);

        if (StringUtils.isEmpty(cachedValue)) {
            //用户直接分配的功能权限
            UserDirectPermReq req = new UserDirectPermReq();
            // mainObjId must parse as a long here or this throws.
            req.setUserId(Long.parseLong(mainObjId));
            req.setDimType(this.dimension);

            Set<String> reloadedSet = DirectAuthorizeHelper.getUserFuncPermSet(req);

            // The set is cached before the size check below, so an oversized set stays cached and
            // every later call throws again until the entry is replaced.
            pPermPageCacheUtil.putBigObject(mapPgKey, SerializationUtils.toJsonString(reloadedSet));
            set = reloadedSet;
        } else {
            // The JSON is read back as a plain Set, with element types as the deserializer yields
            // them.
            set = (Set<String>) SerializationUtils.fromJsonString(cachedValue,Set.class);
        }
        // Sets above 400000 entries are refused with a business error.
        if (set.size() > 400000) {
            throw new KDBizException(ResManager.loadKDString("当前被授权用户分配了太多权限数据，会有较差性能体验，建议删去此处分配，换用角色授权或全功能用户。",
                "UserFuncPermTreeUtil_1", "bos-permission-formplugin", new Object[0]));
        }
        return set;
    }

    /**
     * 缓存树
     */
    private void setTreeCachedFuncPermSet(PermPageCacheUtil pPermPageCacheUtil, Set<String> treeCachedFuncPermSet) {
        if (!isDirectAssignPermScene() || StringUtils.isEmpty(mainObjId)) {
            return;
        }
        if (null == treeCachedFuncPermSet) {
            treeCachedFuncPermSet = new HashSet<>(8);
        }

        String mapPgKey = scene + "$" + mainObjId;
        pPermPageCacheUtil.putBigObject(mapPgKey, SerializationUtils.toJsonString(treeCachedFuncPermSet));
    }

    /**
     * 删除维度的权限树的缓存
     */
    public void delTreeCachedFuncPermSetByDim(Set<Object> dimIdsSet) {
        if (!isDirectAssignPermScene()) {
            return;
        }
        // This read can load from the service and throw on an oversized set, same as any other
        // read.
        Set<String> treeCachedFuncPermSet = getTreeCachedFuncPermSet(permPageCacheUtil);
        if (null == treeCachedFuncPermSet || treeCachedFuncPermSet.isEmpty() || null == dimIdsSet || dimIdsSet.isEmpty()) {
            return;
        }

        Set<String> need2Del = new HashSet<>(8);
        for (Object dimId : dimIdsSet) {
            for (String treeCachedFuncPerm : treeCachedFuncPermSet) {
                // The trailing '|' keeps prefixes apart: dimId 100 removes "100|abc" but not
                // "1000|abc".
                if (treeCachedFuncPerm.startsWith(dimId + "|")) {
                    need2Del.add(treeCachedFuncPerm);
                }
            }
        }

        if (null == need2Del || need2Del.isEmpty()) {
            return;
        }
        List<String> afterDelFuncPermSet = ListUtil.removeAll(new LinkedList<>(treeCachedFuncPermSet), new LinkedList<>(need2Del));
        setTreeCachedFuncPermSet(permPageCacheUtil, new HashSet<>(afterDelFuncPermSet));
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    public void setMainObjId(String mainObjId) {
        this.mainObjId = mainObjId;
    }
}
