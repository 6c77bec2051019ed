/*
 * Builds and lazily expands a permission tree on a TreeView: a virtual root, then clouds, then
 * apps, then entities. At each level, form-to-app and business-object-to-app relations are joined
 * against entity designs limited to non-template bill, base and log bill models. Those rows are
 * then joined with deployed apps (and clouds), filtered by blacklists, disabled lists and the
 * administrator's app range. `initTree` builds the root and cloud level; once `initListener`
 * registers this object, `queryTreeNodeChildren` expands a cloud through `addAppNode` and an app
 * through `addEntityNode`. `searchBillTreeByText` rebuilds the whole tree from a text match. Node
 * ids carry the hierarchy as "<cloudId>#cloud", "<appId>#app" and
 * "<entityId>|<entityNum>@<appId>#entity", and the page cache carries the show-number flag, the
 * admin app range and an entity name map between calls.
 */
package kd.bos.permission.formplugin.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.CloudHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.model.permbase.App;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.servicehelper.smc.ManageServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 权限方案控制策略左树
 */
public class OpRuleLeftTreeUtil implements TreeNodeQueryListener {

	/**
	 * Suffixes for the algo DataSet keys; each query key is the class name plus method name plus
	 * one of these, so queries can be told apart per method.
	 */
	private static final String BIZ_UNIT_REL_FORM_DS = "bizUnitRelFormDS";
	private static final String BIZ_OBJ_APP_DS = "bizObjAppDS";
	private static final String ENTITY_DESIGN_DS = "entityDesignDS";
	private static final String ENT_DS = "entDS";
	private static final String CLOUD_APP_DS = "cloudAppDS";
	/**
	 * Column aliases used both inside the SQL strings and as join and select keys, so a rename
	 * here must match the alias text in every query that produces the column.
	 */
	private static final String FIELD_ENTAPP_ENTNUM = "entapp_entnum";
	private static final String FIELD_ENT_NUM = "ent_num";
	private static final String FIELD_ENTAPP_APPID = "entapp_appid";
	private static final String FIELD_ENT_ID = "ent_id";
	private static final String FIELD_BURF_FORMID = "burf_formid";
	private static final String FIELD_ENTD_ID = "entd_id";
	private static final String FIELD_ENTD_NUM = "entd_num";
	private static final String FIELD_BURF_APPID = "burf_appid";
	private static final String FIELD_APP_ID = "app_id";
	private static final String FIELD_CLOUDL_ID = "cloudl_id";
	private static final String FIELD_CLOUDL_NAME = "cloudl_name";
	private static final String FIELD_APP_NAME = "app_name";
	private static final String FIELD_ENTDL_NAME = "entdl_name";

	/**
	 * Page cache key for the JSON-serialized entity number to name map; whichever of addEntityNode
	 * or searchBillTreeByText runs first fills it, and later calls in the same page only
	 * deserialize it.
	 */
	private static final String PAGECACHE_ENTITYNAMEMAP = "pagecache_entitynamemap_";

	private static Log logger = LogFactory.getLog(OpRuleLeftTreeUtil.class);
	/**
	 * Root id; it contains neither "#cloud" nor "#app", so expanding the root in
	 * queryTreeNodeChildren loads nothing.
	 */
	public static final String ROOTNODE_ID = "root#FIRST";

	/**
	 * Loaded on each call so the root caption follows the current request language.
	 */
	public static String getROOTNODE_NAME() {
		return ResManager.loadKDString("全部", "OpRuleLeftTreeUtil_0",
				"bos-permission-formplugin", new Object[0]);
	}

	/**
	 * Both fields are set once in the constructor; the page cache is the form view's own, so every
	 * cached value here lives per page.
	 */
	private TreeView treeView = null;
	private IPageCache pageCache = null;

	/**
	 * The tree view must already be attached to a view, because the page cache is fetched from it
	 * immediately.
	 */
	public OpRuleLeftTreeUtil(TreeView treeView) {
		this.treeView = treeView;
		this.pageCache = treeView.getView().getService(IPageCache.class);
	}

	/**
	 * Lazy loading of app and entity levels depends on this registration; without it, expanding a
	 * cloud or app node adds no children.
	 */
	public void initListener() {
		treeView.addTreeNodeQueryListener(this);
	}

	/**
	 * 创建虚拟根节点
	 *
	 * @return
	 */
	public TreeNode createRootNode() {
		// Empty parent id marks the top of the tree, and the true flag lets the client show an
		// expand arrow before any children exist.
		TreeNode rootNode = new TreeNode("", ROOTNODE_ID, getROOTNODE_NAME(),
				true);
		return rootNode;
	}

	/**
	 * 初始化树，创建根节点并在其下添加云节点
	 *
	 * @param ifShow
	 *            true:表示页面加载第一次刷新树，false:表示提交数据后,只负责添加所有的树节点，不刷新tree树
	 * @param isShowNum
	 *            是否在节点名称后显示编码
	 * @return
	 */
	public TreeNode initTree(boolean ifShow, boolean isShowNum) {
		TreeNode rootNode = createRootNode();
		// Opened so the cloud level is visible without a click.
		rootNode.setIsOpened(true);
		// Stored as the string "true" or "false" and read back by addCloudNode, addAppNode and
		// addEntityNode; if initTree was never called, those methods fall back to false.
		this.pageCache.put("pgCache_isShowNum", isShowNum + "");
		// A null cloud id means every qualifying cloud is loaded rather than one.
		addCloudNode(rootNode, null, ifShow);
		return rootNode;
	}

