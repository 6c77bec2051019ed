package kd.bos.permission.formplugin.plugin;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.CloudHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.model.permbase.App;
import kd.bos.permission.cache.model.permbase.Cloud;
import kd.bos.permission.cache.model.permbase.Entity;
import kd.bos.permission.cache.model.permbase.PermItem;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.bean.AdminGroupSysSearchBean;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.smc.ManageServiceHelper;
import kd.bos.util.StringUtils;

public class AdminGroupPermPlugin extends AbstractFormPlugin
implements TreeNodeQueryListener, TreeNodeClickListener , TreeNodeCheckListener , BeforeF7SelectListener, TabSelectListener{

	private Map<String, String> sysNodeNameMap;

	private Map<String, String> sysNodeNameNumMap;

	private Map<String, String> appIdNameMap;

	private Map<String, String> appIdNumberMap;

	private Map<String, String> entityNumNameMap;

	private Map<String, String> permItemIdNameMap;

	private Map<String, String> permItemIdNumberMap;

	private Map<String, String> appCloudInfoMap;

	private void initSysLeftTreeNormal(TreeView tv, long adminScheme, long adminType, String langStr, Long adminGroupId) {
		/**
		 * 从当前用户组向上层查找
		 *
		 * 1 | 0
		 * 2 | 1
		 * 3 | 1-1
		 * 4 | 1-1-1
		 * 5 | 1-1-1-1
		 *
		 * 以上三种都有可能是顶层有权限, 因此需要一直向上找, 直至找到第一层有权限的数据.
		 * 当一直查找至第二层时, 表明不用找自己层级的. 直接获取全量权限.
		 *
		 */
		long level = 3;
		long domainId = 0;
		Set<String> adminGroupPerm = null;
		// Walk up the group chain until some ancestor holds function permissions. Level starts at
		// 3 so the loop always runs once. Each pass reads the parent's permissions, then moves to
		// the parent with its level minus one.
		while(level > 2) {
			DynamicObject adminGroup = QueryServiceHelper.queryOne("perm_admingroup", "id, parent, level, domain",
					new QFilter[] { new QFilter("id", "=", adminGroupId) });
			long parent = adminGroup.getLong("parent");
			adminGroupPerm = getAdminGroupPermByParent(parent);
			// An ancestor with permissions ends the search with level still above 2, so this
			// group's tree is built from that ancestor's permission set.
			if(adminGroupPerm.size() > 0) {
				break;
			}
			level = adminGroup.getLong("level") - 1;
			adminGroupId = adminGroup.getLong("parent");
			domainId = adminGroup.getLong("domain.id");
		}
		// No ancestor above level 2 had permissions. Fall back to the full tree for the domain of
		// the last group read.
		if(level <= 2) {
			initSysLeftTreeSuper(tv, adminScheme, adminType, langStr, domainId);
			return;
		}

		boolean showNum = "true".equals(getPageCache().get("shownum"));
		Map<String, String> dataSource = new LinkedHashMap<>(adminGroupPerm.size());
		String entityName = "";
		// 当前操作的应用实体
		String lastAppEnt = "";
		// 上一个被存储的应用实体
		String lastEntityName = "";
		List<String> entityPermItems = new ArrayList<>(10);
		Set<String> groupPerm = new LinkedHashSet<>(16);
		Set<String> disabledCloudIds = ManageServiceHelper.getDisabledCloudIds();
		boolean cloudSetNotEmpty = null != disabledCloudIds && !disabledCloudIds.isEmpty();
		Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
		boolean appSetNotEmpty = null != disabledAppIds && !disabledAppIds.isEmpty();
		Map<String, String> formShowOnTreeStatusMap = new HashMap<>(8);
		Map<String, Object> formShowOnTreeStatusParaMap = new HashMap<>(8);
		formShowOnTreeStatusParaMap.put("dimension", "DIM_ORG");
		formShowOnTreeStatusParaMap.put("dimDiffHide", "1");
		PermCommonUtil.getFormShowOnTreeStatusMap(formShowOnTreeStatusParaMap, formShowOnTreeStatusMap);
		// Each permission string is "appId|entityNum|permItemId". Index 0 is the app, 1 the entity
		// number and 2 the item id.
		Set<String> appIdSet = adminGroupPerm.stream()
				.map(x -> x.split("\\|")[0])
				.collect(Collectors.toSet());
		// 查询云、应用
		Map<String, String> cloudAppIdMap = AppHelper.getCloudAppIdMap(appIdSet);
		// 可启用的业务单元and应用
		Map<String, Set<String>> allUserAppEntMap = AppHelper.getAllUserAppEntMap();
		Set<String> allUserAppIdSet = new HashSet<>(PermCommonUtil.getAllUserAppIds());
		// The set keeps the order from getAdminGroupPermByParent: cloudSeq, app_seq, app_num, then
		// entity. All items of one app|entity pair are therefore consecutive, which the grouping
		// below relies on.
		for (String perm : adminGroupPerm) {
			String[] info = perm.split("\\|");
			String appId = info[0];
			if(appSetNotEmpty && disabledAppIds.contains(appId)) {
				continue;
			}
			String cloudId = cloudAppIdMap.get(appId);
			if(cloudSetNotEmpty && disabledCloudIds.contains(cloudId)) {
				continue;
			}
			// Ids missing from the lookup maps are still shown, labelled "<id>(NotFound)", rather
			// than dropped.
			String appNum = appIdNumberMap.get(appId);
			appNum = StringUtils.isEmpty(appNum) ? appId + "(NotFound)" : appNum;
			String appName = appIdNameMap.get(appId);
			appName = StringUtils.isEmpty(appName) ? appId + "(NotFound)" : appName;
			String entityNum = info[1];
            // Only an explicit "false" hides a form. Entities absent from the status map stay
            // visible.
            if("false".equals(formShowOnTreeStatusMap.get(entityNum))) {
                continue;
            }
            // Apps in the all-user set must also list this entity among their enabled entities, or
            // it is skipped. Other apps pass unchecked.
            if(allUserAppIdSet.contains(appId)) {
                // 可启用的业务单元and应用
                Set<String> allUserAppEntSet = allUserAppEntMap.get(appId);
                if(null == allUserAppEntSet || allUserAppEntSet.isEmpty() || !allUserAppEntSet.contains(entityNum)) {
                    continue;
                }
            }
			entityName = entityNumNameMap.get(entityNum);
			entityName = StringUtils.isEmpty(entityName) ? entityNum + "(NotFound)" : entityName;
			String permitemId = info[2];
			String permItemNum = permItemIdNumberMap.get(permitemId);
			permItemNum = StringUtils.isEmpty(permItemNum) ? permitemId + "(NotFound)" : permItemNum;
			String permitemName = permItemIdNameMap.get(permitemId);
			permitemName = StringUtils.isEmpty(permitemName) ? permitemId + "(NotFound)" : permitemName;
			// A new app|entity pair closes the previous group. Its items are stored under the
			// previous key before the key moves on.
			if (!lastAppEnt.equals(appId + "|" + entityNum)) {
				if (!CollectionUtils.isEmpty(entityPermItems)) {
					AdminGroupSysSearchBean adminGroupSysSearchBean = new AdminGroupSysSearchBean(lastAppEnt, lastEntityName, entityPermItems);
					dataSource.put(lastAppEnt, SerializationUtils.toJsonString(adminGroupSysSearchBean));
					entityPermItems.clear();
				}
				lastAppEnt = appId + "|" + entityNum;
				lastEntityName = entityName;
			}
			entityPermItems.add(permitemId);
			// Names get the number appended, e.g. "Sales(sal)". putIfAbsent keeps the first label
			// seen for an id. getSelectPermRootNode reads these two maps to label entity and item
			// nodes.
			if (showNum) {
				appName = appName + "(" + appNum + ")";
				entityName = entityName + "(" + entityNum + ")";
				permitemName = permitemName + "(" + permItemNum + ")";
				sysNodeNameNumMap.putIfAbsent(appId, appName);
				sysNodeNameNumMap.putIfAbsent(entityNum, entityName);
				sysNodeNameNumMap.putIfAbsent(permitemId, permitemName);
			} else {
				sysNodeNameMap.putIfAbsent(appId, appName);
				sysNodeNameMap.putIfAbsent(entityNum, entityName);
				sysNodeNameMap.putIfAbsent(permitemId, permitemName);
			}
			String permKey = appId + "|" + entityNum + "|" + permitemId;
			groupPerm.add(permKey);
		}
		// The loop only flushes a group when the key changes, so the last group is written here.
		if (!CollectionUtils.isEmpty(entityPermItems)) {
			AdminGroupSysSearchBean adminGroupSysSearchBean = new AdminGroupSysSearchBean(lastAppEnt, lastEntityName,
					entityPermItems);
			dataSource.put(lastAppEnt, SerializationUtils.toJsonString(adminGroupSysSearchBean));
		}
		getPageCache().put("sysLeftSource", SerializationUtils.toJsonString(dataSource));
		getPageCache().put("sysNodeNameMap", SerializationUtils.toJsonString(sysNodeNameMap));
		getPageCache().put("sysNodeNameNumMap", SerializationUtils.toJsonString(sysNodeNameNumMap));
		TreeNode rootNode = getSelectPermRootNode(tv, groupPerm, getSysRootNodeText(), false);
		getPageCache().put("sysTreeLeftRoot", SerializationUtils.toJsonString(rootNode));
	}
	/**
	 * Returns "appId|entityNum|permItemId" strings for one group, ordered by cloud sequence, app
	 * sequence, app number, then entity number.
	 */
	private Set<String> getAdminGroupPermByParent(long parent) {
		final String permSql = " SELECT fappid app_id, fentitynum, fpermitemid FROM t_perm_admingroupfunperm WHERE fusergroupid = ? ";
		final String appSql = " SELECT fid app_id, fnumber app_num, fseq app_seq, fbizcloudid cloudId FROM t_meta_bizapp ";
		try (DataSet permDS = DB.queryDataSet("AdminGroupPermPlugin.getAdminGroupPermByParent", DBRoute.permission, permSql,
				new Object[] { parent }); // 用户组权限
				DataSet appDS = DB.queryDataSet("AdminGroupPermPlugin.getAdminGroupPermByParent.queryapp", DBRoute.meta, appSql, null);) { // 应用
			try (DataSet finalDsVirtual = permDS.leftJoin(appDS).on("app_id", "app_id")
					.select(new String[] { "app_id", "fentitynum", "fpermitemid" },
							new String[] { "app_num", "app_seq", "cloudId" })
					.finish().orderBy(new String[] { "app_seq", "app_num", "fentitynum" });) {

				// This inner join drops every permission whose app has no matching cloud row,
				// including apps missing from t_meta_bizapp after the left join.
				try (DataSet beforeFinalDS = DB.queryDataSet("AdminGroupPermPlugin.getAdminGroupPermByParent.beforeFinalDS", DBRoute.meta,
						"SELECT fseq cloudSeq, fid cloudId FROM  t_meta_bizcloud ");
						// 云
						DataSet finalDs = finalDsVirtual
							.join(beforeFinalDS)
							.on("cloudId", "cloudId")
							.select(new String[] { "app_id", "fentitynum", "fpermitemid", "app_num", "app_seq" },
									new String[] { "cloudSeq" })
							.finish().orderBy(new String[] { "cloudSeq", "app_seq", "app_num", "fentitynum" });) {
					Set<String> result = new LinkedHashSet<>(100);
					List<String> allSysAppIds = AdminSchemeHelper.queryAllSysApp(false, true, true);
					List<String> domainPermAppIds = getDomainPermAppIds();
					if(domainPermAppIds != null && !domainPermAppIds.isEmpty()){
						allSysAppIds.addAll(domainPermAppIds);
					}
					while (finalDs.hasNext()) {
						Row row = finalDs.next();
						String appId = row.getString("app_id");
						// Keep only system apps plus apps granted through domain permission. Rows
						// with an empty app id are skipped.
						if(StringUtils.isEmpty(appId) || !allSysAppIds.contains(appId)){
							continue;
						}
						String fentitynum = row.getString("fentitynum");
						String fpermitemid = row.getString("fpermitemid");
						result.add(appId + "|" + fentitynum + "|" + fpermitemid);
					}
					return result;
				}
			}
		}
	}
	/**
	 * Builds root → cloud → app → entity → permission item. Node ids are "cloud#c", "app#a",
	 * "entity#e@a" and "permitem#p@e|a", so one entity under two apps gives two separate nodes.
	 */
	private TreeNode getSelectPermRootNode(TreeView tv, Set<String> adminGroupPerm, String rootName, boolean searchMode) {
		// 根结点
		TreeNode rootNode = new TreeNode("", "-1", rootName, true);
		rootNode.setIsOpened(true);
		tv.addNode(rootNode);
		// 是否显示编码
		boolean showNum = "true".equals(getPageCache().get("shownum"));
		// 打开展开第一个
		String firstCloud = "";
		// 云
		Set<String> cloudIds = new HashSet<>(16);
		// 应用
		Set<String> appIds = new HashSet<>(16);
		// 实体
		Set<String> entityIds = new HashSet<>(16);
		// 树的各级节点
		TreeNode cloudNode = null;
		TreeNode appNode = null;
		TreeNode entityNode = null;
		Map<String, String> allAppIdNameMap = AppHelper.getAllAppIdNameMap();
		Map<String, String> allAppIdNumberMap = AppHelper.getAllAppIdNumberMap();
		// 权限条数
		int size = adminGroupPerm.size();
		// 用户组的功能权限
		Set<PermItem> permItemSet = getPermItemSet(adminGroupPerm, size);
		// 按云、应用、实体排序的、配置了功能权限的实体
		List<PermItem> permItemList = permItemSet.stream().sorted(
				Comparator.comparing(Cloud::getCloudSeq)
				.thenComparing((Function<PermItem, Integer>) App::getAppSeq)
				.thenComparing((Function<PermItem, String>) App::getAppNumber)
				.thenComparing((Function<PermItem, String>) Entity::getEntityNumber)
			)
				.collect(Collectors.toList());
		// A LinkedHashMap keeps each pair at its first sorted position even if a later PermItem
		// replaces the value.
		Map<String, PermItem> perItemMap = new LinkedHashMap<>(8);
		for (PermItem permItem : permItemList) {
			perItemMap.put(permItem.getAppId() + "|" + permItem.getEntityNumber(), permItem);
		}
		// Each key scans the whole permission set, so the cost is pairs × permissions.
		for (Map.Entry<String, PermItem> perItem : perItemMap.entrySet()) {
			String key = perItem.getKey();
			for (String perm : adminGroupPerm) {
				String[] ids = perm.split("\\|");
				String appId = ids[0];
				String entityId = ids[1];
				if(!Objects.equals(key, appId + "|" + entityId)) {
					continue;
				}
				//用appId查云
				String cloudInfoStr = appCloudInfoMap.get(appId);
				String cloudId;
				String[] cloudInfo;
				// Apps without cloud info go under a shared "unknown" cloud labelled as data not
				// to be assigned.
				if(cloudInfoStr == null) {
					cloudId = "unknown";
					cloudInfo = new String[] { cloudId, cloudId, ResManager.loadKDString("异常数据请勿分配", "AdminGroupPermPlugin_16", "bos-permission-formplugin") };
				} else {
					cloudInfo = cloudInfoStr.split("\\|");
					cloudId = cloudInfo[0];
				}
				// Clouds, apps and entities are created once. Later permissions reuse the node
				// already added under the parent.
				if(cloudIds.contains(cloudId)) {
					cloudNode = rootNode.getTreeNode("cloud#" + cloudId,100);
				} else {
					cloudIds.add(cloudId);
					// 云和一系列信息如实体都是在所有可选范围内的
					String cloudNumber = cloudInfo[1];
					String cloudName = cloudInfo[2];
					if(showNum) {
						cloudName = cloudName + '('+cloudNumber+')';
					}
					cloudNode = new TreeNode("-1", "cloud#" + cloudId, cloudName, true);
					if(StringUtils.isEmpty(firstCloud)) {
						firstCloud = cloudId;
						cloudNode.setIsOpened(true);
					}
					if(searchMode) {
						cloudNode.setIsOpened(true);
					}
					// Every new cloud node ends up opened. firstCloud only records the first cloud
					// id.
					cloudNode.setIsOpened(true);
					rootNode.addChild(cloudNode);
				}

				String appName = allAppIdNameMap.get(appId);
				String appNum = allAppIdNumberMap.get(appId);
				appName = StringUtils.isEmpty(appName) ? appId + "(NotFound)"
						: (showNum ? new StringBuilder(appName).append("(").append(appNum).append(")").toString() : appName);
				String entName = entityNumNameMap.get(entityId);
				String sysNodeNameNum_EntName = sysNodeNameNumMap.get(entityId);
				// The entity label prefers the name cached by initSysLeftTreeNormal, then
				// entityNumNameMap, then "<id>(NotFound)". The entityNumNameMap fallback carries
				// no number suffix even when numbers are shown.
				sysNodeNameNum_EntName = StringUtils.isEmpty(sysNodeNameNum_EntName) ? entName : sysNodeNameNum_EntName;
				String sysNodeNameEntName = sysNodeNameMap.get(entityId);
				sysNodeNameEntName = StringUtils.isEmpty(sysNodeNameEntName) ? entName : sysNodeNameEntName;
				String entityName = showNum ? (StringUtils.isEmpty(sysNodeNameNum_EntName) ? entityId + "(NotFound)"
						: sysNodeNameNum_EntName)
						: (StringUtils.isEmpty(sysNodeNameEntName) ? entityId + "(NotFound)" : sysNodeNameEntName);
				String permitemId = ids[2];
				String permitemName = (showNum)
						? (StringUtils.isEmpty(sysNodeNameNumMap.get(permitemId)) ? permitemId + "(NotFound)"
								: sysNodeNameNumMap.get(permitemId))
						: (StringUtils.isEmpty(sysNodeNameMap.get(permitemId)) ? permitemId + "(NotFound)"
								: sysNodeNameMap.get(permitemId));

				//向上层做聚合, 应用相同则不会再生成
				if (appIds.contains(appId)) {
					appNode = cloudNode.getTreeNode("app#" + appId,100);
				} else {
					appIds.add(appId);
					appNode = new TreeNode("cloud#" + cloudId, "app#" + appId, appName, true);
					if(searchMode) {
						appNode.setIsOpened(true);
					}
					cloudNode.addChild(appNode);
				}

				// 应用范围内, 不存在相同的实体
				if (entityIds.contains(entityId + "@" + appId)) {
					entityNode = appNode.getTreeNode("entity#" + entityId + "@" + appId,100);
				} else {
					entityIds.add(entityId + "@" + appId);
					// 这一步只对有权限配置的实体配置, 因此不能使用赋默认值.
					entityNode = new TreeNode("app#" + appId, "entity#" + entityId + "@" + appId, entityName, true);
					appNode.addChild(entityNode);
				}
				TreeNode permItemNode = new TreeNode("entity#" + entityId + "@" + appId,
						"permitem#" + permitemId + "@" + entityId + "|" + appId, permitemName);
				entityNode.addChild(permItemNode);
			}
		}
		return rootNode;
	}
	/**
	 * Builds one PermItem per permission string, filling the cloud, app and entity fields needed
	 * for sorting. Fields stay unset when a lookup misses.
	 */
	private static Set<PermItem> getPermItemSet(Set<String> adminGroupPerm, int size) {
		Set<String> appIdSet = new HashSet<>(size);
		Set<String> entNumSet = new HashSet<>(size);
		for (String perm : adminGroupPerm) {
			String[] ids = perm.split("\\|");
			String appId = ids[0];
			appIdSet.add(appId);
			String entityId = ids[1];
			entNumSet.add(entityId);
		}
		Map<String, Cloud> cloudMap = CloudHelper.getCloudMap(appIdSet);
		Map<String, App> appMap = AppHelper.getAppMap(appIdSet);
		Map<String, kd.bos.permission.model.perm.Entity> entityInfoMap = FormHelper.getEntityInfoMap(entNumSet);
		Set<PermItem> permItemSet = new HashSet<>(size);
		PermItem permItem = null;
		for (String perm : adminGroupPerm) {
			String[] ids = perm.split("\\|");
			String appId = ids[0];
			String entityId = ids[1];
			permItem = new PermItem();
			Cloud cloud = cloudMap.get(appId);
			if(null != cloud) {
				permItem.setCloudId(cloud.getCloudId());
				permItem.setCloudNumber(cloud.getCloudNumber());
				permItem.setCloudSeq(cloud.getCloudSeq());
				permItem.setCloudName(cloud.getCloudName());
			}
			App app = appMap.get(appId);
			permItem.setAppId(appId);
			if(null != app) {
				permItem.setAppNumber(app.getAppNumber());
				permItem.setAppSeq(app.getAppSeq());
				permItem.setAppName(app.getAppName());
			}
			permItem.setEntityNumber(entityId);
			kd.bos.permission.model.perm.Entity entity = entityInfoMap.get(entityId);
			if(null != entity) {
				permItem.setEntityName(entity.getEntityName());
			}
			permItemSet.add(permItem);
		}
		return permItemSet;
	}
}
