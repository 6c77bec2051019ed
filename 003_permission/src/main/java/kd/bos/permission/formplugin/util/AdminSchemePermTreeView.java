/*
 * Builds the tree of entities that can be granted in schemes: a root for the system cloud, its
 * visible deployed apps below it, and their entities below those. refreshTreeView joins metadata
 * and permission tables into app and entity rows. It filters them through the control map and the
 * excluded list, then turns each new entity into app and entity nodes. Each node made by
 * createNode is also recorded in nameMap (id to caption) and nodeMap (id to parent id). These maps
 * and the entity number set are written to the page cache for AdminSchemeAssignedTreeView. The
 * finished tree is also cached as JSON, so later refreshes on the page restore it without
 * querying.
 */
package kd.bos.permission.formplugin.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 可授授权方案视图
 *
 */
public class AdminSchemePermTreeView {
    /**
     * System cloud id; it is the query parameter that selects apps and, with the cloud# prefix,
     * the root node id.
     */
    private static final String   SYS_CLOUD_ID             = "83bfebc800000bac";
    private static final String   PREFIX_CLOUD             = "cloud#";
    /**
     * Public so that AdminSchemeAssignedTreeView can expand the same node.
     */
    public static final String       ROOT_NODE               = "cloud#"+SYS_CLOUD_ID;
    private static final String   PREFIX_APP               = "app#";
    private static final String   PREFIX_ENTITY            = "entity#";
    /**
     * Key that getIfSkipMap adds, with value 1, to a control map read from the page cache.
     */
    private static final String   FLAG_HASLOADEDFROMCACHE  = "flag_hasLoadedFromCache";
    private static final String   PROP_ENTD_ID             = "entd_id";
    private static final String   PROP_ENTD_NUM            = "entd_num";
    private static final String   PROP_APP_ID              = "app_id";
    private TreeView              treeview;
    private IPageCache            pageCache                = null;
    /**
     * Filled during a full refresh; recordCache writes these to the page cache.
     */
    private Map<String, String> nameMap = null;
    private Map<String, String> nodeMap = null;
    private Set<String>               entityIdSet          = null;

    /**
     * Page-cache key for the whole tree as JSON; when it is set, refreshTreeView restores the tree
     * from it.
     */
    private static final String PGCACHE_TREENODE_ALL_ADMINSCHEME = "pgcache_treenode_all_adminscheme";
    /** 日志对象 */
    private static Log logger = LogFactory.getLog(AdminSchemePermTreeView.class);

    /**
     * 构造函数
     * @param treeview
     */
    public AdminSchemePermTreeView(TreeView treeview) {
        this.treeview = treeview;
        pageCache = (IPageCache) treeview.getView().getService(IPageCache.class);
    }
    
    /**
     * Loads the cloud whose number is SYS and uses the first record's name, with (SYS) appended
     * when numbers are shown.
     */
    private String getSysCloudName() {
      boolean isShowNum = (this.pageCache.get("isShowNum") != null) && (Boolean.parseBoolean(this.pageCache.get("isShowNum")));
      DynamicObject[] load = BusinessDataServiceHelper.load("bos_devportal_bizcloud", "name",
              new QFilter[] { new QFilter("number", "=", "SYS") });
      String sysCloudName = isShowNum ? load[0].getString("name") + "(SYS)" : load[0].getString("name");
      return sysCloudName;
    }
    
