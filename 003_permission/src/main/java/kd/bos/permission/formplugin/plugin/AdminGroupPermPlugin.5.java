package kd.bos.permission.formplugin.plugin;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.bean.AdminGroupSysSearchBean;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.smc.ManageServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Form plugin for admin group permissions. It builds the system tree of cloud, app, entity and
 * permission item, and caches lookup data for search.
 */
public class AdminGroupPermPlugin extends AbstractFormPlugin implements TreeNodeQueryListener, TreeNodeClickListener, TreeNodeCheckListener, BeforeF7SelectListener, TabSelectListener {

    private static final String SEPARATE = "|";
    private static final String FORMSHOWPARM_SHOW_UNABLEINFO = "formShowParm_show_unableInfo";
    
    private Map<String, String> sysNodeNameMap;
    private Map<String, String> sysNodeNameNumMap;
    private Map<String, String> entityNumNameMap;
    private Map<String, String> appCloudInfoMap;
    
    
    
    /**
     * Builds the system permission tree for an admin scheme and admin type, in the given locale,
     * optionally merged with a permission domain. Apps and clouds that are disabled, or entities
     * hidden in the org view, are left out.
     */
    private void initSysLeftTreeSuper(TreeView tv, long adminScheme, long adminType, String langStr, long domainId) {
    	// 查询后台管理权限方案（超级管理）明细EntryId
    	String selectEntryIdSql = " SELECT fentryid From t_perm_adminschemeentry where fid = ? AND fadmintype = ? ";
		// Returns the first matching entry id, or null when the scheme has no entry for this admin
		// type.
		Long entryId = (Long) DB.query(DBRoute.permission, selectEntryIdSql, new Object[] {adminScheme, adminType}, new ResultSetHandler<Long>() {
			@Override
			public Long handle(ResultSet rs) throws Exception {
				Long entryId = null;
				while (rs.next()) {
					entryId = rs.getLong("fentryid");
					if (entryId != null) {
						break;
					}
				}
				return entryId;
			}
		});

        // Only the exact string "true" shows numbers next to names.
        boolean showNum = "true".equals(getPageCache().get("shownum"));
		
		// The root id is "-1", which every cloud node uses as its parent.
		TreeNode rootNode = new TreeNode("", "-1", this.getSysRootNodeText(), true);
		rootNode.setIsOpened(true);
		tv.addNode(rootNode);
		DataSet hasPermEntityDS = null;
		DataSet appDS = null;
		DataSet hasPermEntityAppDS = null;
		DataSet entityDS = null;
		DataSet hasPermEntityEntityDS = null;
		DataSet funcPermDS = null;
		DataSet beforeFinalDS = null;
		DataSet finalDS = null;
		try {
			// 超管策略
			boolean superAdminStrategy = PermCommonUtil.isSuperAdminStrategy();
			// Under the super-admin strategy the tree covers every app/entity pair from form
			// relations and published app objects, each paired with its function permissions.
			// entryId is not used in this branch.
			if(superAdminStrategy) {
	        	DataSet appIdEntNum = DB.queryDataSet("AdminGroupPermPlugin.initSysLeftTreeSuper.bizunitrelform", DBRoute.meta, " SELECT a.fbizappid app_id, b.fnumber entity_num FROM t_meta_bizunitrelform a  LEFT JOIN t_meta_entitydesign b ON a.fformid = b.fid ");
	        	DataSet publishAppIdDSEntNum = DB.queryDataSet("AdminGroupPermPlugin.initSysLeftTreeSuper.bizobjapp", DBRoute.permission, " SELECT fbizappid app_id, fbizobjid entity_num FROM t_perm_bizobjapp ");
	        	appIdEntNum = appIdEntNum.union(publishAppIdDSEntNum);
	        	
				// 查询应用
				String appIdSqlStr = AdminSchemeHelper.queryAllSysAppSqlStr(false, true, true);
		 		StringBuilder sbSelectAppSql = new StringBuilder(" SELECT app.fid app_id, app.fnumber app_num, l.fname app_name, ")
		 				.append("al.fname app_runtimename, app.fseq app_seq, app.fbizcloudid cloudId ")
		 				.append("FROM t_meta_bizapp app ")
		 				.append(" LEFT JOIN t_meta_bizapp_l l ON (app.fid = l.fid and l.flocaleid = '")
		 				.append(langStr)
		 				.append("') ")
		 				.append(" LEFT JOIN t_meta_appruntime_l al ON (app.fnumber = al.fappid and al.flocaleid = '")
		 				.append(langStr)
		 				.append("') ")
		 				.append(" WHERE app.fdeploystatus = '2' AND app.fbizcloudid in('83bfebc800000bac', '0QLCSO6KKZC9')  ");
		 		// 限定在系统应用范围内
		 		if (StringUtils.isNotEmpty(appIdSqlStr)) {
		 			sbSelectAppSql.append(" and app.fid in(").append(appIdSqlStr).append(") ");
		 		}
	 			appDS = DB.queryDataSet("AdminGroupPermPlugin.initSysLeftTreeSuper.appDS", DBRoute.meta, sbSelectAppSql.toString());
		 		
		 		// The inner join keeps only pairs whose app is deployed and in the listed clouds.
		 		hasPermEntityAppDS = appIdEntNum.join(appDS).on("app_id", "app_id")
		 				.select(new String[] {"app_id", "entity_num"}, new String[] {"app_num", "app_name", "app_runtimename", "app_seq", "cloudId"}).finish();
		 		
		 		DataSet functionPerm = DB.queryDataSet("AdminGroupPermPlugin.initSysLeftTreeSuper.functionPerm", DBRoute.permission, " SELECT fentitytypeid entity_num, fpermitemid permitem FROM t_perm_functionperm ");
		 		// Yields one row per entity and permission item. Entities with no function
		 		// permission drop out.
		 		hasPermEntityAppDS = hasPermEntityAppDS.join(functionPerm).on("entity_num", "entity_num")
		 				.select(new String[] {"app_id", "entity_num", "app_num", "app_name", "app_runtimename", "app_seq", "cloudId"}, new String[] {"permitem"}).finish();
			}
			else {
				// 查询有权限的实体
				String selectHasPermEntitySql = " SELECT fbizappid app_id, fentitynum entity_num, fpermitemid permitem FROM t_perm_adminschemedetail WHERE fentryid = ? ";	
				hasPermEntityDS = DB.queryDataSet("hasPermEntityDS", DBRoute.permission, selectHasPermEntitySql, new Object[] {entryId});
			
		 		// 查询应用
		 		String selectAppSql = " SELECT app.fid app_id, app.fnumber app_num, l.fname app_name, al.fname app_runtimename, app.fseq app_seq,  app.fbizcloudid cloudId "
		 				+ " FROM t_meta_bizapp app "
		 				+ " LEFT JOIN t_meta_bizapp_l l ON (app.fid = l.fid and l.flocaleid = '" + langStr + "') "
		 				+ " LEFT JOIN t_meta_appruntime_l al ON (app.fnumber = al.fappid and al.flocaleid = '" + langStr + "') "
		 				+ " WHERE app.fdeploystatus = '2' ";
	 			appDS = DB.queryDataSet("appDS", DBRoute.meta, selectAppSql);
		 		
		 		// Scheme detail rows whose app is not deployed are dropped by this inner join.
		 		hasPermEntityAppDS = hasPermEntityDS.join(appDS).on("app_id", "app_id").select(new String[] {"app_id", "entity_num", "permitem"}, new String[] {"app_num", "app_name", "app_runtimename", "app_seq", "cloudId"}).finish();
				
			}
	 		
	 		// 查询出所有的普通实体，不包括模板
	 		String selectEntitySql = " SELECT e.fid entity_id, e.fnumber entity_num, el.fname entity_name FROM t_meta_entitydesign e "
	 				+ " LEFT JOIN t_meta_entitydesign_l el ON (e.fid = el.fid and el.flocaleid = '" + langStr + "') "
	 				+ " WHERE e.fistemplate = '0' AND e.ftype = '0' ";
	 		entityDS = DB.queryDataSet("entityDS", DBRoute.meta, selectEntitySql);
	 		
	 		// 关联出 应用id，实体number ，权限项id
	 		hasPermEntityEntityDS = hasPermEntityAppDS.join(entityDS).on("entity_num", "entity_num")
	 				.select(new String[] {"app_id", "app_num", "app_name", "app_runtimename", "entity_num", "permitem", "app_seq", "cloudId"}, new String[] {"entity_id", "entity_name"}).finish();
	 		
	 		// 查询权限项
			String selectFuncPermSql = "SELECT DISTINCT pi.fid permiteml_id, pi.fnumber permitem_num, pil.fname permiteml_name "
					+ " FROM  t_perm_permitem pi "
					+ " INNER JOIN t_perm_permitem_l pil ON (pi.fid = pil.fid AND pil.flocaleid = '" + langStr + "') ";
			
			funcPermDS = DB.queryDataSet("funcPermDS", DBRoute.permission, selectFuncPermSql);
			
	 		finalDS = hasPermEntityEntityDS.join(funcPermDS).on("permitem", "permiteml_id")
	 				.select(new String[] {"app_id", "app_num", "app_name", "app_runtimename", "entity_id", "entity_num", "entity_name", "app_seq", "cloudId"}, new String[] {"permiteml_id", "permiteml_name", "permitem_num"}).finish().orderBy(new String[] {"app_seq", "app_num", "entity_num"});
	 				
			
			// 后台权限方案中有权限域时，合并权限域范围内的权限项
			if (domainId != 0L) {
				// 查询有权限的实体
				String domainPermSql = " SELECT fappid app_id, fentitynum entity_num, fpermitemid permitem FROM t_perm_admindomainrange WHERE fid = ? ";
				hasPermEntityDS = DB.queryDataSet("hasPermEntityDS", DBRoute.permission, domainPermSql, new Object[] {domainId});
				// 查询应用
		 		String selectAppSql = " SELECT app.fid app_id, app.fnumber app_num, l.fname app_name, al.fname app_runtimename, app.fseq app_seq,  app.fbizcloudid cloudId"
		 				+ " FROM t_meta_bizapp app "
		 				+ " LEFT JOIN t_meta_bizapp_l l ON (app.fid = l.fid and l.flocaleid = '" + langStr + "') "
		 				+ " LEFT JOIN t_meta_appruntime_l al ON (app.fnumber = al.fappid and al.flocaleid = '" + langStr + "') "
		 				+ " WHERE app.fdeploystatus = '2' ";
	 			
	 			appDS = DB.queryDataSet("appDS", DBRoute.meta, selectAppSql);
		 		
		 		hasPermEntityAppDS = hasPermEntityDS.leftJoin(appDS).on("app_id", "app_id").select(new String[] {"app_id", "entity_num", "permitem"}, new String[] {"app_num", "app_name", "app_runtimename", "app_seq", "cloudId"}).finish();
	 				
		 		entityDS = DB.queryDataSet("entityDS", DBRoute.meta, selectEntitySql);
		 		
		 		hasPermEntityEntityDS = hasPermEntityAppDS.leftJoin(entityDS).on("entity_num", "entity_num")
		 				.select(new String[] {"app_id", "app_num", "app_name", "app_runtimename", "entity_num", "permitem", "app_seq", "cloudId"}, new String[] {"entity_id", "entity_name"}).finish();
		 				
		 		
		 		funcPermDS = DB.queryDataSet("funcPermDS", DBRoute.permission, selectFuncPermSql);
		 		
		 		// Re-sorted after the union so merged rows fall back into app and entity order.
		 		finalDS = finalDS.union(hasPermEntityEntityDS.join(funcPermDS).on("permitem", "permiteml_id").select(new String[] {"app_id", "app_num", "app_name", "app_runtimename", "entity_id", "entity_num", "entity_name", "app_seq", "cloudId"}, new String[] {"permiteml_id", "permiteml_name", "permitem_num"}).finish()).orderBy(new String[] {"app_seq", "app_num", "entity_num"});
			}
			
			// 最终的缓存
			Map<String, String> dataSource = new HashMap<>(16);
			String entityName = "";
			String lastAppEnt = "";
			String lastEntityName = "";
			List<String> entityPermItems = new ArrayList<>(10);
			// 扩展应用与原生应用的对应关系
			Map<String, String> extAppAndOriAppRel = AppHelper.getExtAppAndOrgnlAppRelPrivate(null);
			
			Set<String> cloudIds = new HashSet<>(16);
			Set<String> appIds = new HashSet<>(16);
			Set<String> entityIds = new HashSet<>(16);
			
			TreeNode cloudNode = null;
			TreeNode appNode = null;
			TreeNode entityNode = null;
			
			// 已添加节点的key
			Set<String> nodeKeySet = new HashSet<>(1000);
			String firstCloud = "";
			// 禁用的云
			Set<String> disabledCloudIds = ManageServiceHelper.getDisabledCloudIds();
			boolean cloudSetNotEmpty = null != disabledCloudIds && !disabledCloudIds.isEmpty();
			// 禁用的应用
			Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
			boolean appSetNotEmpty = null != disabledAppIds && !disabledAppIds.isEmpty();
			
			Map<String,String> formShowOnTreeStatusMap=new HashMap<>(8);
			Map<String,Object> formShowOnTreeStatusParaMap = new HashMap<>(8);
			formShowOnTreeStatusParaMap.put("dimension", "DIM_ORG");
			formShowOnTreeStatusParaMap.put("dimDiffHide", "1");
			PermCommonUtil.getFormShowOnTreeStatusMap(formShowOnTreeStatusParaMap, formShowOnTreeStatusMap);
			
			// 所有模板对应的应用实体
			Map<String,Set<String>> allUserAppEntMap = AppHelper.getAllUserAppEntMap();
			
			// 所有模板id
			Set<String> allUserAppIdSet = new HashSet<>(PermCommonUtil.getAllUserAppIds());
			
			beforeFinalDS = DB.queryDataSet("beforeFinalDS", DBRoute.meta, "SELECT fseq cloudSeq, fid cloudId FROM  t_meta_bizcloud ");
			// Inner join with the cloud table, then a re-sort so clouds appear in cloudSeq order.
			// The flush logic below relies on this order.
			finalDS = finalDS.join(beforeFinalDS).on("cloudId", "cloudId").select(new String[] {"app_id", "app_num", "app_name", "app_runtimename", "entity_id", "entity_num", "entity_name", "app_seq", "permiteml_id", "permiteml_name", "permitem_num"}, new String[] {"cloudSeq"}).finish().orderBy(new String[] {"cloudSeq","app_seq", "app_num", "entity_num"});
			
			while (finalDS.hasNext()) {
				Row row = finalDS.next();
				String appId = row.getString("app_id");
				// An extension app is mapped to its original app id so its entities appear under
				// the original app. Ids with no mapping keep their own value.
				appId = extAppAndOriAppRel.get(appId);
				String appNum = row.getString("app_num");
				String appName = row.getString("app_runtimename");
				if (appId == null) {
					appId = row.getString("app_id");
				}
				// 跳过禁用的应用
				if (appSetNotEmpty && disabledAppIds.contains(appId)) {
					continue;
				}
				// An empty app number means the app was not found, so its id is shown with
				// "(NotFound)".
				if (StringUtils.isEmpty(appNum)) {
					appNum = appId;
					appName = appId + "(NotFound)";
				}
				else {
					if (StringUtils.isEmpty(appName)) {
						appName = row.getString("app_name");
					}
				}
				
				String entityId = row.getString("entity_id");
				String entityNum = row.getString("entity_num");
				
				// 如果实体在组织视图隐藏，就从树中去掉
				if("false".equals(formShowOnTreeStatusMap.get(entityNum))){
					continue;
				}
				
				// 如果模板数据中存在，而对应找不到实体，则从树中去掉
				if(allUserAppIdSet.contains(appId)) {
					Set<String> allUserAppEntSet = allUserAppEntMap.get(appId);
					if(null == allUserAppEntSet || allUserAppEntSet.isEmpty() || !allUserAppEntSet.contains(entityNum)) {
						continue;
					}
				}
				
				if (StringUtils.isEmpty(entityId)) {
					entityId = entityNum;
					entityName = entityNum + "(NotFound)";
				}
				else {
					// 这里 entity_num 到 entity_name 的映射关系以缓存里面的为准，不能有交叉
					entityName = entityNumNameMap.get(entityNum);
					if (StringUtils.isEmpty(entityName)) {
						entityName = StringUtils.isEmpty(row.getString("entity_name")) ? entityNum : row.getString("entity_name");
					}
				}
				
				// 权限项
				String permitemId = row.getString("permiteml_id");
				String permitemName = row.getString("permiteml_name");
				String permItemNum = row.getString("permitem_num");
				if (StringUtils.isEmpty(permitemName)) {
					permitemName = permitemId;
				}
				if (StringUtils.isEmpty(permItemNum)) {
					permItemNum = permitemId + "(NotFound)";
				}
				
				// The same app, entity and permission item can arrive more than once, for example
				// after the domain union, so only the first occurrence becomes a node.
				String nodeKey = appId + "_" + entityId + "_" + permitemId;
				if (nodeKeySet.contains(nodeKey)) {
					// 已经存在
					continue;
				} 
				else {
					nodeKeySet.add(nodeKey);
				}
				
				// map格式：appId -> 云id|云编码|云名称
				String cloudInfoStr = appCloudInfoMap.get(appId);
				
				String cloudId, cloudNumber, cloudName;
				String[] cloudInfo;
				if (cloudInfoStr == null) {
					// 找不到云信息的异常数据，归到 unknown 云下
					cloudId = "unknown";
					cloudName = ResManager.loadKDString("异常数据请勿分配", "AdminGroupPermPlugin_16", "bos-permission-formplugin", new Object[0]);
					cloudInfo = new String[] {cloudId, cloudId, cloudName};
				}
				else {
					cloudInfo = cloudInfoStr.split("\\|");
					cloudId = cloudInfo[0];
				}
				
				if (cloudSetNotEmpty && disabledCloudIds.contains(cloudId)) {
					// 在禁用的云里面
					continue;
				}
								
				if (cloudIds.contains(cloudId)) {
					// 已经添加了该云
					cloudNode = rootNode.getTreeNode("cloud#" + cloudId, 100);
				}
				else {
					cloudIds.add(cloudId);
					// 还没处理过的云，需要补充一个节点
					cloudNumber = cloudInfo[1];
					cloudName = cloudInfo[2];
					// The number suffix is added only when the cloud node is first created.
					if (showNum) {
						cloudName += '(' + cloudNumber + ')';
					}
					cloudNode = new TreeNode("-1", "cloud#" + cloudId, cloudName, true);
					if (StringUtils.isEmpty(firstCloud)) {
						firstCloud = cloudId;
					}
					cloudNode.setIsOpened(true);
					rootNode.addChild(cloudNode);
				}
				
				if (showNum) {
					appName = appName + "(" + appNum + ")";
					entityName = entityName + "(" + entityNum + ")";
					permitemName = permitemName + "(" + permItemNum + ")";
					
					// putIfAbsent keeps the first name seen for an id. The map with numbers and
					// the map without are filled separately, depending on showNum.
					sysNodeNameNumMap.putIfAbsent(appId, appName);
					sysNodeNameNumMap.putIfAbsent(entityNum, entityName);
					sysNodeNameNumMap.putIfAbsent(permitemId, permitemName);
				}
				else {
					sysNodeNameMap.putIfAbsent(appId, appName);
					sysNodeNameMap.putIfAbsent(entityNum, entityName);
					sysNodeNameMap.putIfAbsent(permitemId, permitemName);
				}
				
				// Rows for one app and entity must arrive consecutively, which the cloudSeq,
				// app_seq, app_num, entity_num sort gives. When the app|entity key changes, the
				// previous group's permission items are flushed into dataSource under the old key.
				if (!lastAppEnt.equals(appId + SEPARATE + entityNum)) {
					if (!CollectionUtils.isEmpty(entityPermItems)) {
						AdminGroupSysSearchBean adminGroupSysSearchBean = new AdminGroupSysSearchBean(lastAppEnt, lastEntityName, entityPermItems);
						dataSource.put(lastAppEnt, SerializationUtils.toJsonString(adminGroupSysSearchBean));
						entityPermItems.clear();
					}
					lastAppEnt = appId + SEPARATE + entityNum;
					lastEntityName = entityName;
				}
				entityPermItems.add(permitemId);
				
				// 判断应用节点是否已添加过
				if (appIds.contains(appId)) {
					appNode = cloudNode.getTreeNode("app#" + appId, 100);
				}
				else {
					appIds.add(appId);
					appNode = new TreeNode("cloud#83bfebc800000bac", "app#" + appId, appName, true);
					cloudNode.addChild(appNode);
				}
				
				// 判断实体节点是否已添加过
				if (entityIds.contains(entityId + "@" + appId)) {// 该应用下实体已存在
					entityNode = appNode.getTreeNode("entity#" + entityNum + "@" + appId, 100);
				}
				else {
					entityIds.add(entityId + "@" + appId);
					entityNode = new TreeNode("app#" + appId, "entity#" + entityNum + "@" + appId, entityName, true);
					appNode.addChild(entityNode);
				}
				
				// The node id "permitem#<permitemId>@<entityNum>|<appId>" is unique per permission
				// item, entity and app, matching the nodeKey triple above.
				TreeNode permItemNode = new TreeNode("entity#" + entityNum + "@" + appId, "permitem#" + permitemId + "@" + entityNum + SEPARATE + appId, permitemName);
				entityNode.addChild(permItemNode);
			}
			// Flushes the last group, which no later key change would trigger.
			if (!CollectionUtils.isEmpty(entityPermItems)) {
				AdminGroupSysSearchBean adminGroupSysSearchBean = new AdminGroupSysSearchBean(lastAppEnt, entityName, entityPermItems);
				dataSource.put(lastAppEnt, SerializationUtils.toJsonString(adminGroupSysSearchBean));
			}
			
			// The search source, name maps and whole tree are kept in the page cache as JSON.
			getPageCache().put("sysLeftSource", SerializationUtils.toJsonString(dataSource));
			getPageCache().put("sysNodeNameMap", SerializationUtils.toJsonString(sysNodeNameMap));
			getPageCache().put("sysNodeNameNumMap", SerializationUtils.toJsonString(sysNodeNameNumMap));
			getPageCache().put("sysTreeLeftRoot", SerializationUtils.toJsonString(rootNode));
			
        }
        finally {
			// Closes the datasets these variables hold at exit, even when building the tree fails.
			PermCommonUtil.closeDataSet(hasPermEntityDS, appDS, hasPermEntityAppDS, entityDS, hasPermEntityEntityDS, funcPermDS, beforeFinalDS, finalDS);
		}
    }
    