	/**
	 * 添加云节点 树节点下第一层节点
	 *
	 * @param rootNode
	 *            根节点
	 * @param nodeId
	 *            云id，为空时添加所有云
	 * @param ifShow
	 *            true:表示页面加载第一次刷新树，false:表示提交数据后,只负责添加所有的树节点，不刷新tree树
	 */
	@SuppressWarnings("resource")
	public void addCloudNode(TreeNode rootNode, String nodeId, boolean ifShow) {
		// Used as the FLOCALEID bind value, so cloud names come back in the request language.
		String langStr = RequestContext.get().getLang().name(); // 当前语言
		String algoKeyPrefix = this.getClass().getName() + ".addCloudNode.";
		boolean isShowNum = false;
		// Missing or empty cache value leaves isShowNum false; any text other than "true" also
		// parses to false.
		String pgCache_isShowNum = this.pageCache.get("pgCache_isShowNum");
		if (StringUtils.isNotEmpty(pgCache_isShowNum)) {
			isShowNum = Boolean.parseBoolean(pgCache_isShowNum);
		}
		// meta的业务单元内绑定的功能（表单）
		DataSet bizUnitRelFormDS = null;
		// 实体与业务对象的关系表
		DataSet bizObjAppDS = null;
		// 实体列表
		DataSet entityDesignDS = null;
		// 业务单元与实体间的关系2
		DataSet bizObjAppJoinEntityDesignDS = null;
		// 业务单元与功能(表单)、实体的关系2
		DataSet appEntDS = null;
		// 实体表
		DataSet entDS = null;
		// 业务单元与实体权限
		DataSet appEntPermItemDS2 = null;
		// 云、应用、语言的对应关系表 《=== 云、应用、应用名字、云名字
		DataSet cloudAppDS = null;
		// 云、应用、实体、业务对象的关系2
		DataSet finalDS = null;
		// Every DataSet is built inside this try so the finally block can close all of them even
		// if a later query or join throws. The union relies on both sides listing an app id and
		// then a form or entity id in the same position, because the later join uses the burf_
		// column names for the combined set.
		try {
			// 查询bizUnitRelFormDS
			bizUnitRelFormDS = DB.queryDataSet(
							algoKeyPrefix + BIZ_UNIT_REL_FORM_DS, DBRoute.meta,
							"SELECT fbizappid burf_appid, fformid burf_formid FROM t_meta_bizunitrelform");

			// 查询bizObjAppDS
			bizObjAppDS = DB.queryDataSet(algoKeyPrefix + BIZ_OBJ_APP_DS,
							DBRoute.permission,
							"SELECT fbizappid entapp_appid, fbizobjid entapp_entnum FROM t_perm_bizobjapp");

			// 查询entityDesignDS
			entityDesignDS = DB.queryDataSet(
					algoKeyPrefix + ENTITY_DESIGN_DS,
					DBRoute.meta,
					"select fid " + FIELD_ENT_ID + ", fnumber " + FIELD_ENT_NUM
							+ " from t_meta_entitydesign");

			// 查询bizObjAppJoinEntityDesignDS
			bizObjAppJoinEntityDesignDS = bizObjAppDS
					.join(entityDesignDS)
					.on(FIELD_ENTAPP_ENTNUM, FIELD_ENT_NUM)
					.select(new String[] {FIELD_ENTAPP_APPID, FIELD_ENT_ID }).finish();

			// 查询appEntDS
			appEntDS = bizUnitRelFormDS.union(bizObjAppJoinEntityDesignDS);

			// 查询entDS
			entDS = DB.queryDataSet(
							algoKeyPrefix + ENT_DS,
							DBRoute.meta,
							"select entd.FID "
									+ FIELD_ENTD_ID
									+ ", entd.fnumber "
									+ FIELD_ENTD_NUM
									+ "  from t_meta_entitydesign entd "
									+ " where entd.FISTEMPLATE = '0' "
									+ " and entd.fmodeltype in('BillFormModel', 'BaseFormModel','LogBillFormModel') ");
			// 查询appEntPermItemDS2
			appEntPermItemDS2 = appEntDS.join(entDS)
					.on(FIELD_BURF_FORMID, FIELD_ENTD_ID)
					.select(new String[] { FIELD_BURF_APPID },
							new String[] { FIELD_ENTD_NUM }).finish();

			// 查询cloudAppDS
			StringBuilder sb = new StringBuilder()
					.append("SELECT cloudl.fid "
							+ FIELD_CLOUDL_ID
							+ ", cloudl.fname "
							+ FIELD_CLOUDL_NAME
							+ ", cloud.fseq cloud_seq,cloud.fnumber cloud_num,")
					.append(" app.FID " + FIELD_APP_ID + " ")
					.append(" FROM t_meta_bizapp app ")
					.append(" INNER JOIN t_meta_bizcloud cloud ON (cloud.FID = app.FBIZCLOUDID) ")
					.append(" INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = cloud.FID AND cloudl.FLOCALEID = ?)")
					.append(" WHERE app.fdeploystatus = '2' ");
			// The first placeholder is the cloud locale; a second placeholder restricting to one
			// cloud id is added only when nodeId is given. The blacklist and admin-range helpers
			// append literals only, so this array stays aligned with the placeholders.
			Object[] params = new Object[] { langStr };
			if (StringUtils.isNotEmpty(nodeId)) {
				sb.append(" and cloudl.fid = ? ");
				params = new Object[] { langStr, nodeId };
			}
			appendCloudFilter(sb);
			appendAppFilter(sb);
			// The query returns one row per deployed app with its cloud's localized name, sequence
			// and number, after all cloud and app exclusions.
			cloudAppDS = DB
					.queryDataSet(algoKeyPrefix + CLOUD_APP_DS, DBRoute.meta,
							sb.toString(), params);

			// 查询最终结果集finalDS
			finalDS = appEntPermItemDS2
					.join((DataSet) cloudAppDS)
					.on(FIELD_BURF_APPID, FIELD_APP_ID)
					.select(new String[] { FIELD_ENTD_NUM },
							new String[] { FIELD_CLOUDL_ID, FIELD_CLOUDL_NAME, "cloud_seq", "cloud_num" }).finish()
					.orderBy(new String[] { "cloud_seq asc" });

			// finalDS has one row per entity per cloud, so cloudIds keeps only the first usable
			// row of each cloud, and cloudSeqMap remembers each node's sequence for sorting.
			List<TreeNode> list = new ArrayList<>(30);
			Set<String> cloudIds = new HashSet<>(30);
			final Map<String, String> cloudSeqMap = new HashMap<>(30);
			// Map from entity number to its permission control settings; entities without an entry
			// are treated as allowed.
			Map<String, PermissionControlType> permControlType = PermCommonUtil.getPermControlType();
			// Example: cloud A has rows for entities e1 (forbidden) and e2; e1 is skipped, e2
			// creates node "A#cloud", and any later rows for A are ignored.
			while (finalDS.hasNext()) {
				Row row = finalDS.next();
				String entityNum = row.getString(FIELD_ENTD_NUM);
				PermissionControlType permissionControlType = permControlType
						.get(entityNum);
				// isForbidDataPerm为true表明entityNum是控制策略标准禁用实体
				if (permissionControlType != null
						&& permissionControlType.isForbidDataPerm()) {
					continue;
				}
				String cloudId = row.getString(FIELD_CLOUDL_ID);
				if (cloudIds.contains(cloudId)) {
					continue;
				}
				cloudIds.add(cloudId);
				// The "#cloud" suffix is what queryTreeNodeChildren checks to route an expand to
				// addAppNode.
				String id = cloudId + "#cloud";
				String name = row.getString(FIELD_CLOUDL_NAME);
				if (isShowNum) {
					// With numbers shown the caption reads "name(number)".
					name = name + "(" + row.getString("cloud_num") + ")";
				}
				// Kept as a string and parsed to an integer only inside the comparator.
				String seq = row.getString("cloud_seq");
				TreeNode cloudNode = new TreeNode(ROOTNODE_ID, id, name, true);
				list.add(cloudNode);
				cloudSeqMap.put(id, seq);
			}

			// 添加其余含有单据应用的云节点
			addExtraCloudNode(ROOTNODE_ID, list, isShowNum);

			// 排序
			Collections.sort(list, new Comparator<TreeNode>() {
				// Orders cloud nodes by their numeric sequence from the cloud table.
				@Override
				public int compare(TreeNode o1, TreeNode o2) {
					String seq1 = cloudSeqMap.get(o1.getId());
					String seq2 = cloudSeqMap.get(o2.getId());
					// Nodes added by addExtraCloudNode have no entry in cloudSeqMap, so they
					// compare as equal to any other node.
					if (StringUtils.isEmpty(seq1) || StringUtils.isEmpty(seq2)) {
						return 0;
					} else {
						// Numeric comparison puts "9" before "10", which string order would not; a
						// sequence that is not an integer makes Integer.valueOf throw
						// NumberFormatException.
						return Integer.valueOf(seq1).compareTo(Integer.valueOf(seq2));
					}
				}
			});
			// Children are attached in the sorted order, which is the order the client displays.
			for (TreeNode cloudNode : list) {
				rootNode.addChild(cloudNode);
			}
			// With ifShow false the caller receives the filled rootNode and the view is not
			// touched.
			if (ifShow) {
				treeView.addNode(rootNode);
			}
		} finally {
			// Runs whether or not the build succeeded, releasing all nine DataSets, including
			// intermediate join and union results.
			PermCommonUtil.closeDataSet(new DataSet[] { bizUnitRelFormDS,
					bizObjAppDS, entityDesignDS, bizObjAppJoinEntityDesignDS,
					appEntDS, entDS, appEntPermItemDS2, cloudAppDS, finalDS });
		}
	}

	/**
	 * Returns null when no admin range is cached, which callers read as no restriction; otherwise
	 * returns the cached admin app ids plus every all-user app id.
	 */
	private List<String> getAdminChargeAppIds() {
        List<String> filterAppIds = null;
		// Same page cache instance as the field, fetched again from the view.
		IPageCache pageCache = this.treeView.getView().getService(IPageCache.class);
		String filterAppIdRangeCache = pageCache.get("pageCache_adminChargeApp");
		if(StringUtils.isNotEmpty(filterAppIdRangeCache)){
			// The list is freshly deserialized on every call, so the addAll below does not change
			// the cached JSON.
			filterAppIds = SerializationUtils.fromJsonString(filterAppIdRangeCache, List.class);
		}

        // 管理员只可以看到其管理的应用，再加上所有用户可用的应用
        List<String> allUserAppIds = PermCommonUtil.getAllUserAppIds();
        // All-user apps are added only when a range exists; adding them to a null list would turn
        // "no restriction" into a restriction.
        if(filterAppIds!=null){
            filterAppIds.addAll(allUserAppIds);
        }
        return filterAppIds;
    }

