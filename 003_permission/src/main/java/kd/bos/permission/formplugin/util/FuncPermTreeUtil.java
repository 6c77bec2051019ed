/*
 * Builds the function-permission tree. getAllFuncPermTreeData queries clouds, apps, entities and
 * permission items, filters them, and returns one space-separated info line per entity.
 * processData groups those lines into a parent-to-children map, and the tree methods create nodes
 * from that map one level at a time as nodes are expanded. All state shared between calls lives in
 * the page cache given to the constructor, under fixed keys such as allPermNodeInfoMap,
 * allEntityInfoMap, entityAssignablePermItemMap and each tree's root node. getAllFuncPermTreeData
 * must therefore run before the expand and selection methods, which read back the maps it caches.
 * getRealSelectedNode finally turns checked nodes of any level into permission-item info lines.
 */
package kd.bos.permission.formplugin.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormConfig;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.framework.gray.GrayStrategy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.CloudHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.PermGrayHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.product.ProductSettingService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.servicehelper.smc.ManageServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 功能权限树工具类
 *
 */
public class FuncPermTreeUtil {

    private static final Log logger = LogFactory.getLog(FuncPermTreeUtil.class);

    /**
     * Holds the shared state for every method: tree data, name maps and cached roots are stored
     * here as JSON under fixed keys, so instances built on the same cache see the same data.
     * getEntityNumNameMap and appendUserTypeFilter read it without a null check, so
     * getAllFuncPermTreeData also needs a non-null cache, although it guards some of its own
     * reads.
     */
    protected IPageCache pageCache;

    /**
     * Compared with the page-cache value FormShowParam_ShowForSpecialUser; any other value,
     * including a missing one, leaves the special-user display off.
     */
    protected static final String VALUE_TRUE = "true";

    /**
     * 可赋予的权限项
     */
    protected static final String PGCACHE_ENTITY_ASSIGNABLE_PERMITEM_MAP = "entityAssignablePermItemMap";

    /**
     * Only keeps the cache reference; nothing is loaded until a method needs it.
     */
    public FuncPermTreeUtil(IPageCache pageCache) {

        this.pageCache = pageCache;
    }