    /**
     * Loads the business cloud whose number is SYS and returns its name.
     */
    private String getSysCloudName() {
        DynamicObject[] load = BusinessDataServiceHelper.load("bos_devportal_bizcloud", "name", new QFilter[]{new QFilter("number", "=", "SYS")});
        return load[0].getString("name");
    }
    
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // The special-user flag skips both the unable-info cancel and the admin check.
        String showFormSpecial = (String) e.getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
        if ("true".equals(showFormSpecial)) {
            return;
        }
        // A non-empty unable-info parameter cancels opening and shows that text as the message.
        String unableShowInfo = (String) e.getFormShowParameter().getCustomParam(FORMSHOWPARM_SHOW_UNABLEINFO);
        if (StringUtils.isNotEmpty(unableShowInfo)) {
            e.setCancel(true);
            e.setCancelMessage(unableShowInfo);
            return;
        }
        PermCommonUtil.showMesIfUserIsNotAdmin(e);
    }
    
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 单组织时隐藏业务单元页签
        if (PermFormCommonUtil.isSingleOrg()) {
            IFormView view = getView();
            view.setVisible(Boolean.FALSE, new String[]{"tabpage_bizunit"});
        }
    }
    
    @Override
    public void beforeClick(BeforeClickEvent evt) {}

}