	/**
	 * Adds cloud nodes that the relation join did not produce but that contain a deployed, visible
	 * all-user app whose menus open proper bill forms.
	 */
	private void addExtraCloudNode(String rootnodeId, List<TreeNode> list, boolean isShowNum) {
		// 管理员只可以看到其管理的应用
		List<String> adminChargeAppIds = getAdminChargeAppIds();

		// 现在list中的节点非黑名单节点，把这些节点对应的id放过来
		List<String> notInCloudIds = new ArrayList<>(20);
		// Cloud id is the text before the first '#', so "123#cloud" yields "123".
		for (TreeNode node : list) {
			String nodeId = node.getId();
			String cloudId = nodeId.substring(0, nodeId.indexOf('#'));
			notInCloudIds.add(cloudId);
		}

		// If the join produced no clouds, no extra clouds are added either.
		if (notInCloudIds.size() == 0) {
			return;
		}

		//标准黑名单云过滤
        List<String> cloudIdsBlackListFromStd = PermFormCommonUtil.getCloudIdsFromStdBlackList();
        // Standard-blacklist clouds join the exclusion list alongside the clouds already shown.
        if (!CollectionUtils.isEmpty(cloudIdsBlackListFromStd)) {
            notInCloudIds.addAll(cloudIdsBlackListFromStd);
        }

        //集群禁用云
        Set<String> disabledCloudIds = ManageServiceHelper.getDisabledCloudIds();
        // Clouds disabled for the cluster are excluded as well; a null or empty set adds nothing.
        if(null!=disabledCloudIds&&!disabledCloudIds.isEmpty()){
        	notInCloudIds.addAll(disabledCloudIds);
        }

		// Excludes clouds already shown and all blacklisted or disabled clouds, so no cloud gets
		// two nodes.
		QFilter notInCloudFilter = new QFilter("id", "not in", notInCloudIds);
		QFilter[] filters = { notInCloudFilter };

		//云黑名单过滤
		filters = RunModeServiceHelper.getCloudIdBlacklistFilters(filters, "id");
		// Fetches the remaining candidate clouds with id, name and number.
		DynamicObjectCollection doc = QueryServiceHelper.query("bos_devportal_bizcloud", "id,name,number", filters);
		if (doc == null || doc.size() == 0) {
			return;
		}

		// Map from candidate cloud id to display caption, with the number suffix already applied
		// when numbers are shown.
		Map<String, String> extraCloudInfos = new HashMap<>();
		for (DynamicObject dObj : doc) {
			String name = dObj.getString("name");
			if (isShowNum) {
				name = name + "(" + dObj.getString("number") + ")";
			}
			extraCloudInfos.put(dObj.getString("id"), name);
		}

		// 利用util方法得到这些云下的所有应用
		QFilter cloudIdFilter = new QFilter("bizcloud", "in", extraCloudInfos.keySet());
		QFilter deployFilter = new QFilter("deploystatus", "=", "2");
		QFilter visibleFilter = new QFilter("visible", "=", "1");
		// Groups the deployed, visible apps of the candidate clouds by cloud id.
		Map<String, Set<App>> cloudAppIdSetMap = CloudHelper
				.getCloudAppIdSetMap(new QFilter[] { cloudIdFilter, deployFilter, visibleFilter });

		Map<String, String> extraAppInfos = new HashMap<>();
		// Each candidate cloud is checked app by app; the first app that qualifies adds the cloud
		// node, and the break ends the app loop for that cloud.
		for (Map.Entry<String, String> extraCloudInfo : extraCloudInfos.entrySet()) {
			String extraCloudId = extraCloudInfo.getKey();
			String extraCloudName = extraCloudInfo.getValue();
			Set<App> appIdSet = cloudAppIdSetMap.get(extraCloudId);
			if (null == appIdSet || appIdSet.isEmpty()) {
				continue;
			}
			// One map is reused across clouds, so it is cleared before collecting this cloud's
			// apps.
			extraAppInfos.clear();
			for (App app : appIdSet) {

				//管理员只可以看到其管理的应用
				String appId = app.getAppId();
				// A null range lets every app through; otherwise apps outside the admin's range
				// plus all-user apps are skipped.
				if (adminChargeAppIds != null && !adminChargeAppIds.contains(appId)) {
					continue;
				}

				String appName = app.getAppName();
				if (isShowNum) {
					String appNumber = app.getAppNumber();
					appName = appName + "(" + appNumber + ")";
				}
				extraAppInfos.put(appId, appName);
			}

			// 判断这app有没有allUserApp单据，没有的话过滤掉
			for (Map.Entry<String, String> extraAppInfo : extraAppInfos.entrySet()) {

				String extraAppId = extraAppInfo.getKey();
				AppInfo appInfo = AppMetadataCache.getAppInfo(extraAppId);
				// Only all-user apps can make a cloud appear here.
				boolean allUserApp = appInfo.isAllUserApp();
				if (!allUserApp) {
					continue;
				}
				List<String> formNums = new ArrayList<>();
				List<AppMenuElement> menuElementlist = null;
				// If the app's menus cannot be read, the failure is logged and the next app is
				// tried.
				try {
					menuElementlist = BizAppServiceHelp.getAllAppMenusByAppID(extraAppId);
				} catch (Exception e) {
					logger.info(String.format("读取 %s的元数据信息时出错", extraAppId));
					continue;
				}
				// 收集应用的菜单信息中配置的表单
				for (AppMenuElement menuElement : menuElementlist) {
					// Menu elements are turned into candidate form numbers, which properBillForm
					// then narrows to proper bill forms.
					String formId = menuElement.getFormId();
					String visible = menuElement.getVisible();
					String parameter = menuElement.getParameter();
					String formNum = null;
					// A menu element that carries a form number contributes it directly.
					if (StringUtils.isNotEmpty(menuElement.getFormNumber())){
						formNum = menuElement.getFormNumber();
						formNums.add(formNum);
					}
					// A "formId" key inside the parameter JSON sets formNum, which makes the check
					// below skip this element.
					if (StringUtils.isNotEmpty(parameter)) {
						JSONObject paramJsonObj = JSON.parseObject(parameter);
						formNum = paramJsonObj.getString("formId");
					}
					// Elements that are hidden ("0"), have no form id, or already produced a form
					// number are not resolved by id.
					boolean needSkip = StringUtils.isEmpty(formId) || "0".equals(visible);
					if (needSkip || formNum != null) {
						continue;
					}
					// 需要对比对应formId是否是单据
					try {
						// Resolves the form id to its entity type; only bill entity types add
						// their entity name as a candidate, and lookup failures are logged and
						// ignored.
						MainEntityType met = EntityMetadataCache.getDataEntityTypeById(formId);
						if (met instanceof BillEntityType) {
							formNum = met.getName();
							formNums.add(formNum);
						}
					} catch (Exception e) {
						logger.info(String.format("读取 %s的元数据信息时出错", formId));
					}
				}
				// Apps whose menus yield no candidate forms are passed over without a database
				// query.
				if (formNums.size() == 0) {
					continue;
				}
				// Keeps only numbers of non-template bill, base or log bill forms.
				List<String> properBillFormNums = properBillForm(formNums);
				if (properBillFormNums == null || properBillFormNums.size() == 0) {
					continue;
				}
				// Same "#cloud" id format as the join-built nodes, so expanding it works through
				// queryTreeNodeChildren.
				String id = extraCloudId + "#cloud";
				TreeNode newNode = new TreeNode(rootnodeId, id, extraCloudName, true);
				list.add(newNode);
				// One qualifying app is enough; the remaining apps of this cloud are not checked.
				break;
			}

		}

	}

	/**
	 * 添加应用节点
	 *
	 * @param parentNodeId
	 *            父节点id
	 * @param nodeId
	 *            本节点id
	 */
	@SuppressWarnings("resource")
	public void addAppNode(String parentNodeId, String nodeId) {
		// parentNodeId is the bare cloud id (suffix already removed by queryTreeNodeChildren);
		// nodeId optionally narrows the result to one app.
		String langStr = RequestContext.get().getLang().name(); // 当前语言
		boolean isShowNum = false;
		String pgCache_isShowNum = this.pageCache.get("pgCache_isShowNum");
		if (StringUtils.isNotEmpty(pgCache_isShowNum)) {
			isShowNum = Boolean.parseBoolean(pgCache_isShowNum);
		}
		String algoKeyPrefix = this.getClass().getName() + ".addAppNode.";
		// meta的业务单元内绑定的功能（表单）
		DataSet bizUnitRelFormDS = null;
		// 实体与业务对象的关系表
		DataSet bizObjAppDS = null;
		// 实体列表
		DataSet entityDesignDS = null;
		// 业务单元与实体间的关系2
		DataSet bizObjAppJoinEntityDesignDS = null;
		// 业务单元与功能(表单)、实体的关系2
		DataSet appEntDS = null;
		// 实体表
		DataSet entDS = null;
		// 业务单元与实体权限
		DataSet appEntPermItemDS2 = null;
		// 云、应用、语言的对应关系表
		DataSet cloudAppDS = null;
		// 云、应用、实体、业务对象的关系2
		DataSet finalDS = null;
		// Same relation pipeline as addCloudNode, but the final join targets apps of one cloud
		// with both design and runtime localized names. Apps of type '2' are left out of that
		// query.
		try {
			// 查询bizUnitRelFormDS
			bizUnitRelFormDS = DB.queryDataSet(algoKeyPrefix + BIZ_UNIT_REL_FORM_DS, DBRoute.meta,
					"SELECT fbizappid burf_appid, fformid burf_formid FROM t_meta_bizunitrelform");

			// 查询bizObjAppDS
			bizObjAppDS = DB.queryDataSet(algoKeyPrefix + BIZ_OBJ_APP_DS, DBRoute.permission,
					"SELECT fbizappid entapp_appid, fbizobjid entapp_entnum FROM t_perm_bizobjapp");

			// 查询entityDesignDS
			entityDesignDS = DB.queryDataSet(algoKeyPrefix + ENTITY_DESIGN_DS, DBRoute.meta,
					"select fid " + FIELD_ENT_ID + ", fnumber " + FIELD_ENT_NUM + " from t_meta_entitydesign");

			// 查询bizObjAppJoinEntityDesignDS
			bizObjAppJoinEntityDesignDS = bizObjAppDS.join((DataSet) entityDesignDS)
					.on(FIELD_ENTAPP_ENTNUM, FIELD_ENT_NUM)
					.select(new String[] { FIELD_ENTAPP_APPID, FIELD_ENT_ID }).finish();

			// 查询appEntDS
			appEntDS = (DataSet) bizUnitRelFormDS.union((DataSet) bizObjAppJoinEntityDesignDS);

			// 查询entDS
			entDS = DB.queryDataSet(algoKeyPrefix + ENT_DS, DBRoute.meta, "SELECT entd.FID " + FIELD_ENTD_ID
					+ ", entd.fnumber " + FIELD_ENTD_NUM + "  FROM t_meta_entitydesign entd "
					+ " WHERE entd.FISTEMPLATE = '0' "
					+ " AND entd.fmodeltype in('BillFormModel', 'BaseFormModel','LogBillFormModel') ");

			// 查询appEntPermItemDS2
			appEntPermItemDS2 = (DataSet) appEntDS.join((DataSet) entDS).on(FIELD_BURF_FORMID, FIELD_ENTD_ID).select(new String[] { FIELD_BURF_APPID },
							new String[] { FIELD_ENTD_NUM }).finish();

			// 查询cloudAppDS
			StringBuilder sb = new StringBuilder()
					.append("select app.fid " + FIELD_APP_ID + ", app.fnumber app_num, appl.fname " + FIELD_APP_NAME
							+ ", appl2.fname app_name2, app.findustry app_industry, app.fseq app_seq ")
					.append(" from t_meta_bizapp app ")
					.append(" INNER JOIN t_meta_bizapp_l appl ON (app.FID = appl.FID and appl.FLOCALEID = ?) ")
					.append(" LEFT JOIN t_meta_appruntime_l appl2 ON  (app.FNUMBER = appl2.FAPPID and appl2.FLOCALEID = ?) ")
					.append(" INNER JOIN t_meta_bizcloud cloud ON (cloud.FID = app.FBIZCLOUDID) ")
					.append(" WHERE cloud.FID = ? ").append(" AND app.fdeploystatus = '2' ")
					.append(" AND app.ftype <> '2'  ");
			// Placeholders in order: app name locale, runtime app name locale, cloud id, and the
			// app id when nodeId is given; appendAppFilter adds literals only.
			Object[] params = new Object[] { langStr, langStr, parentNodeId };
			if (StringUtils.isNotEmpty(nodeId)) {
				sb.append(" and app.fid = ? ");
				params = new Object[] { langStr, langStr, parentNodeId, nodeId };
			}
			appendAppFilter(sb);

			cloudAppDS = DB.queryDataSet(algoKeyPrefix + CLOUD_APP_DS, DBRoute.meta, sb.toString(), params);

			// 查询最终结果集finalDS
			finalDS = (DataSet) appEntPermItemDS2.join((DataSet) cloudAppDS).on(FIELD_BURF_APPID, FIELD_APP_ID).
					select(new String[] { FIELD_ENTD_NUM },
							new String[] { FIELD_APP_ID, "app_num", FIELD_APP_NAME, "app_name2", "app_industry", "app_seq" })
					.finish().orderBy(new String[] { "app_seq asc" });

			// hasAddAppIds keeps one node per app, because finalDS has one row per entity of each
			// app.
			List<TreeNode> resultList = new ArrayList<>(20);
			Set<String> hasAddAppIds = new HashSet<>(20);
			// Entities forbidden for data permission do not count toward an app appearing.
			Map<String, PermissionControlType> permControlType = PermCommonUtil.getPermControlType();
			while (finalDS.hasNext()) {
				Row row = finalDS.next();
				String appId = row.getString(FIELD_APP_ID);
				String entityNum = row.getString(FIELD_ENTD_NUM);
				PermissionControlType permissionControlType = permControlType
						.get(entityNum);
				// isForbidDataPerm为true表明entityNum是控制策略标准禁用实体
				if (permissionControlType != null
						&& permissionControlType.isForbidDataPerm()) {
					continue;
				}
				// Set.add returns false for an app already seen, so later rows of the same app are
				// skipped.
				if (!hasAddAppIds.add(appId)) {
					continue;
				}
				String id = appId + "#app";
				// The runtime name from the left join is preferred; when it is empty, the
				// design-time app name is used.
				String name = row.getString("app_name2");
				if (StringUtils.isEmpty(name)) {
					name = row.getString(FIELD_APP_NAME);
				}
				if (isShowNum) {
					name = name + "(" + row.getString("app_num") + ")";
				}
				// Parent id rebuilds the expanded cloud node's id so the new nodes attach under
				// it.
				TreeNode appNode = new TreeNode(parentNodeId + "#cloud", id,
						name, true);
				resultList.add(appNode);
			}
			// 添加其余含有单据的应用到resultList中
			addExtraAppNode(parentNodeId, resultList, isShowNum);
			// 按id排序
			if (resultList.size() > 0) {
				// Sorting by node id string replaces the app_seq order from finalDS, so the
				// displayed order follows app ids.
				resultList.sort(Comparator.comparing(TreeNode::getId));
				// Unlike addCloudNode, the nodes go straight to the view; nothing is added when
				// the list is empty.
				treeView.addNodes(resultList);
			}
		} finally {
			PermCommonUtil.closeDataSet(new DataSet[] { bizUnitRelFormDS,
					bizObjAppDS, entityDesignDS, bizObjAppJoinEntityDesignDS,
					appEntDS, entDS, appEntPermItemDS2, cloudAppDS, finalDS });
		}

	}