    /**
     * 获取功能权限树数据，并加入页面缓存
     *
     * @return List<String>
     */
    public List<String> getAllFuncPermTreeData(Map<String, Object> allFunPermTreeParaMap) {
        // 权限点展示维度
        String dimType = (String) allFunPermTreeParaMap.get("dimType");
        // 维度差异是否隐藏
        String dimDiffHide = (String) allFunPermTreeParaMap.get("dimDiffHide");
        // 是否过滤平台的云
        boolean filterBySysCloudApp = (Boolean) allFunPermTreeParaMap.get("filterBySysCloudApp");

        // The six datasets are declared outside the try so the finally block can hand them to
        // closeDataSet on every exit path. publishAppDataSet and allUserAppDataSet are reassigned
        // to their join results, and those results are what get passed there.
        DataSet publishAppDataSet = null;
        DataSet allUserAppDataSet = null;
        DataSet appCloudDataSet = null;
        DataSet entDataSet = null;
        DataSet entDataSetForAllUserApp = null;
        DataSet appCloudDataSetForAllUserApp = null;
        // Any exception from the queries or helpers is logged and rethrown wrapped in a
        // RuntimeException, so a caller never receives a partial list.
        try {
            // 实体编码与名称
            Map<String, String> entityNumNameMap = getEntityNumNameMap();
            // Only the first element of the returned array is used, as the dimension for the
            // show-on-tree status lookup further down.
            String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimType);
            String appNumForUser = null;
            // A non-empty FormShowParam_appNum narrows both app queries below; it may hold a
            // single app number or a comma-separated list.
            if (null != pageCache && !StringUtils.isEmpty((pageCache.get("FormShowParam_appNum")))) {
                appNumForUser = pageCache.get("FormShowParam_appNum");
            }
            // 查询过滤用户类型
            StringBuilder userTypesFilter = appendUserTypeFilter(appNumForUser);
            // 查询应用过滤
            StringBuilder appNumFilter = appendAppNumFilter(appNumForUser);

            // The request language is bound to the only placeholder of the first query, where it
            // selects the localized entity row that is joined in.
            String localeId = RequestContext.get().getLang().name();
            // A null list from the helper becomes an empty set, so the membership tests and set
            // differences below never see null.
            List<String> allUserAppIds = PermCommonUtil.getAllUserAppIds();

            Set<String> allUserAppIdSet = null == allUserAppIds ? new HashSet<>(1) : new HashSet<>(allUserAppIds);
            allUserAppIdSet = null == allUserAppIdSet ? new HashSet<>(1) : allUserAppIdSet;

            // 不校验权限的所有用户应用
            Set<String> notCheckPermAllUserAppIds = new HashSet<>(allUserAppIdSet);
            // Apps that appear as keys here check permissions. Every other all-user app stays in
            // notCheckPermAllUserAppIds, which is later removed from the apps the admin is in
            // charge of. Example: all-user apps {A, B} with only A as a key leave {B}.
            Map<String, List<String>> checkPermAllUserAppEntMap = PermCommonUtil.getCheckPermAllUserAppEntMap();
            checkPermAllUserAppEntMap = null == checkPermAllUserAppEntMap ? new HashMap<>(1) : checkPermAllUserAppEntMap;
            notCheckPermAllUserAppIds.removeAll(checkPermAllUserAppEntMap.keySet());

            // One builder is reused for every statement and cleared with setLength(0) before each
            // new one.
            StringBuilder querySql = new StringBuilder();
            // The user-type and app-number filters sit inside the app join condition, so an entity
            // whose app fails them gets null app and cloud columns. The WHERE test on cloud.fid
            // then drops that entity, because in SQL a comparison with null is never true. The
            // same test removes one fixed cloud id, and the query also excludes entities that have
            // a master entity, templates and report query list models.
            querySql.append("SELECT ent.fid, ent.fnumber, entl.fname, app.fid appid, app.fnumber appnum, app.fseq appseq, app.fmasterid appmasterid, ").append("app2.fnumber appmasternum, cloud.fid cloudid, cloud.fnumber cloudnum, cloud.fseq cloudseq ").append("FROM t_meta_entitydesign ent ").append("LEFT JOIN t_meta_entitydesign_l entl ON (entl.fid = ent.fid AND entl.flocaleid = ?) ").append("LEFT JOIN t_meta_bizapp app ON (app.fid = ent.fbizappid AND app.falluserapp = '0' AND ").append("app.fdeploystatus = '2' ").append(userTypesFilter).append(appNumFilter).append(") LEFT JOIN t_meta_bizapp app2 ON (app.fmasterid = app2.fid) ").append("LEFT JOIN t_meta_bizcloud cloud ON (cloud.fid = app.fbizcloudid) ").append("WHERE (ent.fmasterid is null OR ent.fmasterid = ' ') AND ").append("ent.fistemplate = '0' AND ent.fmodeltype <> 'ReportQueryListModel' ").append("AND cloud.fid <> '2HGKCE94QELW' ");
            // Copied into an effectively final local so that the lambda below can read it;
            // allUserAppIdSet itself was reassigned above.
            Set<String> finalAllUserAppIdSet = allUserAppIdSet;
            // 排除掉属于所有用户应用的实体
            Set<String> entitySet = DB.query(DBRoute.meta, querySql.toString(), new Object[]{localeId}, rs -> {
                // Sized for a large number of entities. Because it is a set, an entity seen twice
                // under the same cloud and app collapses into one line.
                Set<String> result = new HashSet<>(20000);
                while (rs.next()) {
                    String cloudId = rs.getString("cloudid");
                    if (StringUtils.isEmpty(cloudId)) {
                        continue;
                    }
                    String appSeq = rs.getString("appseq");
                    if (StringUtils.isEmpty(appSeq)) {
                        continue;
                    }
                    // When the app has a master app, the row is filed under the master app's id
                    // and number but keeps its own cloud. The app's own columns are used only when
                    // there is no master.
                    String appId = rs.getString("appmasterid");
                    String appNum = rs.getString("appmasternum");
                    if (StringUtils.isEmpty(appId)) {
                        appId = rs.getString("appId");
                        appNum = rs.getString("appnum");
                        if (StringUtils.isEmpty(appId)) {
                            continue;
                        }
                    }
                    // Entities of all-user apps are skipped here. They are added later from the
                    // all-user app table, where their owning app is checked.
                    if (finalAllUserAppIdSet.contains(appId)) {
                        continue;
                    }

                    String cloudSeq = rs.getString("cloudseq");
                    String cloudNum = rs.getString("cloudnum");
                    String entityNum = rs.getString("fnumber");

                    // The line layout is cloudSeq, cloudId, cloudNum, appSeq, appId, appNum,
                    // entityNum, joined by four spaces. Every producer of entitySet uses this same
                    // order, because the loop over permNodeDetail reads the fields by position.
                    String info = String.join("    ", cloudSeq, cloudId, cloudNum, appSeq, appId, appNum, entityNum);
                    result.add(info);
                }

                return result;
            });

            querySql.setLength(0);
            // 获取校验权限的所有用户应用ID，求出不控制权限的所有用户应用
            List<String> checkPermAllUserAppIdList = PermCommonUtil.getCheckPermAllUserAppIdList();
            // Sets.difference returns a live view of the all-user apps that are not in the check
            // list. Their entity rows are excluded from the business-object table query below.
            Sets.SetView<String> notCtrlPermAllUserAppIdSet = Sets.difference(allUserAppIdSet, new HashSet<>(checkPermAllUserAppIdList));

            // 排除掉不控制权限的所有用户应用
            querySql.append("SELECT fbizappid appid, fbizobjid entitynum FROM t_perm_bizobjapp ");
            querySql.append(" where fbizappid not in(").append(ListUtil.getSqlList(notCtrlPermAllUserAppIdSet)).append(')');

            // This table maps apps to entity numbers. The joins below add app and cloud columns
            // and keep only entities that still exist as non-template designs.
            publishAppDataSet = DB.queryDataSet("publishAppDataSet", DBRoute.permission, querySql.toString());

            querySql.setLength(0);
            // Only top-level deployed apps outside the fixed cloud id pass, with the same
            // user-type and app-number filters as the first query, so every path shares one app
            // scope.
            querySql.append("SELECT app.fid appid, app.fnumber appnum, app.fseq appseq, cloud.fid cloudid, cloud.fnumber cloudnum, cloud.fseq cloudseq FROM t_meta_bizapp app ").append("LEFT JOIN t_meta_bizcloud cloud ON app.fbizcloudid = cloud.fid ").append("WHERE (app.fmasterid is null OR app.fmasterid = ' ') AND ").append("app.fdeploystatus = '2' ").append("AND cloud.fid <> '2HGKCE94QELW' ").append(userTypesFilter).append(appNumFilter);

            appCloudDataSet = DB.queryDataSet("appCloudDataSet", DBRoute.meta, querySql.toString());
            // 复制一份用于处理所有用户应用
            appCloudDataSetForAllUserApp = appCloudDataSet.copy();

            querySql.setLength(0);
            querySql.append("SELECT ent.fnumber entNum ");
            querySql.append(" FROM t_meta_entitydesign ent ");
            querySql.append(" WHERE ent.fistemplate = '0' AND ").append("ent.fmodeltype <> 'ReportQueryListModel' ");
            // Unlike the first query, this one keeps entities that have a master entity; it drops
            // only templates and report query list models.
            entDataSet = DB.queryDataSet("entDataSet", DBRoute.meta, querySql.toString());
            // 复制一份用于处理所有用户应用
            entDataSetForAllUserApp = entDataSet.copy();

            // The first join adds app and cloud columns by app id. The second join keeps only rows
            // whose entity number exists in entDataSet and selects nothing from that side.
            publishAppDataSet = publishAppDataSet.join(appCloudDataSet).on("appid", "appid").select(new String[]{"entitynum"}, new String[]{"appid", "appnum", "appseq", "cloudid", "cloudnum", "cloudseq"}).finish();
            publishAppDataSet = publishAppDataSet.join(entDataSet).on("entitynum", "entNum").select(new String[]{"entitynum", "appid", "appnum", "appseq", "cloudid", "cloudnum", "cloudseq"}, new String[0]).finish();

            // Rows without a cloud id or app seq are skipped. The rest merge into entitySet, where
            // a line identical to one from the first query collapses into one.
            appendEntityInfo(entitySet, publishAppDataSet);

            querySql.setLength(0);
            // 处理所有用户应用
            querySql.append("SELECT fappid appid, fentitynum entitynum FROM t_perm_alluserappent a ");

            // This table is read without a filter; the join on app id below limits it to apps
            // inside the same app scope.
            allUserAppDataSet = DB.queryDataSet("allUserAppDataSet", DBRoute.permission, querySql.toString());

            allUserAppDataSet = allUserAppDataSet.join(appCloudDataSetForAllUserApp).on("appid", "appid").select(new String[]{"entitynum"}, new String[]{"appid", "appnum", "appseq", "cloudid", "cloudnum", "cloudseq"}).finish();
            allUserAppDataSet = allUserAppDataSet.join(entDataSetForAllUserApp).on("entitynum", "entNum").select(new String[]{"entitynum", "appid", "appnum", "appseq", "cloudid", "cloudnum", "cloudseq"}, new String[0]).finish();

            // Keeps only rows whose app is the entity's own app according to FormHelper, so an
            // all-user app entry that points at an entity owned by another app adds nothing.
            appendAllUserAppAuth(allUserAppDataSet, entitySet);

            // 增加灰度权限树节点
            getGrayInfoNode(entitySet, entityNumNameMap);
            // 获取权限项
            querySql.setLength(0);
            // Each row pairs one entity number with one permission item id. DISTINCT removes
            // repeated pairs, and the ORDER BY makes each entity's list follow item-number order.
            querySql.append("SELECT distinct fp.fentitytypeid entitynum, fp.fpermitemid permitemid, pit.fnumber permitemnum FROM t_perm_functionperm fp ").append("LEFT JOIN t_perm_permitem pit ON pit.fid = fp.fpermitemid ").append("ORDER BY fp.fentitytypeid, pit.fnumber ");

            // Lists are keyed by entity number alone. An entity that appears under two apps
            // therefore shares one list, and any narrowing or removal done below for one app's row
            // also holds for the other.
            Map<String, List<String>> entityPermItemMap = DB.query(DBRoute.permission, querySql.toString(), null, rs -> {
                Map<String, List<String>> result = new HashMap<>(2000);
                while (rs.next()) {
                    String entityNum = rs.getString("entitynum");
                    String permItemId = rs.getString("permitemid");
                    String permItemNum = rs.getString("permitemnum");
                    // 实体编码 -> 权限项id
                    String mapValue = permItemId;
                    result.computeIfAbsent(entityNum, k -> new ArrayList<>(20)).add(mapValue);
                }

                return result;
            });
            // Sorting makes all rows of one cloud, then of one app, then of one entity adjacent,
            // which processData relies on. The sort compares strings, so a cloud seq of 10 sorts
            // before 9.
            List<String> permNodeDetail = entitySet.stream().sorted().collect(Collectors.toList());
            Map<String, String> formShowOnTreeStatusMap = new HashMap<>(8);
            Map<String, Object> formShowOnTreeStatusParaMap = new HashMap<>(8);
            formShowOnTreeStatusParaMap.put("dimension", suitableDimType[0]);
            formShowOnTreeStatusParaMap.put("dimDiffHide", dimDiffHide);
            // Fills formShowOnTreeStatusMap with entity number to status text. The loop hides an
            // entity only when its value is exactly "false", so entities missing from the map stay
            // on the tree.
            PermCommonUtil.getFormShowOnTreeStatusMap(formShowOnTreeStatusParaMap, formShowOnTreeStatusMap);
            // A null or empty run-mode blacklist becomes the empty string. The check against it
            // below is String.contains, which tests whether the app id occurs anywhere in that
            // text.
            String appIdBlackList = StringUtils.isEmpty(RunModeServiceHelper.getAppIdFromBlacklist()) ? "" : RunModeServiceHelper.getAppIdFromBlacklist();
            ProductSettingService service = ServiceFactory.getService(ProductSettingService.class);
            // Null or empty lists from the product setting service become empty lists, so the
            // contains checks below never see null.
            List<String> formBlackList_ = service.getFormBlackList();
            List<String> formNumsFromStdBlackList = (null == formBlackList_ || formBlackList_.isEmpty()) ? new ArrayList<>(1) : formBlackList_;
            List<String> appIdBlackList_ = service.getAppIdBlackList();
            List<String> appIdsInBlackList = (null == appIdBlackList_ || appIdBlackList_.isEmpty()) ? new ArrayList<>(1) : appIdBlackList_;
            boolean enableSysAuthority = PermCommonUtil.isEnableSysAuthority();
            // Ids of system apps. When system authority is off and filterBySysCloudApp is set,
            // their entities are dropped; when it is on, they are narrowed by the admin's own
            // system permissions.
            List<String> sysCloudApp = AdminSchemeHelper.queryAllSysApp(false, false);
            Long curUserId = RequestContext.get().getCurrUserId();
            Map<String, Object> paraMap = new HashMap<>(8);
            paraMap.put("sysCloudApp", sysCloudApp);
            // Unless the special-user display is on, only entities of apps in this list reach the
            // tree.
            List<String> adminChargeApps = PermissionServiceHelper.getAdminChargeApps(curUserId, paraMap);

            // 移除不校验权限的所有用户应用
            if (null != notCheckPermAllUserAppIds && !notCheckPermAllUserAppIds.isEmpty()) {
                // removeAll changes the list the helper returned, so that list has to be
                // modifiable. Once these apps are removed, their entities fail the admin-charge
                // filter below.
                adminChargeApps.removeAll(notCheckPermAllUserAppIds);
            }

            boolean showForSpecial = false;
            String showForSpecialUser = null;
            if (null != pageCache && !StringUtils.isEmpty((pageCache.get("FormShowParam_ShowForSpecialUser")))) {
                showForSpecialUser = pageCache.get("FormShowParam_ShowForSpecialUser");
            }
            // Only the exact string true turns on the special-user display, which skips the
            // admin-charge filter in the loop.
            if (VALUE_TRUE.equals(showForSpecialUser)) {
                // 展现特定用户类型的数据
                showForSpecial = true;
            }
            // Either inner map may be missing or empty; in that case the matching system-app
            // restriction in the loop is not applied.
            Map<String, Object> adminSysPermTwoMap = AdminPermCache.getAdminSysPermTwoMap(curUserId);

            Map<String, Set<String>> adminSysAppEntSetMap = null;
            Map<String, Set<String>> adminSysEntPermItemSetMap = null;
            if (null != adminSysPermTwoMap) {
                adminSysAppEntSetMap = (Map<String, Set<String>>) adminSysPermTwoMap.get("adminSysAppEntSetMap");
                adminSysEntPermItemSetMap = (Map<String, Set<String>>) adminSysPermTwoMap.get("adminSysEntPermItemSetMap");
            }
            // entityBlack maps app id to blocked entity numbers, and permissionBlack maps app id
            // to entity number to blocked item ids. The returned map is read without a null check,
            // so it must not be null.
            Map<String, Object> blackMap = PermCommonUtil.getImpleConfigBlack();
            Map<String, Set<String>> entityBlackMap = (Map<String, Set<String>>) blackMap.get("entityBlack");
            // 根据appId获取应用下在黑名单里的entityNum及其权限点
            Map<String, Map<String, List<String>>> appEnNumPermBlackMap = (Map<String, Map<String, List<String>>>) blackMap.get("permissionBlack");

            // Null results become empty sets, so rows of a disabled cloud or app are dropped
            // without further null checks.
            Set<String> disabledCloudIds = ManageServiceHelper.getDisabledCloudIds();
            if (disabledCloudIds == null) {
                disabledCloudIds = new HashSet<>(16);
            }
            Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
            if (disabledAppIds == null) {
                disabledAppIds = new HashSet<>(16);
            }

            // Sized for every sorted line; in the end it holds only the rows that pass every
            // filter.
            List<String> dataBeanInfos = new ArrayList<>(permNodeDetail.size());
            // Both maps start from what the page cache already holds, so entries from an earlier
            // call stay, and entries with the same key are overwritten.
            Map<String, String> allPermNodeInfoMap = getAllPermNodeInfoMap();
            Map<String, String> allEntityInfoMap = getAllEntityInfoMap();
            //根据权限树数据判断该实体是否可以分配
            for (String permNode : permNodeDetail) {
                //云seq 云id 云编码 应用seq 应用id 应用编码 实体编码
                String[] arr = permNode.split("    ");
                // Gray rows use the same seven-field order. Every row with fewer than seven
                // fields is skipped.
                if (arr.length < 7) {
                    continue;
                }
                String cloudSeq = arr[0];
                String cloudId = arr[1];
                String cloudNum = arr[2];
                String appSeq = arr[3];
                String appId = arr[4];
                String appNum = arr[5];
                String entityNum = arr[6];
                //实体名称
                String entityName = entityNumNameMap.get(entityNum);
                // The tree line swaps id and number compared with the query lines and adds the
                // entity name: cloudSeq, cloudNum, cloudId, appSeq, appNum, appId, entityNum,
                // entityName. Example: query fields 3, C, c1, 5, A, a1, e1 with the name Order
                // give "3    c1    C    5    a1    A    e1    Order". A missing name is joined as
                // the text null.
                String permInfo = String.join("    ", cloudSeq, cloudNum, cloudId, appSeq, appNum, appId, entityNum, entityName);
                // Rows without an app id or entity number are skipped. Every other row is recorded
                // in allEntityInfoMap before any of the filters below, so that map also holds
                // entities the tree hides.
                if (StringUtils.isEmpty(appId) || StringUtils.isEmpty(entityNum)) {
                    continue;
                }
                //所有实体信息
                allEntityInfoMap.put(appId + '|' + entityNum, permInfo);
                //禁用的云、应用不控制
                if (disabledCloudIds.contains(cloudId) || disabledAppIds.contains(appId)) {
                    continue;
                }
                //运行模式黑名单中的应用不控制
                if (appIdBlackList.contains(appId)) {
                    continue;
                }
                //标准黑名单中的应用appId不控制
                if (appIdsInBlackList.contains(appId)) {
                    continue;
                }
                //标准黑名单中的formPermission不控制
                if (formNumsFromStdBlackList.contains(entityNum)) {
                    continue;
                }
                // 非特定用户展示时，只展示当前管理员负责的应用
                if (!showForSpecial && !adminChargeApps.contains(appId)) {
                    continue;
                }
                if ("false".equals(formShowOnTreeStatusMap.get(entityNum))) {
                    continue;
                }
                // An entity with no permission item rows is never shown, whatever the other
                // filters decide.
                List<String> entityPermItem = entityPermItemMap.get(entityNum);
                if (CollectionUtils.isEmpty(entityPermItem)) {
                    continue;
                }
                //未启用系统权限控制时，按需过滤系统云应用
                if (filterBySysCloudApp && !enableSysAuthority && sysCloudApp.contains(appId)) {
                    continue;
                }
                // For system apps under system authority, a non-empty entity map requires this
                // entity to be in the app's set. A non-empty item map replaces the entity's items
                // with the admin's set, or drops the entity when that set is empty. Example: items
                // [i1, i2, i3] with admin set {i2} leave [i2].
                if (enableSysAuthority && sysCloudApp.contains(appId)) {
                    if (null != adminSysAppEntSetMap && !adminSysAppEntSetMap.isEmpty()) {
                        Set<String> adminSysEntSet = adminSysAppEntSetMap.get(appId);
                        if (null == adminSysEntSet || !adminSysEntSet.contains(entityNum)) {
                            continue;
                        }
                    }
                    if (null != adminSysEntPermItemSetMap && !adminSysEntPermItemSetMap.isEmpty()) {
                        // 权限项过滤
                        Set<String> adminSysPermItemSet = adminSysEntPermItemSetMap.get(entityNum);
                        if (CollectionUtils.isEmpty(adminSysPermItemSet)) {
                            entityPermItemMap.remove(entityNum);
                            continue;
                        }

                        // After the replacement, item order follows the admin set's iteration
                        // order rather than item number.
                        entityPermItemMap.put(entityNum, new ArrayList<>(adminSysPermItemSet));
                    }
                }

                // 根据业务实体numbers获取实现配置在黑名单里的FormPermission
                if (null != entityBlackMap && !entityBlackMap.isEmpty() && StringUtils.isNotEmpty(entityNum)) {
                    // The entity blacklist is looked up per app, so an entity number blocked under
                    // one app stays visible under another. Removing its items also removes the
                    // entity from the assignable map cached below.
                    Set<String> entityNums = entityBlackMap.get(appId);
                    if (null != entityNums && !entityNums.isEmpty() && entityNums.contains(entityNum)) {
                        entityPermItemMap.remove(entityNum);
                        continue;
                    }
                }

                // 黑名单控制权限点到按钮级
                if (null != appEnNumPermBlackMap && !appEnNumPermBlackMap.isEmpty()) {
                    // Only per-entity item lists are applied here; the row is skipped when nothing
                    // remains. Example: items [i1, i2] with blacklist [i2] keep the entity with
                    // [i1], while blacklist [i1, i2] drops it.
                    Map<String, List<String>> entNumPermBlackMap = appEnNumPermBlackMap.get(appId);
                    List<String> permissions = CollectionUtils.isEmpty(entNumPermBlackMap) ? null : entNumPermBlackMap.get(entityNum);
                    // 只处理和某个业务实体相关的黑名单配置，其它的，包括只配置了该应用下权限点的黑名单在此处均不做处理
                    if (null != permissions && !permissions.isEmpty()) {
                        // Removes the blacklisted items. The entity stays on the tree while it
                        // still has items left.
                        entityPermItemMap.get(entityNum).removeAll(permissions);
                        if (entityPermItemMap.get(entityNum).isEmpty()) {
                            continue;
                        }
                    }
                }
                // Only rows that pass all filters reach allPermNodeInfoMap and the returned list.
                // The key is appId|entityNum, which is what the expand and selection code looks
                // up.
                allPermNodeInfoMap.put(appId + '|' + entityNum, permInfo);
                dataBeanInfos.add(permInfo);
            }
            // Each entity's item ids are joined with commas, so [i1, i2] becomes "i1,i2", and an
            // entity whose list was emptied is stored as an empty string. The map covers every
            // entity that still has an item list, not only those kept on the tree.
            Map<String, String> entityPermItemFinalMap = new HashMap<>(entityPermItemMap.size());

            for (Map.Entry<String, List<String>> entry : entityPermItemMap.entrySet()) {
                String key = entry.getKey();
                String permItems = String.join(",", entry.getValue());
                entityPermItemFinalMap.put(key, permItems);
            }

            // These three entries are what commonAddNode, getEntityPermItemNodeInfo and
            // getRealSelectedNode read back later through the matching getters.
            if (null != pageCache) {
                pageCache.putBigObject(PGCACHE_ENTITY_ASSIGNABLE_PERMITEM_MAP, SerializationUtils.toJsonString(entityPermItemFinalMap));
                // 缓存所有可能需要的权限节点信息
                pageCache.putBigObject("allPermNodeInfoMap", SerializationUtils.toJsonString(allPermNodeInfoMap));
                //缓存所有可能需要的实体节点信息
                pageCache.putBigObject("allEntityInfoMap", SerializationUtils.toJsonString(allEntityInfoMap));
            }

            return dataBeanInfos;

        } catch (Exception e) {
            logger.error("FuncPermTreeUtil.getAllFuncPermTreeData error", e);
            throw new RuntimeException(e);
        } finally {
            PermCommonUtil.closeDataSet(publishAppDataSet, allUserAppDataSet, entDataSet, appCloudDataSet, entDataSetForAllUserApp, appCloudDataSetForAllUserApp);
        }

    }

    /**
     * Adds all-user app entities to entitySet in the seven-field query order. FormHelper is asked
     * once for the owning app of every form. Rows are skipped when the entity has no owner, when
     * the all-user app differs from the owner, or when the row lacks a cloud id or app seq.
     */
    private static void appendAllUserAppAuth(DataSet allUserAppDataSet, Set<String> entitySet) {

        // Called with an empty parameter map; the result is read as entity number to the id of the
        // app that owns it.
        Map<String, String> appIdByFormNum = FormHelper.getAppIdByFormNum(new HashMap<>(1));
        while (allUserAppDataSet.hasNext()) {
            Row next = allUserAppDataSet.next();
            String entityNum = next.getString("entitynum");
            String oriAppId = appIdByFormNum.get(entityNum);
            if (StringUtils.isEmpty(oriAppId)) {
                continue;
            }
            String appId = next.getString("appid");
            // oriAppId is non-empty at this point, so a null app id from the row also counts as a
            // mismatch.
            if (!Objects.equals(oriAppId, appId)) {
                continue;
            }
            String cloudSeq = next.getString("cloudseq");
            String cloudNum = next.getString("cloudnum");
            String appNum = next.getString("appnum");

            // 云seq，云主键，云编码，应用seq，应用主键，应用编码，实体编码
            String cloudId = next.getString("cloudid");

            if (StringUtils.isEmpty(cloudId)) {
                continue;
            }
            String appSeq = next.getString("appseq");
            if (StringUtils.isEmpty(appSeq)) {
                continue;
            }

            String info = String.join("    ", cloudSeq, cloudId, cloudNum, appSeq, appId, appNum, entityNum);
            entitySet.add(info);
        }
    }

    /**
     * Builds the app-number condition appended to the app queries. An empty value gives an empty
     * builder. A comma list gives an IN list with empty entries skipped and single quotes doubled.
     * BASE or SCP on their own give nothing, because their scope comes from getUserTypesByAppNum
     * instead. Example: "a1,,a2" yields and app.fnumber in('a1','a2').
     */
    private StringBuilder appendAppNumFilter(String appNum) {
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isEmpty(appNum)) {
            return sb;
        }
        if (appNum.contains(",")) {
            String[] appNumArr = appNum.split(",");
            sb.append(" and app.fnumber in(");
            for (int i = 0; i < appNumArr.length; i++) {
                if (StringUtils.isEmpty(appNumArr[i])) {
                    continue;
                }
                // trim removes spaces around each number, and each single quote is doubled so that
                // it stays inside the SQL literal.
                sb.append('\'').append(appNumArr[i].trim().replace("'", "''")).append('\'');
                if (i != appNumArr.length - 1) {
                    sb.append(',');
                }

            }
            sb.append(") ");
        } else if (!"BASE".equals(appNum) && !"SCP".equals(appNum)) {
            sb.append(" and app.fnumber = '").append(appNum.replace("'", "''")).append("' ");
        }
        return sb;
    }

    /**
     * Builds an OR condition that matches apps whose comma-separated fusertype contains any wanted
     * user type. The types come from getUserTypesByAppNum and from the target user named by
     * paramUserId, and duplicates collapse in the set. Example: app number BASE plus a target user
     * of type 3 gives "1,5,3", which produces three groups of four tests.
     */
    private StringBuilder appendUserTypeFilter(String appNum) {
        StringBuilder sb = new StringBuilder();
        String userTypes = getUserTypesByAppNum(appNum);
        // Read from the page cache without a null check, so this method needs a cache.
        String userIdStr = (String) pageCache.get("paramUserId");
        String toBeAssignUser_Types = "";
        if (StringUtils.isNotEmpty(userIdStr)) {
            // 按目标用户的用户类型过滤应用
            DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(userIdStr), "bos_user", "usertype");
            if (user != null) {
                toBeAssignUser_Types = user.getString("usertype");
            }
        }

        // When the target user has no type, userTypes ends in a comma. split drops the trailing
        // empty piece, so "1,5," gives just 1 and 5.
        if (StringUtils.isEmpty(userTypes)) {
            userTypes = toBeAssignUser_Types;
        } else {
            userTypes = userTypes + "," + toBeAssignUser_Types;
        }

        // No type from either source means no user-type condition at all.
        if (StringUtils.isEmpty(userTypes)) {
            return sb;
        }
        String[] arrUserType = userTypes.split(",");

        Set<String> userTypeSet = Sets.newHashSet(arrUserType);
        if (CollectionUtils.isEmpty(userTypeSet)) {
            return sb;
        }
        int index = 0;
        sb.append(" AND (");
        for (String userType : userTypeSet) {
            if (index != 0) {
                sb.append(" OR ");
            }
            // The four tests cover a sole value and a first, last or middle entry of the list.
            // Example: for type 3, fusertype "1,3,5" matches the '%,3,%' test and "3" matches the
            // exact test, while "13" matches none of them.
            sb.append(" app.fusertype = '").append(userType).append("' ").append(" OR app.fusertype like '").append(userType).append(",%' ").append(" OR app.fusertype like '%,").append(userType).append("' ").append(" OR app.fusertype like '%,").append(userType).append(",%' ");
            index++;
        }
        sb.append(')');
        return sb;
    }

    /**
     * 根据应用编码获取该编码对应的用户类型逗号分隔的字符串
     */
    public static String getUserTypesByAppNum(String pAppNum) {
        // Only these two app numbers have a fixed user-type list. Any other number, including
        // null, gives null, which appendUserTypeFilter treats as no types from the app.
        if ("BASE".equals(pAppNum)) {
            return "1,5";
        } else if ("SCP".equals(pAppNum)) {
            return "3";
        } else {
            return null;
        }
    }

    /**
     * Adds the entities of gray apps assigned to the target user. These rows use the seven-field
     * query order, with cloudInfo as "seq id number".
     */
    private void getGrayInfoNode(Set<String> entitySet, Map<String, String> entityNumNameMap) {
        // Uses the user whose permissions are being assigned, not the current user. An empty group
        // map logs and ends the method without adding anything.
        String assignPermUserId = (String) pageCache.get("paramUserId");
        String accountId = RequestContext.get().getAccountId();
        //分配权限的用户是否存在灰度权限
        Map<String, String> appNumAndGroupMap = GrayStrategy.getUserAppGroup(assignPermUserId, accountId);
        if (CollectionUtils.isEmpty(appNumAndGroupMap)) {
            logger.info(assignPermUserId + " : Empty (appNumAndGroupMap)");
            return;
        }

        String sql = "SELECT fid, fseq, fnumber FROM t_meta_bizcloud ";
        // Cloud rows are read once and keyed by id; an app whose cloud id has no entry here adds
        // no gray entities.
        Map<String, String> cloudInfoMap = DB.query(DBRoute.meta, sql, rs -> {
            Map<String, String> cloudInfo = new HashMap<>(16);
            while (rs.next()) {
                String cloudId = rs.getString("fid");
                String seq = rs.getString("fseq");
                String number = rs.getString("fnumber");
                // Value layout "seq    id    number", matching the first three fields of the query
                // order.
                cloudInfo.put(cloudId, String.join("    ", seq, cloudId, number));
            }
            return cloudInfo;
        });

        Set<String> userGrayAppNums = appNumAndGroupMap.keySet();
        Set<String> appGroups = new HashSet<>(8);
        List<AppInfo> loadGrayAppInfoList = PermGrayHelper.loadGrayAppInfoList();

        // Each distinct group's form configs are loaded once, even when several gray apps share a
        // group.
        appGroups.addAll(appNumAndGroupMap.values());

        for (String appGroup : appGroups) {
            List<FormConfig> formConfigs = PermGrayHelper.loadGrayFormConfigList(appGroup);
            for (FormConfig fc : formConfigs) {
                String tempAppNum = fc.getBizAppNumber();
                String entityNum = fc.getEntityTypeId();
                // A form is kept only when its app number is one of the target user's gray apps;
                // other apps in the same group are ignored.
                if (StringUtils.isEmpty(tempAppNum) || !userGrayAppNums.contains(tempAppNum)) {
                    continue;
                }
                // The app's id, number and seq come from the gray app list, not from the app table
                // used by the queries.
                AppInfo appInfo = PermGrayHelper.findGrayAppInfoByNum(tempAppNum, loadGrayAppInfoList);
                if (appInfo == null) {
                    continue;
                }

                String appCloudId = appInfo.getCloudId();
                String cloudInfo = cloudInfoMap.get(appCloudId);
                if (StringUtils.isEmpty(cloudInfo)) {
                    continue;
                }
                String appId = appInfo.getId();
                String appNum = appInfo.getNumber();
                String appSeq = String.valueOf(appInfo.getSeq());
                // cloudInfo already holds three fields, so the joined line has the same seven
                // fields as the query lines.
                String permInfo = String.join("    ", cloudInfo, appSeq, appId, appNum, entityNum);
                entitySet.add(permInfo);
            }
        }
    }

    /**
     * Adds the joined business-object rows to entitySet in the seven-field order, skipping rows
     * without a cloud id or app seq. It reads the dataset through to its end.
     */
    private void appendEntityInfo(Set<String> entitySet, DataSet dataSet) {
        while (dataSet.hasNext()) {
            Row next = dataSet.next();
            String cloudId = next.getString("cloudid");
            if (StringUtils.isEmpty(cloudId)) {
                continue;
            }
            String appSeq = next.getString("appseq");
            if (StringUtils.isEmpty(appSeq)) {
                continue;
            }
            String cloudSeq = next.getString("cloudseq");
            String cloudNum = next.getString("cloudnum");
            String appNum = next.getString("appnum");
            String appId = next.getString("appid");
            String entityNum = next.getString("entitynum");

            String info = String.join("    ", cloudSeq, cloudId, cloudNum, appSeq, appId, appNum, entityNum);
            entitySet.add(info);
        }
    }

    /**
     * Fills the left tree in one of three ways: a cached search result rebuilds the filtered tree,
     * a cached root node is added back as it is, or else the data is loaded, grouped and cached.
     * Only cloud nodes are created up front; apps, entities and items are added by commonAddNode
     * when a node is expanded.
     */
    public void initFuncPermLeftTree(TreeView tv, String dimType, boolean showNum) {
        String treeViewKey = tv.getKey();
        String searchMode = pageCache.getBigObject("allFuncPermTreeSearchMode");
        if (StringUtils.isNotEmpty(searchMode)) {
            List<String> searchInfos = SerializationUtils.fromJsonStringToList(searchMode, String.class);
            // funcPermTree is fixed to true here, so the cached search lines must carry the
            // ten-field layout with permission items.
            rebuildTree(treeViewKey, tv, searchInfos, true, showNum);
            return;
        }
        // 删除树根节点下所有子节点
        tv.deleteAllNodes();
        // The root is cached under the tree view's key, so a later call for the same tree reuses
        // it without running any query.
        String rootNodeStr = pageCache.getBigObject(treeViewKey);

        if (StringUtils.isNotEmpty(rootNodeStr)) {
            TreeNode rootNode = SerializationUtils.fromJsonString(rootNodeStr, TreeNode.class);

            // 添加根节点下的子节点
            tv.addNode(rootNode);
            return;
        }

        List<String> dataBeanInfos;

        Map<String, Object> allFunPermTreeParaMap = new HashMap<>();
        allFunPermTreeParaMap.put("dimType", dimType);
        // Hides dimension differences and filters system cloud apps; getAllFuncPermTreeData reads
        // these three keys by name.
        allFunPermTreeParaMap.put("dimDiffHide", "1");
        allFunPermTreeParaMap.put("filterBySysCloudApp", true);

        dataBeanInfos = getAllFuncPermTreeData(allFunPermTreeParaMap);
        // dataResource结构：第一级key为"root#"、"cloud#"、"app#"，第二级key为上级节点id（根节点为"-1"），值为子节点id列表
        Map<String, Map<String, List<String>>> dataResource = new HashMap<>(16);
        // allFuncPermTree is true, so only the root#, cloud# and app# levels are built. Entity
        // children later come from the cached assignable map rather than from dataResource.
        processData(true, dataResource, dataBeanInfos);
        // dataResource is cached under the dimension type string itself, so a later read needs
        // that same dimType value as the key.
        pageCache.putBigObject(dimType, SerializationUtils.toJsonString(dataResource));

        // 创建根节点
        TreeNode rootNode = ConstantsHelper.getTreeRootNode(true, ConstantsHelper.getFuncPerm());
        rootNode.setIsOpened(true);
        tv.addNode(rootNode);
        // Cloud nodes are added as parents with no children, which lets the view expand them on
        // demand.
        createCloudNodes(rootNode, dataResource, showNum);

        // Cached after the clouds are attached, so the stored JSON already includes them.
        pageCache.putBigObject(treeViewKey, SerializationUtils.toJsonString(rootNode));
    }


    /**
     * 查询条件应用之后重新构建功能权限的树
     */

    public void rebuildTree(String treeView, TreeView tv, List<String> searchInfos, boolean funcPermTree, boolean showNum) {
        // Search lines use the layout cloudSeq, cloudNum, cloudId, appSeq, appNum, appId,
        // entityNum, entityName, followed by permItemNum and permItemId for function-permission
        // trees. Lines must be grouped by cloud, app and entity, because nodes are looked up or
        // created only when that triple changes.
        TreeNode rootNode;
        // Each known tree key picks the root's label. Any other key returns before the tree is
        // cleared, so the tree is left unchanged.
        switch (treeView) {
            case "tree_allfunctionperm":
                rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getFuncPerm());
                rootNode.setIsOpened(true);
                break;
            case "tree_datarule":
                rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getAssignObj());
                rootNode.setIsOpened(true);
                break;
            case "tree_funcperm":
            case "tree_disfunperm":
            case "tree_fieldperm":
            case "tree_dataperm":
                rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getAllreadyAssignDesc());
                rootNode.setIsOpened(true);
                break;
            default:
                return;
        }

        tv.deleteAllNodes();
        tv.addNode(rootNode);

        Map<String, String> cloudNameMap = getCloudNameMap();
        Map<String, String> appNameMap = getAppNameMap();
        Map<String, String> entityNumNameMap = getEntityNumNameMap();
        Map<String, String> permItemIdNameMap = getPermItemIdNameMap();

        // A null or empty result list leaves only the root on the tree.
        if (!CollectionUtils.isEmpty(searchInfos)) {
            String lastKey = "";
            String lastEntityNode = "";
            TreeNode cloudNode = null;
            TreeNode appNode = null;
            TreeNode entityNode = null;
            String entityNodeId = "";
            for (String searchInfo : searchInfos) {
                //云seq 云编码 云id 应用seq 应用编码 应用id 实体编码
                // 权限项编码权限项id
                String[] arr = searchInfo.split("    ");
                String cloudId = arr[2];
                // Lines of this fixed cloud id are skipped, matching the exclusion in the queries
                // and in createCloudNodes.
                if ("2HGKCE94QELW".equals(cloudId)) {
                    continue;
                }
                String appId = arr[5];
                String entityNum = arr[6];
                String curKey = cloudId + '_' + appId + '_' + entityNum;
                // cloudNode, appNode and entityNode carry over from the previous line while the
                // key is unchanged, so item lines attach to the current entity node.
                if (!lastKey.equals(curKey)) {
                    lastKey = curKey;
                    String cloudNodeId = "cloud#" + cloudId;
                    // Existing nodes are looked up first, so a cloud or app that appears again
                    // later in the list is reused rather than added twice.
                    cloudNode = rootNode.getTreeNode(cloudNodeId);
                    if (cloudNode == null) {
                        String cloudName = cloudNameMap.get(cloudId);
                        if (StringUtils.isEmpty(cloudName)) {
                            cloudName = cloudId;
                        }
                        if (showNum) {
                            String cloudNumber = StringUtils.isEmpty(arr[1]) ? "NotFound" : arr[1];
                            cloudName = cloudName + '(' + cloudNumber + ')';
                        }
                        cloudNode = new TreeNode("-1", cloudNodeId, cloudName);
                        cloudNode.setIsOpened(true);
                        rootNode.addChild(cloudNode);
                    }
                    String appNodeId = "app#" + appId;
                    appNode = cloudNode.getTreeNode(appNodeId);
                    if (appNode == null) {
                        String appName = appNameMap.get(appId);
                        if (StringUtils.isEmpty(appName)) {
                            appName = appId;
                        }
                        if (showNum) {
                            String appNumber = StringUtils.isEmpty(arr[4]) ? "NotFound" : arr[4];
                            appName = appName + '(' + appNumber + ')';
                        }
                        appNode = new TreeNode(cloudNodeId, appNodeId, appName);
                        appNode.setIsOpened(true);
                        cloudNode.addChild(appNode);
                    }
                    entityNodeId = "entity#" + entityNum + '@' + appId;

                    // 功能权限树中实体节点与上一条相同时跳过
                    if (!lastEntityNode.equals("") && lastEntityNode.equals(entityNodeId) && funcPermTree) {
                        continue;
                    }

                    lastEntityNode = entityNodeId;

                    entityNode = appNode.getTreeNode(entityNodeId);
                    if (entityNode == null) {
                        String entityName = entityNumNameMap.get(entityNum);
                        // When the name is missing, the number is shown as the name and NotFound
                        // as the number, for example e1(NotFound). The item node id below uses
                        // arr[6], so this reassignment does not change any node id.
                        if (StringUtils.isEmpty(entityName)) {
                            entityName = entityNum;
                            entityNum = "NotFound";
                        }
                        if (showNum) {
                            entityName = entityName + '(' + entityNum + ')';
                        }
                        entityNode = new TreeNode(appNodeId, entityNodeId, entityName);
                        appNode.addChild(entityNode);
                    }
                }
                if (funcPermTree) {
                    // Item node ids take the form permitem#itemId@entityNum|appId, the same form
                    // used by commonAddNode and processData, so checked ids can be split by
                    // getPermInfoFromNodeId.
                    String permItemId = arr[9];
                    String permItemNodeId = "permitem#" + permItemId + '@' + arr[6] + '|' + appId;
                    String permItemName = permItemIdNameMap.get(permItemId);
                    String permItemNumber = arr[8];
                    if (StringUtils.isEmpty(permItemName)) {
                        permItemName = permItemNumber;
                        permItemNumber = "NotFound";
                    }
                    if (showNum) {
                        permItemName = permItemName + '(' + permItemNumber + ')';
                    }
                    TreeNode permItemNode = new TreeNode(entityNodeId, permItemNodeId, permItemName);
                    entityNode.addChild(permItemNode);
                }
            }
        }
    }


    /**
     * 创建云节点
     */
    public void createCloudNodes(TreeNode rootNode, Map<String, Map<String, List<String>>> dataResource, boolean showNum) {
        // Expects dataResource as built by processData, where root# maps -1 to cloud node ids of
        // the form cloud#id. An empty map adds no clouds.
        if (!CollectionUtils.isEmpty(dataResource)) {
            Map<String, String> cloudNameMap = getCloudNameMap();
            Map<String, String> cloudNumberMap = getCloudNumberMap();
            List<String> cloudInfos = dataResource.get("root#").get("-1");
            for (String cloudInfo : cloudInfos) {
                // 云终级id
                int index = cloudInfo.lastIndexOf('#');
                // The text after the last '#' is the cloud id, so cloud#C1 gives C1.
                String cloudId = cloudInfo.substring(index + 1);
                if ("2HGKCE94QELW".equals(cloudId)) {
                    continue;
                }
                String cloudName = cloudNameMap.get(cloudId);
                String cloudNumber = cloudNumberMap.get(cloudId);
                // Without a name, the id is shown and the number is reported as NotFound, even
                // when a number exists.
                if (StringUtils.isEmpty(cloudName)) {
                    cloudName = cloudId;
                    cloudNumber = "NotFound";
                }
                if (showNum) {
                    cloudName = cloudName + '(' + cloudNumber + ')';
                }
                // The fourth argument marks the node as a parent so that it can be expanded later.
                TreeNode cloudNode = new TreeNode("-1", cloudInfo, cloudName, true);
                rootNode.addChild(cloudNode);
            }
        }
    }

    /**
     * Adds the children of an expanded node from dataResource, one level at a time: cloud# yields
     * app nodes, app# yields entity nodes, and entity# yields permission item nodes.
     */
    public void commonAddNode(TreeView tv, String nodeId, Map<String, Map<String, List<String>>> dataResource, boolean showNum) {
        List<String> checkedNodeIds = tv.getTreeState().getCheckedNodeIds();
        List<TreeNode> nodes = null;
        //展开的节点已勾选时，子节点一并勾选
        boolean checkFlag = checkedNodeIds.contains(nodeId);
        if (nodeId.startsWith("cloud#")) {
            Map<String, String> appNameMap = getAppNameMap();
            Map<String, String> appNumberMap = getAppNumberMap();
            List<String> appInfos = dataResource.get("cloud#").get(nodeId);
            nodes = new ArrayList<>(appInfos.size());
            for (String appInfo : appInfos) {
                // 应用终级id
                int index = appInfo.lastIndexOf('#');
                String appId = appInfo.substring(index + 1);
                // This fixed app id never gets a node under any cloud.
                if ("2HGKTA7HH43C".equals(appId)) {
                    continue;
                }
                String appName = appNameMap.get(appId);
                if (StringUtils.isEmpty(appName)) {
                    appName = appId;
                }
                if (showNum) {
                    String appNumber = appNumberMap.get(appId);
                    if (StringUtils.isEmpty(appNumber)) {
                        appNumber = "NotFound";
                    }
                    appName = appName + '(' + appNumber + ')';
                }
                TreeNode appNode = new TreeNode(nodeId, appInfo, appName, true);
                appNode.setCheckable(checkFlag);

                nodes.add(appNode);
            }

            // When numbers are shown, the focused node's id is parsed as a cloud node id, its
            // cloud number is appended to the node text, and the node is updated in the view.
            Map<String, Object> focusNode = tv.getTreeState().getFocusNode();
            if (!CollectionUtils.isEmpty(focusNode) && showNum) {
                Map<String, String> cloudNumberMap = getCloudNumberMap();
                String id = (String) focusNode.get("id");
                // 云终级id
                int index = id.lastIndexOf('#');
                String cloudId = id.substring(index + 1);
                String cloudNum = cloudNumberMap.get(cloudId);
                if (StringUtils.isEmpty(cloudNum)) {
                    cloudNum = "NotFound";
                }

                String text = (String) focusNode.get("text");
                text = text + '(' + cloudNum + ')';
                tv.updateNode(new TreeNode("-1", id, text, true));
            }

        } else if (nodeId.startsWith("app#")) {
            String key = tv.getKey();
            // Entity nodes are parents only in the three function-permission trees, where they
            // expand to permission items; in other trees they are leaves.
            boolean isParent = "tree_allfunctionperm".equals(key) || "tree_funcperm".equals(key) || "tree_disfunperm".equals(key);
            List<String> entityInfos = dataResource.get("app#").get(nodeId);
            nodes = new ArrayList<>(entityInfos.size());
            Map<String, String> entityNumNameMap = getEntityNumNameMap();
            for (String entityInfo : entityInfos) {
                //entity#PM_MessageType@2OVJLM5/I5NK
                int startIndex = entityInfo.lastIndexOf('#');
                int endIndex = entityInfo.lastIndexOf('@');
                // The entity number lies between the last '#' and the last '@', so
                // entity#ab_bill@A1 gives ab_bill.
                String entityNum = entityInfo.substring(startIndex + 1, endIndex);
                String entityName = entityNumNameMap.get(entityNum);
                if (StringUtils.isEmpty(entityName)) {
                    entityName = entityNum;
                    entityNum = "NotFound";
                }
                if (showNum) {
                    entityName = entityName + '(' + entityNum + ')';
                }
                TreeNode entityNode = new TreeNode(nodeId, entityInfo, entityName, isParent);
                entityNode.setCheckable(checkFlag);
                nodes.add(entityNode);
            }

        } else if (nodeId.startsWith("entity#")) {
            String key = tv.getKey();
            boolean allFuncPermTree = "tree_allfunctionperm".equals(key);

            // allPermNodeInfoMap is passed where the entity info map is expected, so only entities
            // that passed the tree filters yield items here.
            Map<String, String> allPermNodeInfoMap = getAllPermNodeInfoMap();
            Map<String, String> entityAssignablePermItemMap = getEntityAssignablePermItemMap();

            Map<String, String> permItemIdNameMap = getPermItemIdNameMap();
            Map<String, String> permItemIdNumberMap = getPermItemIdNumberMap();
            // Result lines have ten fields: the eight-field tree line plus item number and item
            // id. So arr[5], arr[6], arr[8] and arr[9] are the app id, entity number, item number
            // and item id.
            List<String> permItemNodeInfoList = getEntityPermItemNodeInfo(allFuncPermTree, dataResource, allPermNodeInfoMap, permItemIdNumberMap, entityAssignablePermItemMap, Lists.newArrayList(nodeId));
            nodes = new ArrayList<>(permItemNodeInfoList.size());
            for (String permItemNodeInfo : permItemNodeInfoList) {
                String[] arr = permItemNodeInfo.split("    ");
                String appId = arr[5];
                String entityNum = arr[6];
                String permItemId = arr[9];
                String permItemName = permItemIdNameMap.get(permItemId);
                if (showNum) {
                    String permItemNumber = arr[8];
                    if (StringUtils.isEmpty(permItemNumber)) {
                        permItemNumber = "NotFound";
                    }
                    permItemName = permItemName + '(' + permItemNumber + ')';
                }
                String permItemKey = "permitem#" + permItemId + "@" + entityNum + "|" + appId;
                TreeNode permItemNode = new TreeNode(nodeId, permItemKey, permItemName, false);
                permItemNode.setCheckable(checkFlag);
                nodes.add(permItemNode);

            }
        }
        // Adds the child nodes of every level once.
        tv.addNodes(nodes);
        // Children of a checked node are checked as well, so expanding a checked parent keeps its
        // selection complete.
        if (checkFlag) {
            tv.checkNodes(nodes);
        }
    }

    /**
     * Turns entity node ids into item info lines. The full function-permission tree takes items
     * from the assignable map cached by getAllFuncPermTreeData. Other trees take the item node
     * keys stored under entity# in dataResource, which exist only when processData ran with
     * allFuncPermTree false, so every id passed in must have an entry there.
     */
    public List<String> getEntityPermItemNodeInfo(boolean allFuncPermTree, Map<String, Map<String, List<String>>> dataResource, Map<String, String> allEntityInfoMap, Map<String, String> permItemIdNumberMap, Map<String, String> entityAssignablePermItemMap,
                                                  List<String> checkedNodeIds) {
        if (allFuncPermTree) {
            return getAllFuncPermTreeEntityPermItemNodeInfo(checkedNodeIds, entityAssignablePermItemMap, allEntityInfoMap, permItemIdNumberMap);
        }

        Map<String, List<String>> entityPermItemMap = dataResource.get("entity#");
        List<String> permItemNodeKeys = new ArrayList<>(100);
        for (String checkedNodeId : checkedNodeIds) {
            permItemNodeKeys.addAll(entityPermItemMap.get(checkedNodeId));
        }
        return getPermItemNodeInfo(allFuncPermTree, dataResource, permItemNodeKeys, allEntityInfoMap, permItemIdNumberMap);
    }

    /**
     * Reads the app id and entity number from each entity node id, then emits one line per
     * assignable item: the entity's tree line plus item number and item id. Entities without tree
     * info are skipped; for the rest, the assignable map must hold an entry. Example: the value
     * "i1,i2" yields two lines.
     */
    private List<String> getAllFuncPermTreeEntityPermItemNodeInfo(List<String> entityNodeIds, Map<String, String> entityAssignablePermItemMap, Map<String, String> allEntityInfoMap, Map<String, String> permItemIdNumberMap) {
        List<String> result = new ArrayList<>(100);
        for (String entityNodeId : entityNodeIds) {
            String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", entityNodeId);
            // 应用id，实体编码
            String appId = nodeInfoArr[0];
            String entityNum = nodeInfoArr[1];
            String entityPermInfo = allEntityInfoMap.get(appId + '|' + entityNum);
            if (StringUtils.isEmpty(entityPermInfo)) {
                continue;
            }

            String[] permItemArr = entityAssignablePermItemMap.get(entityNum).split(",");

            for (String permItemId : permItemArr) {
                // A missing item number is joined as the text null.
                String permItemNum = permItemIdNumberMap.get(permItemId);
                result.add(String.join("    ", entityPermInfo, permItemNum, permItemId));
            }
        }
        return result;
    }

    /**
     * Takes the branch that never reads dataResource, so null is accepted for it.
     */
    private List<String> getPermItemNodeInfo(List<String> permItemNodeKeys, Map<String, String> allEntityInfoMap, Map<String, String> permItemIdNumberMap) {
        return getPermItemNodeInfo(true, null, permItemNodeKeys, allEntityInfoMap, permItemIdNumberMap);
    }

    /**
     * Resolves item node keys of the form permitem#itemId@entityNum|appId into ten-field lines.
     * getPermInfoFromNodeId returns the app id, entity number and item id, in that order.
     */
    private List<String> getPermItemNodeInfo(boolean allFuncPermTree, Map<String, Map<String, List<String>>> dataResource, List<String> permItemNodeKeys, Map<String, String> allEntityInfoMap, Map<String, String> permItemIdNumberMap) {
        List<String> result = new ArrayList<>(permItemNodeKeys.size());
        for (String permItemNodeKey : permItemNodeKeys) {
            String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("permitem#", permItemNodeKey);
            String appId = nodeInfoArr[0];
            String entityNum = nodeInfoArr[1];
            String permItemId = nodeInfoArr[2];

            String entityPermInfo = null;
            // allFuncPermTree = True 时只校验实体信息；否则还需校验该实体在dataResource中存在权限项节点
            if (allFuncPermTree) {
                entityPermInfo = allEntityInfoMap.get(appId + '|' + entityNum);
                if (StringUtils.isEmpty(entityPermInfo)) {
                    continue;
                }
            } else {
                entityPermInfo = allEntityInfoMap.get(appId + '|' + entityNum);
                if (StringUtils.isEmpty(entityPermInfo)) {
                    continue;
                }
                Map<String, List<String>> entityMap = dataResource.get("entity#");
                if (entityMap == null) {
                    continue;
                }
                // Built in the same entity#num@appId form that processData and the tree nodes use,
                // so the lookup matches their keys.
                String entityNodeKey = new StringBuilder("entity#").append(entityNum).append("@").append(appId).toString();
                List<String> permItemNodeInfoList = entityMap.get(entityNodeKey);
                if (permItemNodeInfoList == null) {
                    continue;
                }
            }
            String permItemNum = permItemIdNumberMap.get(permItemId);
            result.add(String.join("    ", entityPermInfo, permItemNum, permItemId));
        }
        return result;
    }

    /**
     * Expands every checked node id, whatever its level, down to permission-item info lines. A set
     * is used because a checked parent and a checked child yield the same lines, and the result
     * has no defined order. Ids with other prefixes are ignored.
     */
    public Set<String> getRealSelectedNode(boolean allFuncPermTree, Map<String, Map<String, List<String>>> dataResource, List<String> checkedNodeIds, Map<String, String> allEntityInfoMap) {
        Map<String, String> permItemIdNumberMap = getPermItemIdNumberMap();
        // 实体可赋予的权限项
        Map<String, String> entityAssignablePermItemMap = getEntityAssignablePermItemMap();
        Set<String> selectedPermNode = new HashSet<>(100);
        for (String checkedNodeId : checkedNodeIds) {
            if (checkedNodeId.startsWith("permitem#")) {
                // Single item ids are always resolved through the branch that checks only entity
                // info, on any tree.
                List<String> permItemNodeInfo = getPermItemNodeInfo(Lists.newArrayList(checkedNodeId), allEntityInfoMap, permItemIdNumberMap);
                selectedPermNode.addAll(permItemNodeInfo);
            } else if (checkedNodeId.startsWith("entity#")) {
                List<String> permItemNodeInfo = getEntityPermItemNodeInfo(allFuncPermTree, dataResource, allEntityInfoMap, permItemIdNumberMap, entityAssignablePermItemMap, Lists.newArrayList(checkedNodeId));
                selectedPermNode.addAll(permItemNodeInfo);
            } else if (checkedNodeId.startsWith("app#")) {
                // App and cloud ids are expanded through dataResource, so it must hold the app#
                // and cloud# levels for them.
                List<String> entityList = dataResource.get("app#").get(checkedNodeId);
                List<String> permItemNodeInfo = getEntityPermItemNodeInfo(allFuncPermTree, dataResource, allEntityInfoMap, permItemIdNumberMap, entityAssignablePermItemMap, entityList);
                selectedPermNode.addAll(permItemNodeInfo);
            } else if (checkedNodeId.startsWith("cloud#")) {
                List<String> appList = dataResource.get("cloud#").get(checkedNodeId);
                for (String app : appList) {
                    List<String> entityList = dataResource.get("app#").get(app);
                    List<String> permItemNodeInfo = getEntityPermItemNodeInfo(allFuncPermTree, dataResource, allEntityInfoMap, permItemIdNumberMap, entityAssignablePermItemMap, entityList);
                    selectedPermNode.addAll(permItemNodeInfo);
                }
            }
        }
        return selectedPermNode;
    }

    /**
     * Groups sorted tree lines into dataResource. root# maps -1 to cloud ids, cloud# maps each
     * cloud id to app ids, and app# maps each app id to entity ids; when allFuncPermTree is false,
     * entity# also maps entity ids to item ids. It works on runs of equal keys, so lines of one
     * cloud, app and entity must be adjacent.
     */
    public void processData(boolean allFuncPermTree, Map<String, Map<String, List<String>>> dataResource, List<String> dataBeanInfos) {
        String lastCloudKey = "";
        String lastAppKey = "";
        String lastEntityKey = "";
        // Linked sets keep the first-seen order and drop repeats within a run.
        Set<String> cloudSet = new LinkedHashSet<>(16);
        Set<String> appSet = new LinkedHashSet<>(16);
        Set<String> entitySet = new LinkedHashSet<>(16);
        Set<String> permItemSet = new LinkedHashSet<>(16);
        Map<String, List<String>> rootCloudMap = new HashMap<>(16);
        Map<String, List<String>> cloudAppMap = new HashMap<>(16);
        Map<String, List<String>> appEntityMap = new HashMap<>(16);
        Map<String, List<String>> entityPermItemMap = new HashMap<>(16);
        for (String permInfo : dataBeanInfos) {
            //cloudSeq cloudNum cloudId appSeq appNum appId entityNum
            String[] arr = permInfo.split("    ");
            String cloudKey = "cloud#" + arr[2];
            //key:entity#PM_MessageType@2OVJLM5/I5NK
            String appId = arr[5];
            String appKey = "app#" + appId;
            String entityNum = arr[6];
            String entityKey = "entity#" + entityNum + "@" + appId;
            // A new cloud flushes the apps collected for the previous cloud. Example: lines for
            // cloud A with apps a1 and a2, then a line for cloud B with app b1, store cloud#A ->
            // [app#a1, app#a2] when the B line arrives.
            if (!lastCloudKey.equals(cloudKey)) {
                if (!appSet.isEmpty()) {
                    cloudAppMap.put(lastCloudKey, new ArrayList<>(appSet));
                    appSet = new LinkedHashSet<>(16);
                }
                cloudSet.add(cloudKey);
                lastCloudKey = cloudKey;
            }
            // A new app flushes the collected entities under the previous app key. This check runs
            // after the cloud check, so a line that changes both cloud and app flushes both
            // levels.
            if (!lastAppKey.equals(appKey)) {
                if (!entitySet.isEmpty()) {
                    appEntityMap.put(lastAppKey, new ArrayList<>(entitySet));
                    entitySet = new LinkedHashSet<>(16);
                }
                appSet.add(appKey);
                lastAppKey = appKey;
            }
            // For the full tree each line stands for one entity, so only the first seven fields
            // are read and no item id is needed.
            if (allFuncPermTree) {
                entitySet.add(entityKey);
                continue;
            }
            if (!lastEntityKey.equals(entityKey)) {
                if (!permItemSet.isEmpty()) {
                    entityPermItemMap.put(lastEntityKey, new ArrayList<>(permItemSet));
                    permItemSet = new LinkedHashSet<>(16);
                }
                entitySet.add(entityKey);
                lastEntityKey = entityKey;
            }
            // On other trees each line must carry ten fields, with the item id last.
            String permItemId = arr[9];
            // 权限节点的id：permitem#权限项id@实体编码|应用id
            String permItemKey = "permitem#" + permItemId + "@" + entityNum + "|" + appId;
            permItemSet.add(permItemKey);
        }
        // The last run is never flushed inside the loop, so it is stored here. With no lines at
        // all, each level gets an entry under the empty key with an empty list, and root# maps -1
        // to an empty list.
        cloudAppMap.put(lastCloudKey, new ArrayList<>(appSet));
        appEntityMap.put(lastAppKey, new ArrayList<>(entitySet));
        rootCloudMap.put("-1", new ArrayList<>(cloudSet));
        dataResource.put("root#", rootCloudMap);
        dataResource.put("cloud#", cloudAppMap);
        dataResource.put("app#", appEntityMap);
        if (!allFuncPermTree) {
            entityPermItemMap.put(lastEntityKey, new ArrayList<>(permItemSet));
            dataResource.put("entity#", entityPermItemMap);
        }
    }

    /**
     * Cached loader for cloud id to name. A hit deserializes the stored JSON as a plain Map; a
     * miss loads from CloudHelper and writes the result back for later calls.
     */
    public Map<String, String> getCloudNameMap() {
        String cloudNameMapStr = pageCache.getBigObject("cloudNameMap");
        Map<String, String> cloudNameMap;
        if (StringUtils.isNotEmpty(cloudNameMapStr)) {
            cloudNameMap = SerializationUtils.fromJsonString(cloudNameMapStr, Map.class);
        } else {
            // 获取云名称
            cloudNameMap = CloudHelper.getAllCloudIdNameMap();
            pageCache.putBigObject("cloudNameMap", SerializationUtils.toJsonString(cloudNameMap));
        }
        return cloudNameMap;
    }

    /**
     * Uses the same cache pattern as getCloudNameMap under the key cloudNumberMap, for cloud id to
     * number, which is shown beside names when numbers are on.
     */
    public Map<String, String> getCloudNumberMap() {
        String cloudNumberMapStr = pageCache.getBigObject("cloudNumberMap");
        Map<String, String> cloudNumberMap;
        if (StringUtils.isNotEmpty(cloudNumberMapStr)) {
            cloudNumberMap = SerializationUtils.fromJsonString(cloudNumberMapStr, Map.class);
        } else {
            cloudNumberMap = CloudHelper.getCloudIdAndNum();
            pageCache.putBigObject("cloudNumberMap", SerializationUtils.toJsonString(cloudNumberMap));
        }
        return cloudNumberMap;
    }

    /**
     * Same cache pattern for app id to name; an app missing from it is shown by its id.
     */
    public Map<String, String> getAppNameMap() {
        String appNameMapStr = pageCache.getBigObject("appNameMap");
        Map<String, String> appNameMap;
        if (StringUtils.isNotEmpty(appNameMapStr)) {
            appNameMap = SerializationUtils.fromJsonString(appNameMapStr, Map.class);
        } else {
            // 获取应用名称
            appNameMap = AppHelper.getAllAppIdNameMap();
            pageCache.putBigObject("appNameMap", SerializationUtils.toJsonString(appNameMap));
        }
        return appNameMap;
    }

    /**
     * Same cache pattern for app id to number; a missing number is shown as NotFound.
     */
    public Map<String, String> getAppNumberMap() {
        String appNumberMapStr = pageCache.getBigObject("appNumberMap");
        Map<String, String> appNumberMap;
        if (StringUtils.isNotEmpty(appNumberMapStr)) {
            appNumberMap = SerializationUtils.fromJsonString(appNumberMapStr, Map.class);
        } else {
            // 获取应用编码
            appNumberMap = AppHelper.getAllAppIdNumberMap();
            pageCache.putBigObject("appNumberMap", SerializationUtils.toJsonString(appNumberMap));
        }
        return appNumberMap;
    }

    /**
     * Entity number to name, loaded through PermCommonUtil on a miss. getAllFuncPermTreeData calls
     * this first, so the first tree load also fills this entry.
     */
    public Map<String, String> getEntityNumNameMap() {
        String entityNumNameMapStr = pageCache.getBigObject("entityNumNameMap");
        Map<String, String> entityNumNameMap;
        if (StringUtils.isNotEmpty(entityNumNameMapStr)) {
            entityNumNameMap = SerializationUtils.fromJsonString(entityNumNameMapStr, Map.class);
        } else {
            // 查询所有实体编码与名称
            entityNumNameMap = PermCommonUtil.getAllEntNumAndNameMap();
            pageCache.putBigObject("entityNumNameMap", SerializationUtils.toJsonString(entityNumNameMap));
        }
        return entityNumNameMap;
    }

    /**
     * Permission item id to name, used for the text of item nodes.
     */
    public Map<String, String> getPermItemIdNameMap() {
        String permItemIdNameMapStr = pageCache.getBigObject("permItemIdNameMap");
        Map<String, String> permItemIdNameMap;
        if (StringUtils.isNotEmpty(permItemIdNameMapStr)) {
            permItemIdNameMap = SerializationUtils.fromJsonString(permItemIdNameMapStr, Map.class);
        } else {
            // 功能权限名称
            permItemIdNameMap = PermItemHelper.getAllPermItemIdNameMap();
            pageCache.putBigObject("permItemIdNameMap", SerializationUtils.toJsonString(permItemIdNameMap));
        }
        return permItemIdNameMap;
    }

    /**
     * Permission item id to number, which supplies the ninth field of the ten-field lines.
     */
    public Map<String, String> getPermItemIdNumberMap() {
        String permItemIdNumberMapStr = pageCache.getBigObject("permItemIdNumberMap");
        Map<String, String> permItemIdNumberMap;
        if (StringUtils.isNotEmpty(permItemIdNumberMapStr)) {
            permItemIdNumberMap = SerializationUtils.fromJsonString(permItemIdNumberMapStr, Map.class);
        } else {
            // 功能权限编码
            permItemIdNumberMap = PermItemHelper.getAllPermItemIdNumberMap();
            pageCache.putBigObject("permItemIdNumberMap", SerializationUtils.toJsonString(permItemIdNumberMap));
        }
        return permItemIdNumberMap;
    }

    /**
     * On a miss an empty map is stored rather than loaded, so this entry holds only data that
     * other code writes under entityFieldNameMap.
     */
    public Map<String, Map<String, String>> getEntityFieldNameMap() {
        String entityFieldNameMapStr = pageCache.getBigObject("entityFieldNameMap");
        Map<String, Map<String, String>> entityFieldNameMap;
        if (StringUtils.isNotEmpty(entityFieldNameMapStr)) {
            entityFieldNameMap = SerializationUtils.fromJsonString(entityFieldNameMapStr, Map.class);
        } else {
            entityFieldNameMap = new HashMap<>(16);
            pageCache.putBigObject("entityFieldNameMap", SerializationUtils.toJsonString(entityFieldNameMap));
        }
        return entityFieldNameMap;
    }

    /**
     * Read side of the map written by getAllFuncPermTreeData: entity number to comma-joined
     * assignable item ids. Before that write, a miss stores and returns an empty map.
     */
    public Map<String, String> getEntityAssignablePermItemMap() {
        String entityAssignablePermItemMapStr = pageCache.getBigObject(PGCACHE_ENTITY_ASSIGNABLE_PERMITEM_MAP);
        Map<String, String> entityAssignablePermItemMap;
        if (StringUtils.isNotEmpty(entityAssignablePermItemMapStr)) {
            entityAssignablePermItemMap = SerializationUtils.fromJsonString(entityAssignablePermItemMapStr, Map.class);
        } else {
            entityAssignablePermItemMap = new HashMap<>(16);
            pageCache.putBigObject(PGCACHE_ENTITY_ASSIGNABLE_PERMITEM_MAP, SerializationUtils.toJsonString(entityAssignablePermItemMap));
        }
        return entityAssignablePermItemMap;
    }

    /**
     * Written by getAllFuncPermTreeData with the tree lines of entities kept on the tree, keyed
     * appId|entityNum; a miss stores an empty map.
     */
    public Map<String, String> getAllPermNodeInfoMap() {
        String allPermNodeInfoMapStr = pageCache.getBigObject("allPermNodeInfoMap");
        Map<String, String> allPermNodeInfoMap;
        if (StringUtils.isNotEmpty(allPermNodeInfoMapStr)) {
            allPermNodeInfoMap = SerializationUtils.fromJsonString(allPermNodeInfoMapStr, Map.class);
        } else {
            allPermNodeInfoMap = new LinkedHashMap<>(16);
            pageCache.putBigObject("allPermNodeInfoMap", SerializationUtils.toJsonString(allPermNodeInfoMap));
        }
        return allPermNodeInfoMap;
    }

    /**
     * Works like getAllPermNodeInfoMap but holds every entity row, including the ones the filters
     * hid from the tree.
     */
    public Map<String, String> getAllEntityInfoMap() {
        String allEntityInfoMapStr = pageCache.getBigObject("allEntityInfoMap");
        Map<String, String> allEntityInfoMap;
        if (StringUtils.isNotEmpty(allEntityInfoMapStr)) {
            allEntityInfoMap = SerializationUtils.fromJsonString(allEntityInfoMapStr, Map.class);
        } else {
            allEntityInfoMap = new HashMap<>(16);
            pageCache.putBigObject("allEntityInfoMap", SerializationUtils.toJsonString(allEntityInfoMap));
        }
        return allEntityInfoMap;
    }
}
