package kd.bos.permission.formplugin.plugin.user;

import com.google.common.collect.Lists;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.AssignPermCacheUtil;
import kd.bos.permission.formplugin.util.FuncPermTreeUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;

public class UserDirectAssignPermMultiPlugin extends AbstractFormPlugin implements IBillPlugin, TreeNodeQueryListener,
        TreeNodeClickListener, TabSelectListener, RowClickEventListener, BeforeF7SelectListener,
        BeforeQuickAddNewListener, SearchEnterListener {

    private static final Log logger = LogFactory.getLog(UserDirectAssignPermMultiPlugin.class);

    //权限视图树工具类
    private FuncPermTreeUtil funcPermTreeUtil;

    // 分配权限缓存工具类
    private AssignPermCacheUtil assignPermCacheUtil;

    private void loadFieldPerm(Map<String, Map<String, String>> assignPermOriInfoMap,
        Map<String, Map<String, String>> assignPermCurInfoMap, String dimType, List<Long> dimIds) {
        // A null argument means "use the maps held by the cache util". Either way, the maps are
        // written back to the page cache at the end.
        if (null == assignPermOriInfoMap) {
            assignPermOriInfoMap = assignPermCacheUtil.getAssignPermOriInfoMap();
        }
        if (null == assignPermCurInfoMap) {
            assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
        }
        // Both maps must already hold a "tree_fieldperm" entry, because the puts below write into
        // it directly.
        Map<String, String> oriFieldPerm = assignPermOriInfoMap.get("tree_fieldperm");
        Map<String, String> curFieldPerm = assignPermCurInfoMap.get("tree_fieldperm");

        //用户维度分配的字段权限
        Map<String, Map<String, Map<String, Map<String, String>>>> fieldPemData =
            this.queryUserAssignDimFieldPerm(dimType, dimIds);

        // 字段权限
        for (Entry<String, Map<String, Map<String, Map<String, String>>>> entry : fieldPemData.entrySet()) {
            String sourceKey = entry.getKey();
            // sourceKey has the form "dimType|dimId", and the id is the second part.
            String[] arr = sourceKey.split("\\|");
            Long dimId = Long.valueOf(arr[1]);
            Map<String, Map<String, Map<String, String>>> dimCurfp = entry.getValue();
            String serialStr = SerializationUtils.toJsonString(dimCurfp);
            oriFieldPerm.put(sourceKey, serialStr);
            curFieldPerm.put(sourceKey, serialStr);
            // dimId is a boxed Long, so List.remove(Object) removes that id by value and not by
            // index. This changes the caller's list: afterwards it holds only the ids that had no
            // field permission data.
            dimIds.remove(dimId);
        }

        //对于没有字段权限方案的维度id，新建一条空的字段权限。
        for (Long dimId : dimIds) {
            oriFieldPerm.put(dimType + "|" + dimId, SerializationUtils.toJsonString(new HashSet<>(16)));
            curFieldPerm.put(dimType + "|" + dimId, SerializationUtils.toJsonString(new HashMap<>(16)));
        }

        // Persists both maps after mutating them, so later requests of this page read the new
        // entries.
        this.getPageCache()
            .putBigObject("assignPermOriInfoMap", SerializationUtils.toJsonString(assignPermOriInfoMap));
        this.getPageCache()
            .putBigObject("assignPermCurInfoMap", SerializationUtils.toJsonString(assignPermCurInfoMap));
    }

    /**
     * 获取用户维度分配的字段权限，key=维度类型|维度id
     */
    private Map<String, Map<String, Map<String, Map<String, String>>>> queryUserAssignDimFieldPerm(String dimType,
        List<Long> dimIds) {
        Long userId = (Long)this.getModel().getValue("user_id");
        // dimIds must not be empty. Otherwise deleteCharAt(-1) throws, because no caller-side
        // check exists in this method. For example, [11, 12] becomes "11,12".
        StringBuilder dimIdStr = new StringBuilder();
        for (Long dimId : dimIds) {
            dimIdStr.append(dimId).append(",");
        }
        dimIdStr.deleteCharAt(dimIdStr.length() - 1);

        DataSet fpsSensitiveDs = null;
        DataSet fpsDs = null;
        DataSet detailDs = null;

        Map<String, Map<String, Map<String, Map<String, String>>>> result = new HashMap<>(dimIds.size());
        try {
            // 查询权限维度对应的方案
            //敏感方案
            String sourceKey = "";
            StringBuilder fpsSensitiveSql =
                new StringBuilder().append("SELECT a.fid, a.fdimid, a.fappid, a.fentnum, a.ffieldpermschemeid ")
                    .append(" FROM t_perm_userfieldscheme a")
                    .append(" INNER JOIN t_perm_fieldscheme b on b.fid = a.ffieldpermschemeid and b.fsensitive = '1' ")
                    .append("WHERE a.fuserid = ").append(userId)
                    .append(" AND a.fdimtype = '").append(dimType).append("' ")
                    .append("AND a.fdimid IN (").append(dimIdStr).append(") ")
                    .append("ORDER BY a.fdimid, a.fappid, a.fentnum");
            fpsSensitiveDs = DB.queryDataSet("queryUserAssignDimFpsSensitive", DBRoute.permission, fpsSensitiveSql.toString());
            while (fpsSensitiveDs.hasNext()) {
                Row row = fpsSensitiveDs.next();
                long dimId = row.getLong("fdimid");
                String appId = row.getString("fappid");
                String entityNum = row.getString("fentnum");
                String ffieldpermschemeid = row.getString("ffieldpermschemeid");
                sourceKey = dimType + '|' + dimId;
                //entity#实体编码@业务应用id
                String nodeId = "entity#" + entityNum + '@' + appId;
                Map<String, Map<String, Map<String, String>>> entitySettingMap = result.computeIfAbsent(sourceKey, j -> new LinkedHashMap<>(16));
                Map<String, Map<String, String>> fpsSensSetting = entitySettingMap.computeIfAbsent(nodeId, k -> new LinkedHashMap<>(16));
                // Sensitive schemes go under "pgcache_fpssensitive" and non-sensitive ones under
                // "pgcache_fps", both inside the same entity node. The scheme id is both key and
                // value, so repeated rows keep one entry.
                Map<String, String> fpsSensitiveSettingMap = fpsSensSetting.computeIfAbsent("pgcache_fpssensitive", l -> new LinkedHashMap<>(16));
                fpsSensitiveSettingMap.put(ffieldpermschemeid, ffieldpermschemeid);
            }

            //非敏感方案
            // 查询权限维度对应的方案
            StringBuilder fpsSql =
                new StringBuilder().append("SELECT a.fid, a.fdimid, a.fappid, a.fentnum, a.ffieldpermschemeid ")
                    .append(" FROM t_perm_userfieldscheme a")
                    .append(" INNER JOIN t_perm_fieldscheme b on b.fid = a.ffieldpermschemeid and b.fsensitive = '0' ")
                    .append("WHERE a.fuserid = ").append(userId)
                    .append(" AND a.fdimtype = '").append(dimType).append("' ")
                    .append("AND a.fdimid IN (").append(dimIdStr).append(") ")
                    .append("ORDER BY a.fdimid, a.fappid, a.fentnum");
            fpsDs = DB.queryDataSet("queryUserAssignDimFps", DBRoute.permission, fpsSql.toString());
            while (fpsDs.hasNext()) {
                Row row = fpsDs.next();
                long dimId = row.getLong("fdimid");
                String appId = row.getString("fappid");
                String entityNum = row.getString("fentnum");
                String ffieldpermschemeid = row.getString("ffieldpermschemeid");
                sourceKey = dimType + '|' + dimId;
                //entity#实体编码@业务应用id
                String nodeId = "entity#" + entityNum + '@' + appId;
                Map<String, Map<String, Map<String, String>>> entitySettingMap = result.computeIfAbsent(sourceKey, j -> new LinkedHashMap<>(16));
                Map<String, Map<String, String>> fpsSetting = entitySettingMap.computeIfAbsent(nodeId, k -> new LinkedHashMap<>(16));
                Map<String, String> fpsSettingMap = fpsSetting.computeIfAbsent("pgcache_fps", l -> new LinkedHashMap<>(16));
                fpsSettingMap.put(ffieldpermschemeid, ffieldpermschemeid);
            }

            //读缓存召回
            Map<String, Map<String, String>> entityFieldNameMap = funcPermTreeUtil.getEntityFieldNameMap();

            StringBuilder sql = new StringBuilder()
                .append("SELECT a.ffieldpermid, a.forgid, b.fbizappid, b.fentitytypeid, b.ffieldname, b.fcontrolmode")
                .append(" FROM t_perm_userfieldperm a ")
                .append(" inner join t_perm_fieldpermdetail b on a.ffieldpermid = b.fid ")
                .append(" where a.fuserid = ").append(userId)
                .append(" and a.fdimtype = '").append(PermCommonUtil.getSuitableDimType(dimType)[0]).append("' ")
                .append(" AND a.forgid IN (").append(dimIdStr).append(") ")
                .append(" ORDER BY a.forgid, b.fbizappid, b.fentitytypeid ");

            detailDs = DB.queryDataSet("queryUserAssignDimFieldPerm", DBRoute.permission, sql.toString());
            String curEntityNum = "";
            Map<String, String> fieldInfoMap = null;
            while (detailDs.hasNext()) {
                Row row = detailDs.next();
                String fieldPermId = row.getString("ffieldpermid");
                long dimId = row.getLong("forgid");
                String appId = row.getString("fbizappid");
                String entityNum = row.getString("fentitytypeid");
                String fieldName = row.getString("ffieldname");
                String controlMode = row.getString("fcontrolmode");
                sourceKey = dimType + '|' + dimId;
                // entity#实体编码@业务应用id
                String nodeId = "entity#" + entityNum + '@' + appId;
                Map<String, Map<String, Map<String, String>>> entitySettingMap = result.computeIfAbsent(sourceKey, j -> new LinkedHashMap<>(16));
                Map<String, Map<String, String>> detailSetting = entitySettingMap.computeIfAbsent(nodeId, k -> new LinkedHashMap<>(16));
                Map<String, String> detailSettingMap = detailSetting.computeIfAbsent("pgcache_fieldpermdetail", l -> new LinkedHashMap<>(16));
                //key=fieldName 字段名称; value=fieldName + '|' + fcontrolmode + '|' + ffieldpermid;
                detailSettingMap.put(fieldName, fieldName + "|" + controlMode + "|" + fieldPermId);

                //处理entityFieldNameMap缓存
                if (!curEntityNum.equals(entityNum)) {
                    fieldInfoMap = entityFieldNameMap.get(entityNum);
                    if (null == fieldInfoMap) {
                        fieldInfoMap = this.getEntityFieldNameInfo(entityNum);
                        entityFieldNameMap.put(entityNum, fieldInfoMap);
                    }
                    curEntityNum = entityNum;
                }
            }

            // Saves the enlarged entity field name map so entities loaded here are not queried
            // again on this page.
            this.getPageCache().putBigObject("entityFieldNameMap", SerializationUtils.toJsonString(entityFieldNameMap));

        } catch (Exception e) {
            logger.error("UserDirectAssignPermMultiPlugin.queryUserAssignDimFieldPerm error.", e);
            // Errors are rethrown wrapped, so loadFieldPerm never caches a partial result.
            throw new RuntimeException(e);
        } finally {
            PermCommonUtil.closeDataSet(fpsSensitiveDs, fpsDs, detailDs);
        }
        return result;
    }

    /**
     * 根据用户id查找其拥有的直接分配权限项 key=维度类型|维度id value=排序后的权限项明细
     */
    @SuppressWarnings("null")
    private Map<String, List<String>> queryUserAssignDimPerm(String dimType, List<Long> dimIds) {

        String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimType);
        String dimTypeNum = suitableDimType[0];

        Map<String, List<String>> result = new HashMap<>(100);
        Long userId = (Long)this.getModel().getValue("user_id");

        DataSet assignPermInfo = null;
        DataSet appInfo = null;
        DataSet cloudInfo = null;
        DataSet finalDs = null;

        try {
            StringBuilder dimIdStr = new StringBuilder();
            // An empty id list returns the empty map before any IN clause is built.
            if (CollectionUtils.isEmpty(dimIds)) {
                return result;
            }
            for (Long dimId : dimIds) {
                dimIdStr.append(dimId).append(",");
            }
            dimIdStr.deleteCharAt(dimIdStr.length() - 1);

            StringBuilder sb = new StringBuilder();
            sb.append(
                    "SELECT up.fid, up.forgid, up.fisincludesuborg, upd.fbizappid, upd.fentitytypeid, upd.fpermitemid, pit.fnumber permitemnum FROM t_perm_userperm up ")
                .append(" JOIN t_perm_userpermdetail upd ON up.fid = upd.fid ")
                .append("LEFT JOIN t_perm_permitem pit ON pit.fid = upd.fpermitemid ").append("WHERE up.fuserid = ")
                .append(userId).append(" AND up.fdimtype = '").append(dimTypeNum).append("' ")
                .append(" AND up.forgid IN ( ").append(dimIdStr).append(") ");
            assignPermInfo = DB.queryDataSet("queryAssignPermInfo", DBRoute.permission, sb.toString());

            sb.setLength(0);
            // Apps of type '2' are left out of the join. Because it is a left join, their
            // permission rows stay, with null app number, seq and cloud id.
            sb.append("SELECT fid, fnumber appnum, fseq aseq, fbizcloudid FROM t_meta_bizapp WHERE ftype <> '2' ");
            appInfo = DB.queryDataSet("queryAppInfo", DBRoute.meta, sb.toString());

            // Permission and metadata live on different routes, so the join is done in memory on
            // the DataSets.
            assignPermInfo = assignPermInfo.leftJoin(appInfo).on("fbizappid", "fid")
                .select(new String[] {"fid", "forgid", "fisincludesuborg", "fbizappid", "fentitytypeid", "fpermitemid",
                    "permitemnum"}, new String[] {"appnum", "aseq", "fbizcloudid"})
                .finish();

            sb.setLength(0);
            sb.append("SELECT fid, fnumber cloudnum, fseq cseq FROM t_meta_bizcloud ");
            cloudInfo = DB.queryDataSet("queryCoudInfo", DBRoute.meta, sb.toString());

            // assignPermInfo fid forgid fisincludesuborg fbizappid fentitytypeid fpermitemid permitemnum
            // appnum aseq fbizcloudid cloudnum cseq
            finalDs = assignPermInfo.leftJoin(cloudInfo).on("fbizcloudid", "fid")
                .select(
                    new String[] {"fid", "forgid", "fisincludesuborg", "fbizcloudid", "fbizappid", "fentitytypeid",
                        "fpermitemid", "permitemnum", "appnum", "aseq"},
                    new String[] {"cloudnum", "cseq"})
                .finish().orderBy(new String[] {"forgid"});
            Set<String> assignPermDetail = new HashSet<>(100);
            // 业务云序号 业务云编码 业务云id 业务应用序号 业务应用编码 业务应用 业务实体编码 业务实体名称 权限项编码 权限项id
            long lastDimId = 0;
            Map<String, String> entityNumNameMap = funcPermTreeUtil.getEntityNumNameMap();
            Map<String, String> allEntityInfoMap = funcPermTreeUtil.getAllEntityInfoMap();
            while (finalDs.hasNext()) {
                Row row = finalDs.next();
                row.getString("fid");
                Long dimId = row.getLong("forgid");
                // Flushes the finished group when forgid changes. This grouping only works because
                // finalDs is ordered by forgid. The sentinel 0 never flushes on the first row,
                // because the set is still empty then.
                if (lastDimId != dimId && !CollectionUtils.isEmpty(assignPermDetail)) {
                    // Sorting is by plain string order of the joined line, which starts with the
                    // cloud seq text. So a cloud with seq "10" sorts before one with seq "9".
                    List<String> permItems = assignPermDetail.stream().sorted().collect(Collectors.toList());
                    result.put(dimType + '|' + lastDimId, permItems);
                    assignPermDetail = new HashSet<>(100);
                }
                String cloudId = row.getString("fbizcloudid");
                String cloudSeq = row.getString("cseq");
                String cloudNum = row.getString("cloudnum");
                String bizAppId = row.getString("fbizappid");
                String bizAppNum = row.getString("appnum");
                String appSeq = row.getString("aseq");
                String entityNum = row.getString("fentitytypeid");
                String entityName = entityNumNameMap.get(entityNum);
                String permItemId = row.getString("fpermitemid");
                String permItemNum = row.getString("permitemnum");
                // Fields are joined with four spaces in this order: cloud seq, cloud number, cloud
                // id, app seq, app number, app id, entity number, entity name. The permission line
                // appends the item number and id.
                String permInfo =
                    String.join("    ", cloudSeq, cloudNum, cloudId, appSeq, bizAppNum, bizAppId, entityNum, entityName);
                // Keyed by "appId|entityNum"; only the first row seen for an entity sets its info.
                allEntityInfoMap.putIfAbsent(bizAppId + '|' + entityNum, permInfo);
                String data = String.join("    ", cloudSeq, cloudNum, cloudId, appSeq, bizAppNum, bizAppId, entityNum,
                    entityName, permItemNum, permItemId);
                lastDimId = dimId;
                // The set drops repeated permission lines within one dimension.
                assignPermDetail.add(data);
            }
            // Flushes the last group, which the loop never reaches.
            if (!CollectionUtils.isEmpty(assignPermDetail)) {
                List<String> permItems = assignPermDetail.stream().sorted().collect(Collectors.toList());
                result.put(dimType + '|' + lastDimId, permItems);
            }
            this.getPageCache().putBigObject("allEntityInfoMap", SerializationUtils.toJsonString(allEntityInfoMap));
            return result;

        } catch (Exception e) {
            // Unlike the field permission query, failures here are logged and not rethrown. The
            // caller gets whatever groups were finished before the error, possibly none.
            logger.error("queryUserAssignDimPerm error", e);
            return result;
        } finally {
            PermCommonUtil.closeDataSet(assignPermInfo, appInfo, cloudInfo, finalDs);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        MessageBoxResult result = e.getResult();
        // The current dimension tab is removed only after the user answers Yes.
        if ("deldimtab_callback".equals(callBackId) && result.equals(MessageBoxResult.Yes)) {
            Tab tab = this.getControl("dimtab");
            String currentTab = tab.getCurrentTab();
            this.delDimTab(tab, currentTab);
        } else if (callBackId.equals("continue_close") && e.getResult() == MessageBoxResult.Yes) {
            this.release();
        }
    }

    private void release() {
        DynamicObject user = (DynamicObject)this.getModel().getValue("user");
        if (user != null) {
            Long userId = user.getLong("id");
            // The mutex and the editing marker are released only in EDIT status. The form is
            // closed in every case, including when no user is set.
            if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
                MutexHelper.release("bos_usergroup_user", "directassignmulti", String.valueOf(userId));
                UserHelper.delEditingPermUserId(Lists.newArrayList(new String[] {userId + ""}));
            }
        }
        PermFormCommonUtil.closeClientForm(this.getView());
    }

    /**
     * 表单弹框回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // When the child form returns no data, no handler runs for any action id.
        if (returnData == null) {
            return;
        }
        if ("task_closeCallback".equals(actionId)) {
            this.handleTaskCallBack(e.getReturnData());
        } else if ("closeCallBack_addAuthScope".equals(actionId)) {
            this.handleAddAuthScopeCallBack(returnData);
        } else if ("closeCallBack_addDim".equals(actionId)) {
            this.handleAddDimCallBack(returnData);
        } else if ("perm_choosefieldpage".equals(actionId)) {
            // A null flag, unlike TRUE or FALSE from the scheme dialogs, marks a field pick that
            // is neither the sensitive nor the non-sensitive scheme path.
            this.handleAddFPCallBack(returnData, null);
        } else if ("CallBackId_bdPropKey".equals(actionId)) {
            this.handleAddBdDataRuleCallBack(returnData);
        } else if (Objects.equals("CLOSECALLBACK_ADDFPS_SENSITIVE", actionId)) {
            this.handleAddFPCallBack(returnData, Boolean.TRUE);
        } else if (Objects.equals("CLOSECALLBACK_ADDFPS", actionId)) {
            this.handleAddFPCallBack(returnData, Boolean.FALSE);
        }
    }

}