	/**
	 * Adds apps of the given cloud that the join missed: deployed, visible, type "0" apps that are
	 * all-user apps and open at least one proper bill form from their menus.
	 */
	private void addExtraAppNode(String cloudId, List<TreeNode> listNode, boolean isShowNum) {

		// 管理员只可以看到其管理的应用
		List<String> adminChargeAppIds = getAdminChargeAppIds();

		List<String> notInAppIds = new ArrayList<>(20);

		//集群禁用应用
        Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
        if (null != disabledAppIds && !disabledAppIds.isEmpty()) {
        	notInAppIds.addAll(disabledAppIds);
        }

		// App ids already in the list are excluded so the query returns only new apps; "200#app"
		// yields "200".
		for (TreeNode node : listNode) {
			String nodeId = node.getId();
			String appId = nodeId.substring(0, nodeId.indexOf('#'));
			notInAppIds.add(appId);
		}

		//标准黑名单应用过滤
        List<String> appIdsBlackListFromStd = PermFormCommonUtil.getAppIdsFromStdBlackList();
        if (!CollectionUtils.isEmpty(appIdsBlackListFromStd)) {
        	notInAppIds.addAll(appIdsBlackListFromStd);
        }

		List<QFilter> qf = new ArrayList<>();
		// The not-in filter is added only when there is something to exclude.
		if (null != notInAppIds && notInAppIds.size() > 0) {
			QFilter notInAppFilter = new QFilter("id", "not in", notInAppIds);
			qf.add(notInAppFilter);
		}
		// cloudId is a single bare cloud id here, matched against each app's cloud.
		QFilter cloudIdFilter = new QFilter("bizcloud", "in", cloudId);
		QFilter deployFilter = new QFilter("deploystatus", "=", "2");
		QFilter visibleFilter = new QFilter("visible", "=", "1");
		QFilter notExtendFilter = new QFilter("type", "=", "0");
		qf.add(cloudIdFilter);
		qf.add(deployFilter);
		qf.add(visibleFilter);
		qf.add(notExtendFilter);

		QFilter[] filters = qf.toArray(new QFilter[0]);
		//应用黑名单过滤
		filters = RunModeServiceHelper.getAppIdBlacklistFilters(filters, "id");
		DynamicObjectCollection doc = QueryServiceHelper.query("bos_devportal_bizapp", "id,name,number", filters);
		if (doc == null || doc.size() == 0) {
			return;
		}

		// Map from candidate app id to caption, limited to the admin's range when one exists.
		Map<String, String> extraAppInfos = new HashMap<>();
		for (DynamicObject dObj : doc) {
			String appId = dObj.getString("id");

			//管理员只可以看到其管理的应用
			if (adminChargeAppIds != null && !adminChargeAppIds.contains(appId)) {
				continue;
			}

			String name = dObj.getString("name");
			if (isShowNum) {
				name = name + "(" + dObj.getString("number") + ")";
			}
			extraAppInfos.put(appId, name);
		}

		// Unlike addExtraCloudNode, a menu form number alone is not a candidate here; only menu
		// form ids that resolve to a bill entity type are.
		for (Map.Entry<String, String> extraAppInfo : extraAppInfos.entrySet()) {
			String extraAppId = extraAppInfo.getKey();
			String extraAppName = extraAppInfo.getValue();

			List<String> formNums = new ArrayList<>();
			AppInfo appInfo = AppMetadataCache.getAppInfo(extraAppId);
			// Apps that are not all-user apps are passed over.
			boolean allUserApp = appInfo.isAllUserApp();
			if (!allUserApp) {
				continue;
			}
			List<AppMenuElement> menuElementlist = BizAppServiceHelp.getAllAppMenusByAppID(extraAppId);
			for (AppMenuElement menuElement : menuElementlist) {
				String formId = menuElement.getFormId();
				String visible = menuElement.getVisible();
				String parameter = menuElement.getParameter();
				String formNum = null;
				// A "formId" key in the menu parameter marks the element to be skipped below.
				if (StringUtils.isNotEmpty(parameter)) {
					JSONObject paramJsonObj = JSON.parseObject(parameter);
					formNum = paramJsonObj.getString("formId");
				}
				boolean needSkip = StringUtils.isEmpty(formId) || "0".equals(visible);
				if (needSkip || formNum != null) {
					continue;
				}
				// 需要对比对应formId是否是单据
				try {
					// Lookup failures are logged and the element is ignored; only bill entity
					// types contribute their entity name.
					MainEntityType met = EntityMetadataCache.getDataEntityTypeById(formId);
					if (met instanceof BillEntityType) {
						formNum = met.getName();
						formNums.add(formNum);
					}
				} catch (Exception e) {
					logger.info(String.format("读取 %s的元数据信息时出错", formId));
				}
			}
			// No candidates means no query and no node for this app.
			if (formNums.size() == 0) {
				continue;
			}
			List<String> properBillFormNums = properBillForm(formNums);
			if (properBillFormNums == null || properBillFormNums.size() == 0) {
				// An app without proper bill forms is skipped; the remaining apps are still checked.
				continue;
			}
			// Node ids follow the same "#cloud" and "#app" formats the join-built nodes use.
			String newParentNodeId = cloudId + "#cloud";
			String newNodeId = extraAppId + "#app";
			TreeNode newNode = new TreeNode(newParentNodeId, newNodeId, extraAppName, true);
			listNode.add(newNode);
		}
	}

	/**
	 * 根据应用实体菜单配置表单编码集合获得满足条件的表单编码集合
	 * 满足条件：编码对应的表单是非模板的单据、基础资料或日志单据
	 *
	 * @param pFormNums
	 * @return
	 */
	private List<String> properBillForm(List<String> pFormNums) {
		// Builds one "?" per form number, e.g. three numbers give "?,?,?". All callers return
		// early on an empty list, so the IN list is never empty.
		final int formNumsSize = pFormNums.size();
		StringBuilder sbNums = new StringBuilder();
		int i = 0;
		for (i = 0; i < formNumsSize; i++) {
			sbNums.append('?');
			if (i != formNumsSize - 1) {
				sbNums.append(',');
			}
		}

		String nums = sbNums.toString();
		// Matches form design numbers, not entity numbers, restricted to non-template bill, base
		// and log bill models.
		StringBuilder sbSql = new StringBuilder().append("SELECT FNumber ")
				.append("FROM t_meta_formdesign t  ")
				.append("WHERE t.FISTEMPLATE = '0' ")
				.append("AND t.fmodeltype in('BillFormModel', 'BaseFormModel','LogBillFormModel')  ")
				.append("AND t.FNumber in(").append(nums).append(") ");
		// Returns only the numbers found, so the result can be shorter than the input, with order
		// as the database returns it.
		@SuppressWarnings("unchecked")
		List<String> billFormNums = (List<String>) DB.query(DBRoute.meta,
				sbSql.toString(), pFormNums.toArray(), new ResultSetHandler<List<String>>() {

					@Override
					public List<String> handle(ResultSet rs)
							throws SQLException {
						// Sized for the best case of every input number matching.
						List<String> resultList = new ArrayList<>(formNumsSize);
						while (rs.next()) {
							resultList.add(rs.getString(1));
						}
						return resultList;
					}
				});
		return billFormNums;
	}