    /**
     * 刷新树视图，重新加载
     */
    public void refreshTreeView() {
      // Read once per refresh; it decides whether app and entity captions end with their numbers.
      boolean isShowNum = (this.pageCache.get("isShowNum") != null) && (Boolean.parseBoolean(this.pageCache.get("isShowNum")));
      // The maps are reset on each call. On the cached path they stay empty and are not written,
      // so the page cache keeps the maps from the refresh that built the tree.
      nameMap = new HashMap();
      nodeMap = new HashMap();
      entityIdSet = new HashSet();

      String allAdminSchemeTreeNodeCache = this.pageCache.get(PGCACHE_TREENODE_ALL_ADMINSCHEME);
      // A cached tree is shown as it is, so a change to isShowNum or to metadata does not appear
      // while that key holds a value.
      if(StringUtils.isNotEmpty(allAdminSchemeTreeNodeCache)) {
    	  this.treeview.deleteAllNodes();
    	  TreeNode rootNode = (TreeNode) SerializationUtils.fromJsonString(allAdminSchemeTreeNodeCache,
                  TreeNode.class);
    	  this.treeview.addNode(rootNode);
          this.treeview.expand("cloud#"
                  + SYS_CLOUD_ID);
          return;
      }

      // 保存已罗列的appId
      Set<Object> appIds = new HashSet();
      // 算法KEY前缀
      String algoKeyPrefix = this.getClass().getName() + ".adminSchemePermTreeViewRefresh.";

      DataSet bizUnitRelFormDS = null;
      DataSet bizObjAppDS = null;
      DataSet entityDesignDS = null;
      DataSet bizObjAppJoinEntityDesignDS = null;
      DataSet appEntDS = null;
      DataSet funcPermDS = null;
      DataSet entDS = null;
      DataSet appEntPermItemDS2 = null;
      DataSet cloudAppDS = null;
      DataSet finalDS = null;

      // App-form pairs come from two sources. One is the meta app-form table, which uses an app's
      // master id unless that id is a single space. The other is the permission app-object table,
      // matched to entity ids by number. Their union is joined to non-template entities of type 0
      // and then to the system cloud's visible, deployed apps. Every DataSet goes to closeDataSet
      // in finally, even when a query or the loop throws.
      try {
          // 查询应用与实体的对应关系
          bizUnitRelFormDS = DB.queryDataSet(algoKeyPrefix + "bizUnitRelFormDS", DBRoute.meta,
                  "SELECT case b.fmasterid when ' ' then a.fbizappid else b.fmasterid end burf_appid, a.fformid burf_formid FROM t_meta_bizunitrelform a left join t_meta_bizapp b on a.fbizappid = b.fid");

          // 查询应用与实体的对应关系
          bizObjAppDS = DB.queryDataSet(algoKeyPrefix + "bizObjAppDS", DBRoute.permission,
                  "SELECT fbizappid entapp_appid, fbizobjid entapp_entnum FROM t_perm_bizobjapp");

          // 查询所有实体定义
          entityDesignDS = DB.queryDataSet(algoKeyPrefix + "entityDesignDS", DBRoute.meta,
                  "select fid ent_id, fnumber ent_num from t_meta_entitydesign");

          // 查询应用同实体的映射关系
          bizObjAppJoinEntityDesignDS = bizObjAppDS.join(entityDesignDS).on("entapp_entnum", "ent_num")
                  .select(new String[] { "entapp_appid", "ent_id" }).finish();

          // 所有应用实体关系映射
          appEntDS = bizUnitRelFormDS.union(bizObjAppJoinEntityDesignDS);

          // 查询所有实体和实体ID
          StringBuilder sbEntSql = new StringBuilder().append(" select entd.FID ").append(PROP_ENTD_ID)
                  .append(", entd.fnumber ").append(PROP_ENTD_NUM).append(" ").append(" from t_meta_entitydesign entd ")
                  .append(" where entd.FISTEMPLATE = '0' ").append(" and entd.ftype = '0' ");
          // Only entity designs with FISTEMPLATE 0 and ftype 0 are kept, so the join on
          // burf_formid against entd_id drops every other form.
          entDS = DB.queryDataSet(algoKeyPrefix + "entDS", DBRoute.meta, sbEntSql.toString());

          // 关联应用与实体
          appEntPermItemDS2 = appEntDS.join(entDS).on("burf_formid", PROP_ENTD_ID)
                  .select(new String[] { "burf_appid" }, new String[] { PROP_ENTD_NUM, PROP_ENTD_ID }).finish();

          // 查询系统云下已部署的可见应用
          StringBuilder sbCloudAppSql = new StringBuilder(300).append("select app.fid ").append(PROP_APP_ID)
                  .append(", app.fnumber app_num ").append(" from t_meta_bizapp app ")
                  .append(" WHERE app.ftype <> '2'  ").append(" AND app.FVISIBLE = '1' ")
                  .append(" AND app.FDEPLOYSTATUS = '2' ").append(" AND app.FBIZCLOUDID = ? ");
          // Apps are limited to the system cloud through the bound parameter, on top of the type,
          // visibility and deploy-status filters in the SQL.
          cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta, sbCloudAppSql.toString(),
                  new Object[] { SYS_CLOUD_ID });

          // 应用实体与系统云应用求交集
          finalDS = appEntPermItemDS2.join(cloudAppDS).on("burf_appid", PROP_APP_ID)
                  .select(new String[] { PROP_ENTD_NUM, PROP_ENTD_ID }, new String[] { "app_id", "app_num" }).finish();

          // 获取管控维度缓存
          Map<String, String> ifControlMap = getIfSkipMap();
          // 创建根节点
          TreeNode rootNode = createRootNode();

          // Entity numbers already placed; an entity linked to several apps appears only under the
          // app of its first row.
          List<String> entityHasLoad = new ArrayList<String>(1000);
          
          // The control map is handed to this check before the loop reads it.
          PermCommonUtil.ifCtrlAndMatchDim("DIM_ORG",ifControlMap);
          
          // The view is cleared only after all queries have been set up.
          this.treeview.deleteAllNodes();
          while (finalDS.hasNext()) {
              Row row = finalDS.next();
              String entityNum = row.getString(PROP_ENTD_NUM);
              // 过滤管控集合及排除的实体
              List<String> excludedEntitys = PermCommonUtil.getAdminPermExcludedEntities();

              // An entity is left out when its control entry is the string false or when it is in
              // the excluded list; an entity with no entry stays.
              if ("false".equals(ifControlMap.get(entityNum)) || excludedEntitys.contains(entityNum)) {
                  continue;
              }

              if (entityHasLoad.contains(entityNum)) {
                  continue;
              }
              entityHasLoad.add(entityNum);

              String appId = row.getString(PROP_APP_ID);
              String appNum = row.getString("app_num");

              // Example: app id 42 with number sal gives node app#42 and, when numbers are shown,
              // a caption ending in (sal).
              String appLongId = PREFIX_APP + appId;
              String appName = isShowNum
                      ? AppMetadataCache.getAppInfo(appNum).getName().getLocaleValue() + "(" + appNum + ")"
                      : AppMetadataCache.getAppInfo(appNum).getName().getLocaleValue();

              String entityName = isShowNum
                      ? PermFormCommonUtil.getRuntimeFormName(entityNum) + "(" + entityNum + ")"
                      : PermFormCommonUtil.getRuntimeFormName(entityNum);
              // Entity node ids join the number and the app id, e.g. entity#abc@42 under app#42.
              String entityLongID = PREFIX_ENTITY + entityNum + "@" + appId;

              // entityIdSet holds plain entity numbers, not the prefixed node ids.
              entityIdSet.add(entityNum);
              
              // An app's first row makes its node under the root; later rows find that node again
              // at level 1 and add only the entity.
              if (appIds.contains(appId)) {
                  TreeNode appNode = rootNode.getTreeNode(appLongId, 1);
                  TreeNode entityNode = createNode(appLongId, entityLongID, entityName);
                  appNode.addChild(entityNode);
              } else {
                  TreeNode appNode = createNode(ROOT_NODE, appLongId, appName);
                  rootNode.addChild(appNode);

                  TreeNode entityNode = createNode(appLongId, entityLongID, entityName);
                  appNode.addChild(entityNode);

                  appIds.add(appId);
              }
          }

          // The whole tree is added to the view at once, after the loop.
          treeview.addNode(rootNode);
          this.treeview.expand(ROOT_NODE);
          
          // Caching the tree lets the next refresh skip every query.
          pageCache.put(PGCACHE_TREENODE_ALL_ADMINSCHEME, SerializationUtils.toJsonString(rootNode));
          
          // Writes nameMap, nodeMap and entityIdSet for AdminSchemeAssignedTreeView to read.
          this.recordCache();
      } finally {

          // Each DataSet variable is passed here, including any that are still null because an
          // earlier step threw.
          PermCommonUtil.closeDataSet(new DataSet[] { bizUnitRelFormDS, bizObjAppDS, entityDesignDS,
                  bizObjAppJoinEntityDesignDS, appEntDS, funcPermDS, entDS, appEntPermItemDS2, cloudAppDS, finalDS });
      }
  }
    
  /**
   * The keys nameMap and nodeMap are the ones AdminSchemeAssignedTreeView.addNode reads back.
   */
  private void recordCache() {
      pageCache.put("nameMap", SerializationUtils.toJsonString(nameMap));
      pageCache.put("nodeMap", SerializationUtils.toJsonString(nodeMap));
      pageCache.put("entityIdSet", SerializationUtils.toJsonString(entityIdSet));
  }

    /**
     * Each node made here is recorded so its caption and parent can be found later by id; a later
     * call for the same id overwrites the earlier entries.
     */
    private TreeNode createNode(String parentId, String nodeId, String nodeText) {
        TreeNode node = new TreeNode(parentId, nodeId, nodeText);
        nameMap.put(nodeId, nodeText);
        nodeMap.put(nodeId, parentId);
        return node;
    }

    /**
     * The root's caption goes into nameMap but not into nodeMap, so the root has no recorded
     * parent.
     */
    private TreeNode createRootNode() {
        TreeNode rootNode = new TreeNode("", ROOT_NODE, getSysCloudName());
        nameMap.put(ROOT_NODE, getSysCloudName());
        return rootNode;
    }

    /**
     * 获取管控维度集合
     * @return
     */
    public Map<String, String> getIfSkipMap() {
        // Returns the control map cached under pgcache_EntityCtrlDim, or a new empty map when that
        // entry is empty. A cached map gets the loaded-from-cache flag added, and neither case
        // writes back to the cache.
        Map<String, String> ifSkipMap = null;
        String ifSkipMapCacheStr = pageCache.get("pgcache_EntityCtrlDim");
        if (StringUtils.isEmpty(ifSkipMapCacheStr)) {
            ifSkipMap = new HashMap<>();
        } else {
            ifSkipMap = (Map<String, String>) SerializationUtils.fromJsonString(ifSkipMapCacheStr, Map.class);
            ifSkipMap.put(FLAG_HASLOADEDFROMCACHE, "1");
        }
        return ifSkipMap;
    }

    /**
     * Unchecks the node with this id in this view only.
     */
    public void uncheckNode(String rootNodeId) {
        treeview.uncheckNode(rootNodeId);
    }
}