	/**
	 * 添加实体节点
	 *
	 * @param appId
	 *            应用id
	 */
	@SuppressWarnings("resource")
	public void addEntityNode(String appId) {
		// appId is the bare app id taken from the expanded "#app" node.
		boolean isShowNum = false;
		String pgCache_isShowNum = this.pageCache.get("pgCache_isShowNum");
		if (StringUtils.isNotEmpty(pgCache_isShowNum)) {
			isShowNum = Boolean.parseBoolean(pgCache_isShowNum);
		}
		String algoKeyPrefix = this.getClass().getName() + ".addEntityNode.";
		// meta的业务单元内绑定的功能（表单）
		DataSet bizUnitRelFormDS = null;
		// 实体与业务对象的关系表
		DataSet bizObjAppDS = null;
		// 实体列表
		DataSet entityDesignDS = null;
		// 业务单元与实体间的关系2
		DataSet bizObjAppJoinEntityDesignDS = null;
		// 业务单元与功能(表单)、实体的关系2
		DataSet appEntDS = null;
		// 标准业务单元与菜单的关系
		DataSet funcPermDS = null;
		// 实体表
		DataSet entDS = null;
		// 业务单元与实体权限
		DataSet appEntPermItemDS2 = null;
		// 云、应用、语言的对应关系表
		DataSet cloudAppDS = null;
		// 云、应用、实体、业务对象的关系2
		DataSet finalDS = null;
		// Same relation pipeline as addAppNode, but entities are also limited to type '0' and
		// stripped of the app's run-mode entity blacklist, and the final join keeps only this one
		// app.
		try {
			// 查询bizUnitRelFormDS
			bizUnitRelFormDS = DB.queryDataSet(algoKeyPrefix + BIZ_UNIT_REL_FORM_DS, DBRoute.meta,
					"SELECT fbizappid burf_appid, fformid burf_formid FROM t_meta_bizunitrelform");

			// 查询bizObjAppDS
			bizObjAppDS = DB.queryDataSet(algoKeyPrefix + BIZ_OBJ_APP_DS, DBRoute.permission,
					"SELECT fbizappid entapp_appid, fbizobjid entapp_entnum FROM t_perm_bizobjapp");

			// 查询entityDesignDS
			entityDesignDS = DB.queryDataSet(algoKeyPrefix + ENTITY_DESIGN_DS, DBRoute.meta,
					"select fid " + FIELD_ENT_ID + ", fnumber " + FIELD_ENT_NUM + " from t_meta_entitydesign");

			// 查询bizObjAppJoinEntityDesignDS
			bizObjAppJoinEntityDesignDS = bizObjAppDS.join(entityDesignDS).on(FIELD_ENTAPP_ENTNUM, FIELD_ENT_NUM)
					.select(new String[] { FIELD_ENTAPP_APPID, FIELD_ENT_ID }).finish();

			// 查询appEntDS
			appEntDS = bizUnitRelFormDS.union(bizObjAppJoinEntityDesignDS);
			// 查询entDS
			StringBuilder sbEntSql = new StringBuilder()
					.append(" select entd.FID entd_id, entd.fnumber entd_num ")
					.append(" from t_meta_entitydesign entd ")
					.append(" where entd.FISTEMPLATE = '0' ")
					.append(" and entd.fmodeltype in('BillFormModel', 'BaseFormModel','LogBillFormModel') ")
					.append(" AND entd.FTYPE = '0' ");

			// The run-mode entity blacklist is keyed by app number, so the id is converted first.
			String appNnum = AppMetadataCache.getAppNumberById(appId);
			String entityNumBlacklist = RunModeServiceHelper.getEntityNumFromBlacklist(appNnum);
			if (StringUtils.isNotEmpty(entityNumBlacklist)) {
				// The blacklist string goes into the SQL unchanged, so it must already be a valid
				// comma-separated SQL value list.
				sbEntSql.append(" and entd.FNUMBER not in (").append(entityNumBlacklist).append(") ");
			}

			entDS = DB.queryDataSet(algoKeyPrefix + ENT_DS, DBRoute.meta, sbEntSql.toString());

			// 查询appEntPermItemDS2
			appEntPermItemDS2 = appEntDS.join(entDS).on(FIELD_BURF_FORMID, FIELD_ENTD_ID)
					.select(new String[] { FIELD_BURF_APPID }, new String[] { FIELD_ENTD_NUM, FIELD_ENTD_ID })
					.finish();
			// 查询cloudAppDS
			StringBuilder sbCloudAppSql = new StringBuilder()
					.append("select app.fid " + FIELD_APP_ID + ", app.fnumber app_num, app.findustry app_industry ")
					.append(" from t_meta_bizapp app ").append(" WHERE app.FID = ? ");
			// Single-row app lookup; joining on it keeps only entity rows that belong to this app.
			cloudAppDS = DB.queryDataSet(algoKeyPrefix + CLOUD_APP_DS, DBRoute.meta, sbCloudAppSql.toString(),
					new Object[] { appId });

			// 查询最终结果集finalDS
			finalDS = appEntPermItemDS2.join(cloudAppDS).on(FIELD_BURF_APPID, FIELD_APP_ID).select(
							new String[] { FIELD_ENTD_NUM, FIELD_ENTD_ID },
							new String[0])
					.finish();

			// Collects entity nodes from the join, then from the app's runtime forms, then from
			// its menu forms; each later pass skips nodes already in the list.
			List<TreeNode> listNode = new ArrayList<>(50);
			// This list is extended below with forbidden entities, so both helper passes also skip
			// those.
			List<String> formNumsFromStdBlackList = PermFormCommonUtil
					.getFormNumsByAppFromStdBlackList(appId);
			// copy() leaves finalDS itself unread for the loop below.
			List<String> entityNumList = getEntityNumList(finalDS.copy());
			String langStr = RequestContext.get().getLang().name(); // 当前语言
			// The first call in a page builds the full entity name map and caches it as JSON;
			// later calls reuse the cached copy.
			String entitynamemapCache = this.pageCache.get(PAGECACHE_ENTITYNAMEMAP);
			Map<String, String> entityNameMap = null;
			if (StringUtils.isEmpty(entitynamemapCache)) {
				entityNameMap = PermCommonUtil.getAllEntNumAndNameMap();
				this.pageCache.put(PAGECACHE_ENTITYNAMEMAP, SerializationUtils.toJsonString(entityNameMap));
			} else {
				entityNameMap = SerializationUtils.fromJsonString(entitynamemapCache, Map.class);
			}
			Map<String, PermissionControlType> permControlType = PermCommonUtil.getPermControlType();
			// One row per entity of this app; forbidden and blacklisted entities produce no node.
			while (finalDS.hasNext()) {
				Row row = finalDS.next();
				String entityNum = row.getString(FIELD_ENTD_NUM);
				PermissionControlType permissionControlType = permControlType
						.get(entityNum);
				// isForbidDataPerm为true表明entityNum是控制策略标准禁用实体
				if (permissionControlType != null
						&& permissionControlType.isForbidDataPerm()) {
					// Recording the forbidden entity in the blacklist list makes the two helper
					// passes below skip it too.
					formNumsFromStdBlackList.add(entityNum);
					continue;
				}

				// Standard-blacklist entities of this app are skipped.
				if (!CollectionUtils.isEmpty(formNumsFromStdBlackList)
						&& formNumsFromStdBlackList.contains(entityNum)) {
					continue;
				}
				// For example, entity id 100, entity number num and app id 200 give
				// "100|num@200#entity"; the later passes read the id and number back out of this
				// format.
				String id = row.getString(FIELD_ENTD_ID) + "|" + entityNum + "@" + appId + "#entity"; // id格式:实体id|实体编码@应用id#entity
				String name;
				// Falls back to the runtime form name when the cached map has no caption; any
				// failure here drops the entity instead of failing the whole expansion.
				try {
					name = entityNameMap.get(entityNum);
					if (StringUtils.isEmpty(name)) {
						name = PermFormCommonUtil.getRuntimeFormName(entityNum);
					}
					if (isShowNum) {
						name = name + "(" + entityNum + ")";
					}
				} catch (Exception e) {
					logger.info("获取实体名称出错：", e);
					continue;
				}
				// Entity nodes are leaves, so expanding them never calls back into this class.
				TreeNode entityNode = new TreeNode(appId + "#app", id, name,
						false);
				listNode.add(entityNode);
			}

			// 增加应用自身元数据所包含实体
			addExtraEntityNodeFromRuntime(appId, listNode, formNumsFromStdBlackList, isShowNum);

			// 增加应用菜单元数据所包含实体
			addExtraEntityNodeFromMenuMeta(appId, listNode, formNumsFromStdBlackList, isShowNum);

			// Nodes are sorted by id string before reaching the view, and an empty list adds
			// nothing.
			if (listNode.size() > 0) {
				listNode.sort(Comparator.comparing(TreeNode::getId));
				this.treeView.addNodes(listNode);
			}
		} finally {
			// Closes every DataSet declared above, whether or not the method succeeded.
			PermCommonUtil.closeDataSet(new DataSet[] { bizUnitRelFormDS,
					bizObjAppDS, entityDesignDS, bizObjAppJoinEntityDesignDS,
					appEntDS, funcPermDS, entDS, appEntPermItemDS2, cloudAppDS,
					finalDS });
		}
	}

	/**
	 * Distinct entity numbers via a set, so duplicates collapse and row order is lost.
	 */
	private List<String> getEntityNumList(DataSet ds) {
		Set<String> set = new HashSet<>(64);
		while (ds.hasNext()) {
			Row row = ds.next();
			String entityNum = row.getString("entd_num");
			set.add(entityNum);
		}
		return new ArrayList<>(set);
	}

	/**
	 * 增加应用自身元数据所包含实体
	 *
	 * @param appNodeId
	 * @param listNode
	 * @param formNumsFromStdBlackList
	 * @param isShowNum
	 */
	private void addExtraEntityNodeFromRuntime(String appNodeId, List<TreeNode> listNode,
			final List<String> formNumsFromStdBlackList, boolean isShowNum) {
		// Adds entity nodes for the app's runtime forms that neither the join nor earlier passes
		// produced.
		List<String> runTimeFormIds = BizAppServiceHelp.getFormsIdByAppId(appNodeId);
		if (runTimeFormIds == null || runTimeFormIds.size() == 0)
			return;
		List<String> existFormIds = new ArrayList<>(listNode.size());
		for (TreeNode node : listNode) {
			String nodeId = node.getId();
			// The text before '|' is the entity or form id, e.g. "100" from "100|num@200#entity".
			String existFormId = nodeId.substring(0, nodeId.indexOf('|'));
			existFormIds.add(existFormId);
		} // 得到listNode中已经出现过的实体id
		// 从runTimeFormIds中去除listNode已经存在的id
		runTimeFormIds.removeAll(existFormIds);
		// Nothing left after removing known ids means no query is run.
		if (runTimeFormIds.isEmpty())
			return;
		// Only type '0' designs of bill, base or log bill models are turned into nodes.
		StringBuilder sbSql = new StringBuilder(
				"select fid, fnumber from t_meta_entitydesign ").append(" where ftype = '0' ")
								.append("and fmodeltype in('BillFormModel', 'BaseFormModel','LogBillFormModel') ").append("and fid in(");
		// Appends "?" per id, separated by ", ", and closes the IN list after the last one.
		for (int i = 0; i < runTimeFormIds.size(); i++) {
			sbSql.append('?');
			if (i != runTimeFormIds.size() - 1) {
				sbSql.append(", ");
			} else {
				sbSql.append(')');
			}
		}
		// The handler adds nodes to listNode directly; its return value is not used.
		DB.query(DBRoute.meta, sbSql.toString(), runTimeFormIds.toArray(), new ResultSetHandler<String>() {
			@Override
			public String handle(ResultSet rs) throws SQLException {
				while (rs.next()) {
					String entityId = rs.getString("fid");
					String entityNum = rs.getString("fnumber");
					// 实体编码黑名单过滤
					if (!CollectionUtils.isEmpty(formNumsFromStdBlackList)
							&& formNumsFromStdBlackList.contains(entityNum)) {
						continue;
					}
					// id格式:实体id|实体编码@应用id#entity
					String id = entityId + "|" + entityNum + "@" + appNodeId + "#entity";
					String name = "";
					try {
						// A form config that cannot be read skips this entity after logging the
						// message.
						entityNum = FormMetadataCache.getFormConfig(entityNum).getEntityTypeId();
						name = FormMetadataCache.getFormConfig(entityNum).getCaption().getLocaleValue();
						if (isShowNum) {
							name = name + "(" + entityNum + ")";
						}
					} catch (Exception e) {
						logger.info(e.getMessage());
						continue;
					}
					TreeNode entityNode = new TreeNode(appNodeId + "#app", id, name, false);
					listNode.add(entityNode);
				}
				return null;
			}
		});
	}

	/**
	 * 增加应用菜单元数据所包含实体
	 *
	 * @param appNodeId
	 * @param listNode
	 * @param formNumsFromStdBlackList
	 * @param isShowNum
	 */
	private void addExtraEntityNodeFromMenuMeta(String appNodeId, List<TreeNode> listNode,
			final List<String> formNumsFromStdBlackList, boolean isShowNum) {
		// Menu-based entities are added only for all-user apps.
		AppInfo appInfo = AppMetadataCache.getAppInfo(appNodeId);
		boolean allUserApp = appInfo.isAllUserApp();
		if (!allUserApp) {
			return;
		}
		// Existing ids and entity numbers are read from node ids, e.g. "100|num@200#entity" gives
		// form id "100" and entity number "num".
		int listNodeSize = listNode.size();
		List<String> existFormIds = new ArrayList<>(listNodeSize);
		List<String> existEntityNums = new ArrayList<>(listNodeSize);
		for (TreeNode node : listNode) {
			String nodeId = node.getId();
			String existFormId = nodeId.substring(0, nodeId.indexOf('|'));
			String existEntityNum = nodeId.substring(nodeId.indexOf('|') + 1, nodeId.indexOf('@'));
			existFormIds.add(existFormId);
			existEntityNums.add(existEntityNum);
		} // 得到listNode中已经出现过的formId和entityNum
		// All menu form ids are gathered first so getFormInfoMap needs one query for the whole
		// menu.
		List<AppMenuElement> menuElementlist = BizAppServiceHelp.getAllAppMenusByAppID(appNodeId);
		int menuElementListSize = menuElementlist.size();
		/**
		 * key : formnum
		 */
		Map<String, Map<String, String>> formMapInfo = new HashMap<>(menuElementListSize);
		List<String> formNums = new ArrayList<>(menuElementListSize);
		List<String> allMenuFormIds = new ArrayList<>(menuElementListSize);
		for (AppMenuElement menuElement : menuElementlist) {
			String formId = menuElement.getFormId();
			allMenuFormIds.add(formId);

		}
		// Map from form id to {form number, localized form name}.
		Map<String, String[]> formInfoMap = getFormInfoMap(allMenuFormIds);
		for (AppMenuElement menuElement : menuElementlist) {
			String formId = menuElement.getFormId();
			String formName = menuElement.getFormName();
			String visible = menuElement.getVisible();
			String formNum = null;
			// Menu elements without a form open no form and are skipped.
			if (StringUtils.isEmpty(formId)) {
				continue;
			}
			// When the form id is found, its number is resolved to the entity type id; a lookup
			// failure skips only this element.
			String[] arrValue = formInfoMap.get(formId);
			String entityNum = null;
			if (arrValue != null && arrValue.length > 0) {
				formNum = arrValue[0];
				try {
					entityNum = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();
				} catch (Exception e) {
					logger.info("获取" + formNum + "的实体标识出错：", e);
					continue;
				}
			}
			// 对已经存在的formId和entityNum跳过处理
			boolean needSkip = "0".equals(visible) ||
					existFormIds.contains(formId) ||
					existEntityNums.contains(entityNum);
			if (needSkip) {
				continue;
			}
			// formMapInfo keeps, per form number, the menu's form id and caption; a later element
			// with the same number replaces the earlier one.
			formNums.add(formNum);
			Map<String, String> idNameMap = new HashMap<>();
			idNameMap.put(formId, formName);
			formMapInfo.put(formNum, idNameMap);
		}
		if (formNums.size() == 0) {
			return;
		}
		// Keeps only non-template bill, base or log bill forms.
		List<String> properBillFormNums = properBillForm(formNums);
		if (properBillFormNums == null || properBillFormNums.size() == 0) {
			return;
		}
		// 添加TreeNode
		for (String billFormNum : properBillFormNums) {
			if (!CollectionUtils.isEmpty(formNumsFromStdBlackList)
					&& formNumsFromStdBlackList.contains(billFormNum)) {
				continue;
			}
			String newParentNodeId = appNodeId + "#app";
			Map<String, String> idNameMap = formMapInfo.get(billFormNum);
			// Each inner map holds exactly one entry, the form id put in it above.
			Map.Entry<String, String> entry = idNameMap.entrySet().iterator().next();
			String formId = entry.getKey();
			String formName = "";
			try {
				// The form number is replaced by its entity type id before the caption lookup and
				// node id, so this node id carries the entity type id.
				billFormNum = FormMetadataCache.getFormConfig(billFormNum).getEntityTypeId();
				formName = FormMetadataCache.getFormConfig(billFormNum).getCaption().getLocaleValue();
				if (isShowNum) {
					formName = formName + "(" + billFormNum + ")";
				}
			} catch (Exception e) {
				logger.info(e.getMessage());
				continue;
			}
			// id格式：表单id|实体编码@应用id#entity
			String newNodeId = formId + "|" + billFormNum + "@" + appNodeId + "#entity";
			TreeNode newNode = new TreeNode(newParentNodeId, newNodeId, formName, false);
			listNode.add(newNode);
		}

	}

	/**
	 * 点击事件查询
	 *
	 * @param e
	 */
	@Override
	public void queryTreeNodeChildren(TreeNodeEvent e) {
		// Events without a node id are ignored.
		if (e.getNodeId() == null) {
			return;
		}
		String nodeId = e.getNodeId().toString();
		// The text before the first '#' is the bare cloud or app id that the add methods expect.
		String parentId = nodeId.substring(0, nodeId.indexOf('#'));
		// The "> 0" test also requires text before the suffix; entity nodes carry "#entity", match
		// neither branch, and load nothing.
		boolean isCloudNode = nodeId.indexOf("#cloud") > 0;
		boolean isAppNode = nodeId.indexOf("#app") > 0;
		if (isCloudNode) {
			addAppNode(parentId, null);
		} else if (isAppNode) {
			addEntityNode(parentId);
		}
	}

	/**
	 * Reads each form's id, number and localized name. With a null or empty list no id filter is
	 * added, so every form in the locale is returned.
	 */
	private static Map<String, String[]> getFormInfoMap(List<String> formIds) {
		String langStr = RequestContext.get().getLang().name(); // 当前语言
		final Map<String, String[]> entityIdNumMap = new HashMap<>();
		// Implicit join of form design and its language table, filtered by the request locale as
		// the first bind value.
		StringBuilder sb = new StringBuilder().append("SELECT                     ")
				.append("\tt.fid     id,           ").append("\tt.fnumber number,       ")
				.append("\tl.fname   name          ").append("FROM                       ")
				.append("\tt_meta_formdesign t,    ").append("\tt_meta_formdesign_l l   ").append("WHERE                      ")
				.append("\tt.fid = l.fid           ").append(" AND l.flocaleid = ? ");
		List<Object> params = new ArrayList<>();
		params.add(langStr);
		if (formIds != null && formIds.size() > 0) {
			sb.append(" AND t.fid in (");
			int size = formIds.size();
			for (int i = 0; i < size; i++) {
				sb.append('?');
				params.add(formIds.get(i));
				if (i != size - 1) {
					sb.append(',');
				}
			}
			sb.append(") ");
		}
		String sql = sb.toString();
		// The handler fills the captured map, which is also the method's return value; a later row
		// with the same id overwrites the earlier one.
		DB.query(DBRoute.meta, sql, params.toArray(), new ResultSetHandler<Map<String, String[]>>() {

			public Map<String, String[]> handle(ResultSet rs) throws SQLException {
				while (rs.next()) {
					entityIdNumMap.put(rs.getString("id"), new String[] { rs.getString("number"), rs.getString("name") });
				}
				return entityIdNumMap;
			}
		});
		return entityIdNumMap;
	}

	/**
	 * 根据文本框中的值，对左侧树进行过滤
	 *
	 * @param searchText
	 * @param isShowNum
	 */
	public void searchBillTreeByText(String searchText, boolean isShowNum) {
		// Rebuilds the whole tree showing only entities whose localized name, or number when
		// numbers are shown, contains searchText, with their apps and clouds expanded.
		String langStr = RequestContext.get().getLang().name(); // 当前语言
		String algoKeyPrefix = this.getClass().getName() + ".searchBillTreeByText.";
		// meta的业务单元内绑定的功能（表单）
		DataSet bizUnitRelFormDS = null;
		// 实体与业务对象的关系表
		DataSet bizObjAppDS = null;
		// 标准菜单和表单业务关系
		DataSet menuEntNumDS = null;
		// 标准表单与实体关系
		DataSet formAndEntMapDS = null;
		// 实体列表
		DataSet entityDesignDS = null;
		// 实体列表2
		DataSet entityDesignDSCopy = null;
		// 实体与业务对象的关系2
		DataSet bizObjAppJoinEntityDesignDS = null;
		// 业务单元与功能(表单)、实体的关系2
		DataSet appEntDS = null;
		// 实体表
		DataSet entDS = null;
		// 业务单元与实体权限
		DataSet appEntPermItemDS2 = null;
		// 云、应用、语言的对应关系表
		DataSet cloudAppDS = null;
		// 云、应用、实体、业务对象的关系2
		DataSet finalDS = null;
		// Like the other builders, but the relation union also includes forms opened from menus of
		// all-user apps. Those menu rows are mapped to entity ids through the form design table.
		try {
			// 查询bizUnitRelFormDS
			bizUnitRelFormDS = DB.queryDataSet(algoKeyPrefix + BIZ_UNIT_REL_FORM_DS, DBRoute.meta,
					"SELECT distinct fbizappid burf_appid, fformid burf_formid FROM t_meta_bizunitrelform");

			// 查询bizObjAppDS
			bizObjAppDS = DB.queryDataSet(algoKeyPrefix + BIZ_OBJ_APP_DS, DBRoute.permission,
					"SELECT distinct fbizappid entapp_appid, fbizobjid entapp_entnum FROM t_perm_bizobjapp");

			// 查询entityDesignDS
			entityDesignDS = DB.queryDataSet(algoKeyPrefix + ENTITY_DESIGN_DS, DBRoute.meta,
					"select fid " + FIELD_ENT_ID + ", fnumber " + FIELD_ENT_NUM + " from t_meta_entitydesign");

			// 查询标准菜单和业务对象关系menuEntNumDS 并和formAndEntMapDS连接，根据entID取到menuEntNumDS
			menuEntNumDS = DB
					.queryDataSet(
							algoKeyPrefix + BIZ_OBJ_APP_DS,
							DBRoute.meta,
							"select distinct ar.fid app_id, mr.fformid menu_form_num from t_meta_menuruntime mr "
									+ " inner join t_meta_appruntime ar on mr.fappid = ar.fappid "
									+ " where mr.fformid <> ' ' and falluserapp = '1' ");

			// Maps type '0' form numbers to the id of their entity design.
			formAndEntMapDS = DB.queryDataSet(
					algoKeyPrefix + BIZ_OBJ_APP_DS,
					DBRoute.meta,
					" select fd.fnumber form_num, ed.fid ent_id"
							+ " from t_meta_formdesign fd"
							+ " inner join t_meta_entitydesign ed on (fd.fentityid = ed.fid)"
							+ " where fd.ftype = '0' ");

			// The joined result replaces menuEntNumDS with app_id and ent_id columns, matching the
			// two-column shape of the other union inputs.
			menuEntNumDS = menuEntNumDS.join(formAndEntMapDS).on("menu_form_num", "form_num").select(
							new String[] { "app_id", FIELD_ENT_ID }).finish();

			// 查询bizObjAppJoinEntityDesignDS
			bizObjAppJoinEntityDesignDS = bizObjAppDS.join(entityDesignDS)
					.on(FIELD_ENTAPP_ENTNUM, FIELD_ENT_NUM)
					.select(new String[] { FIELD_ENTAPP_APPID, FIELD_ENT_ID }).finish();

			// 查询appEntDS
			appEntDS = (DataSet) ((DataSet) bizUnitRelFormDS.union((DataSet) bizObjAppJoinEntityDesignDS)).union(menuEntNumDS);

			// 查询entDS
			String likeText = "%" + searchText + "%";
			// searchText is wrapped as "%text%", e.g. "ab" becomes "%ab%", so any '%' or '_' the
			// user types also acts as an SQL wildcard.
			StringBuilder sbEntDSSql = new StringBuilder()
					.append("SELECT entd.FID entd_id, entd.fnumber entd_num, entdl.fname entdl_name ")
					.append(" FROM t_meta_entitydesign entd ")
					.append(" INNER JOIN t_meta_mainentityinfo_l entdl ")
					.append(" ON (entdl.FID = entd.fnumber and entdl.FLOCALEID = ? ) ")
					.append(" WHERE entd.FISTEMPLATE = '0' ")
					.append(" AND entd.fmodeltype in('BillFormModel', 'BaseFormModel','LogBillFormModel') ")
					.append(" AND entd.ftype = '0' ")
					.append(" AND (entdl.fname like ? ");
			// Placeholders in order: name locale, name pattern, and the number pattern when
			// numbers are shown.
			Object[] entParams = new Object[] { langStr, likeText };
			if (isShowNum) {
				sbEntDSSql.append(" OR entd.fnumber like ? ");
				entParams = new Object[] { langStr, likeText, likeText };
			}
			// Closing parenthesis keeps the optional OR inside the AND conditions.
			sbEntDSSql.append(" ) ");
			entDS = DB.queryDataSet(algoKeyPrefix + ENT_DS, DBRoute.meta, sbEntDSSql.toString(),
					entParams);

			// 查询appEntPermItemDS2
			appEntPermItemDS2 = appEntDS.join(entDS)
					.on(FIELD_BURF_FORMID, FIELD_ENTD_ID)
					.select(new String[] { FIELD_BURF_APPID },
							new String[] { FIELD_ENTD_NUM, FIELD_ENTDL_NAME, FIELD_ENTD_ID }).finish();

			// 查询cloudAppDS
			StringBuilder sb = new StringBuilder()
					.append("SELECT cloudl.fid "
							+ FIELD_CLOUDL_ID
							+ ", cloudl.fname "
							+ FIELD_CLOUDL_NAME
							+ ", cloud.fseq cloud_seq, cloud.fnumber cloud_num, ")
					.append(" app.FID " + FIELD_APP_ID + ", appl.fname " + FIELD_APP_NAME + ", appl2.fname app_name2,app" + ".fnumber app_num ")
					.append(" FROM t_meta_bizapp app ")
					.append(" INNER JOIN t_meta_bizapp_l appl ON (app.FID = appl.FID and appl.FLOCALEID = ?) ")
					.append(" LEFT JOIN t_meta_appruntime_l appl2 ON  (app.FNUMBER = appl2.FAPPID and appl2.FLOCALEID = ?) ")
					.append(" INNER JOIN t_meta_bizcloud cloud ON (cloud.FID = app.FBIZCLOUDID) ")
					.append(" INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = cloud.FID AND cloudl.FLOCALEID = ?)")
					.append(" WHERE app.fdeploystatus = '2' ");
			appendCloudFilter(sb);
			appendAppFilter(sb);
			// Three locale placeholders: app name, runtime app name and cloud name; the appended
			// filters are literals only.
			cloudAppDS = DB.queryDataSet(algoKeyPrefix + CLOUD_APP_DS, DBRoute.meta, sb.toString(), new Object[] { langStr, langStr, langStr });

			// 查询最终结果集finalDS
			finalDS = appEntPermItemDS2.join((DataSet) cloudAppDS).on(FIELD_BURF_APPID, FIELD_APP_ID).select(
							new String[] { FIELD_ENTD_NUM, FIELD_ENTDL_NAME, FIELD_ENTD_ID },
							new String[] { "cloudl_id", "cloudl_name", "app_id", "app_name", "app_name2", "cloud_num", "app_num" }).finish();

			// The existing tree is cleared and a fresh root is added before the matches are placed
			// under it.
			this.treeView.deleteAllNodes();
			TreeNode rootNode = this.createRootNode();
			String rootNodeId = rootNode.getId();
			this.treeView.addNode(rootNode); // 添加根节点
			// Track cloud and app node ids already created, so each cloud and app gets one node
			// with all its matches beneath it.
			List<String> cloudIds = new ArrayList<>(); // cloud缓存
			List<String> appIds = new ArrayList<>(); // 应用缓存
			Set<String> appEntSet = new HashSet<>(50); // 加速查询

			// Global standard blacklist of form numbers, not limited to one app.
			List<String> formNumsFromStdBlackList = PermFormCommonUtil.getFormNumsFromStdBlackList();
			String entitynamemapCache = this.pageCache.get(PAGECACHE_ENTITYNAMEMAP);
			Map<String, String> entityNameMap = null;
			if (StringUtils.isEmpty(entitynamemapCache)) {
				// Filled from a different source than in addEntityNode but under the same cache
				// key, so whichever method runs first decides the cached names.
				entityNameMap = FormHelper.getAllEntNumAndNameRuntimeMap();
				this.pageCache.put(PAGECACHE_ENTITYNAMEMAP, SerializationUtils.toJsonString(entityNameMap));
			} else {
				entityNameMap = SerializationUtils.fromJsonString(entitynamemapCache, Map.class);
			}
			// Extension apps map to their original app, so matches are placed under the original
			// app's node id.
			Map<String, String> extAppAndOrgnlAppRel = AppHelper.getExtAppAndOrgnlAppRel();
			Map<String, PermissionControlType> permControlType = PermCommonUtil.getPermControlType();
			while (finalDS.hasNext()) {
				Row row = finalDS.next();
				String entityNum = row.getString(FIELD_ENTD_NUM);
				PermissionControlType permissionControlType = permControlType.get(entityNum);
				// isForbidDataPerm为true表明entityNum是控制策略标准禁用实体
				if (permissionControlType != null && permissionControlType.isForbidDataPerm()) {
					continue;
				}

				String cloudId = row.getString(FIELD_CLOUDL_ID) + "#cloud";
				String cloudName = row.getString(FIELD_CLOUDL_NAME);
				String cloudNum = row.getString("cloud_num");
				if (isShowNum) {
					cloudName = cloudName + "(" + cloudNum + ")";
				}

				// 把父应用id放进去加载树节点
				String appId = extAppAndOrgnlAppRel.get(row.getString(FIELD_APP_ID));

				// App number and caption come from the row's own app, while the node id uses the
				// mapped app id.
				String appNum = row.getString("app_num");
				String appLongId = appId + "#app";
				String appName = StringUtils.isNotEmpty(row.getString("app_name2")) ? row.getString("app_name2") : row.getString(FIELD_APP_NAME);
				if (isShowNum) {
					appName = appName + "(" + appNum + ")";
				}
				// Same "<entityId>|<entityNum>@<appId>#entity" format used by addEntityNode.
				String entityNodeId = row.getString(FIELD_ENTD_ID) + "|" + entityNum + "@" + appId + "#entity";
				String entityName = entityNameMap.get(entityNum);
				if (StringUtils.isEmpty(entityName)) {
					entityName = PermFormCommonUtil.getRuntimeFormName(entityNum);
				}
				if (isShowNum) {
					entityName = entityName + "(" + entityNum + ")";
				}
				// Blacklisted entities are skipped after their names are built.
				if (!CollectionUtils.isEmpty(formNumsFromStdBlackList)
						&& formNumsFromStdBlackList.contains(entityNum)) {
					continue;
				}
				// 排除重复数据
				String appIdEntNumStr = appId + "_" + entityNum;
				// One node per app and entity number pair, e.g. "200_num"; the relation union can
				// yield the same pair more than once.
				if (appEntSet.contains(appIdEntNumStr)) {
					continue;
				}
				// Three cases follow: cloud and app both exist, so only the entity is added; the
				// cloud exists, so a new app and entity are added; otherwise cloud, app and entity
				// are all created.
				appEntSet.add(appIdEntNumStr);

				// 判断当前云节点是否添加
				if (cloudIds.contains(cloudId)) {
					// 判断当前应用节点是否添加
					if (appIds.contains(appLongId)) {
						// 直接添加实体
						TreeNode appNode = rootNode.getTreeNode(appLongId, 2);
						TreeNode entityNode = new TreeNode(appLongId, entityNodeId, entityName, false);// 加实体节点
						appNode.addChild(entityNode);
						// Expanding shows each match without a click.
						this.treeView.expand(appLongId); // 展开
						continue;
					}
					// 获取云节点
					TreeNode cloudNode = rootNode.getTreeNode(cloudId, 1);
					// New app node under an existing cloud found at depth 1.
					TreeNode appNode = new TreeNode(cloudId, appLongId, appName, true); // 添加应用节点
					appIds.add(appLongId);
					cloudNode.addChild(appNode);
					this.treeView.expand(cloudId); // 展开
					TreeNode entityNode = new TreeNode(appLongId, entityNodeId, entityName, false);// 加实体节点
					appNode.addChild(entityNode);
					this.treeView.expand(appLongId);
					continue;
				}
				// 没有此云节点 添加新的节点
				TreeNode cloudNode = new TreeNode(rootNodeId, cloudId, cloudName, true);
				// New cloud node directly under the root, followed by its app and entity.
				cloudIds.add(cloudId);
				rootNode.addChild(cloudNode);
				this.treeView.expand(rootNodeId); // 祖先节点
				TreeNode appNode = new TreeNode(cloudId, appLongId, appName,
						true);
				appIds.add(appLongId);
				cloudNode.addChild(appNode);
				this.treeView.expand(cloudId);
				TreeNode entityNode = new TreeNode(appLongId, entityNodeId,
						entityName, false);
				appNode.addChild(entityNode);
				this.treeView.expand(appLongId);
			}
		} finally {
			// Closes all DataSets, including the form-to-entity map used in the menu join.
			PermCommonUtil.closeDataSet(new DataSet[] { bizUnitRelFormDS,
					bizObjAppDS, entityDesignDS, formAndEntMapDS,
					entityDesignDSCopy, bizObjAppJoinEntityDesignDS, appEntDS,
					entDS, appEntPermItemDS2, cloudAppDS, finalDS });

		}
	}

	/**
	 * Appends "not in" clauses on cloudl.fid for the run-mode blacklist, the standard blacklist
	 * and cluster-disabled clouds; callers' SQL must alias the cloud language table as cloudl.
	 */
	private void appendCloudFilter(StringBuilder sb) {
		// 云黑名单过滤
		String cloudIdBlackList = RunModeServiceHelper.getCloudIdsFromBlackList();
		if (StringUtils.isNotEmpty(cloudIdBlackList)) {
			// The run-mode blacklist string is inserted unchanged, so it must already be a valid
			// SQL value list.
			sb.append(" and cloudl.fid not in (").append(cloudIdBlackList).append(')');
		}
		
		// 标准黑名单云过滤
        List<String> cloudIdsBlackListFromStd = PermFormCommonUtil.getCloudIdsFromStdBlackList();
        if (!CollectionUtils.isEmpty(cloudIdsBlackListFromStd)) {
            for(int i=0; i<cloudIdsBlackListFromStd.size(); i++){
                // Each standard-blacklist id is quoted in place inside the returned list before
                // joining with commas.
                cloudIdsBlackListFromStd.set(i, sqlLiteral(cloudIdsBlackListFromStd.get(i)));
            }
            String cloudIds = String.join(",", cloudIdsBlackListFromStd);
            if (StringUtils.isNotEmpty(cloudIds)) {
                sb.append(" and cloudl.fid not in (").append(cloudIds).append(')');
            }
        }
        
        //集群禁用云
        Set<String> disabledCloudIds = ManageServiceHelper.getDisabledCloudIds();
        // A null or empty disabled set adds no clause.
        if(null!=disabledCloudIds&&!disabledCloudIds.isEmpty()){
        	List<String> quotedCloudIds = new ArrayList<>(disabledCloudIds.size());
        	for (String disabledCloudId : disabledCloudIds) {
        		quotedCloudIds.add(sqlLiteral(disabledCloudId));
        	}
        	String disabledCloudIdsStr = String.join(",", quotedCloudIds);
        	sb.append(" and cloudl.fid not in (").append(disabledCloudIdsStr).append(") ");
        }
	}

	/**
	 * Quotes a value as an SQL string literal and doubles any embedded quote, e.g. ab'c becomes
	 * 'ab''c'; a null value becomes the text 'null'.
	 */
	private static String sqlLiteral(String value) {
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	/**
	 * 拼接应用黑名单过滤sql
	 *
	 * @param sb
	 */
	private void appendAppFilter(StringBuilder sb) {
        // 管理员只可以看到其管理的应用
        IPageCache pageCache = this.treeView.getView().getService(IPageCache.class);
        // Restricts apps to the cached admin range when one exists; unlike getAdminChargeAppIds,
        // the all-user apps are not added here.
        String filterAppIdRangeCache = pageCache.get("pageCache_adminChargeApp");
        if(StringUtils.isNotEmpty(filterAppIdRangeCache)){
            List<String> filterAppIds = SerializationUtils.fromJsonString(filterAppIdRangeCache, List.class);
            if(filterAppIds!=null && !filterAppIds.isEmpty()){
                // Example: cached ids ["a","b"] append " and app.fid in('a','b') ".
                sb.append(" and app.fid in(");
                for(int i=0; i<filterAppIds.size(); i++){
                    String filterAppId = filterAppIds.get(i);
                    sb.append(sqlLiteral(filterAppId));
                    if(i!=filterAppIds.size()-1){
                        sb.append(',');
                    }
                }
                sb.append(") ");
            }
		}

        // 拼接应用黑名单过滤sql
        String appIdBlackList = RunModeServiceHelper.getAppIdFromBlacklist();
        // Run-mode app blacklist string is inserted unchanged and must already be a valid SQL
        // value list.
        if (StringUtils.isNotEmpty(appIdBlackList)) {
            sb.append(" and app.fid not in (").append(appIdBlackList).append(')');
        }

        //标准黑名单应用过滤
        List<String> appIdsBlackListFromStd = PermFormCommonUtil.getAppIdsFromStdBlackList();
        if (!CollectionUtils.isEmpty(appIdsBlackListFromStd)) {
            for(int i=0; i<appIdsBlackListFromStd.size(); i++){
                // Quotes each standard-blacklist app id in place before joining them with commas.
                appIdsBlackListFromStd.set(i, sqlLiteral(appIdsBlackListFromStd.get(i)));
            }
            String appIds = String.join(",", appIdsBlackListFromStd);
            if (StringUtils.isNotEmpty(appIds)) {
                sb.append(" and app.fid not in (").append(appIds).append(')');
            }
        }
        
        //集群禁用应用
        Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
        // A null result is replaced by an empty set so the fixed id below can be added.
        if (disabledAppIds == null) {
            disabledAppIds = new HashSet<>(10);
        }
        // One fixed app id is always excluded, so the disabled-app clause is appended even when
        // the cluster has none disabled.
        disabledAppIds.add("2HGKTA7HH43C");
        List<String> quotedAppIds = new ArrayList<>(disabledAppIds.size());
        for (String disabledAppId : disabledAppIds) {
            quotedAppIds.add(sqlLiteral(disabledAppId));
        }
        String disabledAppIdsStr = String.join(",", quotedAppIds);
        // All callers' SQL must alias the app table as app for these clauses.
        sb.append(" and app.fid not in (").append(disabledAppIdsStr).append(")");
    }
}
