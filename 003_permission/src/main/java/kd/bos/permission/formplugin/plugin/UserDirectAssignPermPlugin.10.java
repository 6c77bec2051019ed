package kd.bos.permission.formplugin.plugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.formplugin.bean.UserBdPropRuleBean;
import kd.bos.permission.formplugin.bean.UserDataRuleBean;
import kd.bos.permission.formplugin.bean.UserDataRuleDimBean;
import kd.bos.permission.formplugin.bean.UserPermItemRuleBean;
import kd.bos.permission.formplugin.enumeration.DataStatus;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;

public class UserDirectAssignPermPlugin extends AssignPermPlugin implements IBillPlugin, TreeNodeQueryListener {

	private String curCtrlType = null;
	private String curCtrlTypeEntNum = null;
	private boolean isOrgDimType = true;

	private String getCtrlTypeName() {
		// Looks up the control type name in three tiers: page cache, then the form's show
		// parameter, then the perm_ctrltype record whose number equals curCtrlType. The first
		// non-empty hit is cached, so the query runs at most once per page.
		String ctrlTypeName = permPageCacheUtil.get("FormShowParam_CtrlType_Name");
		if(StringUtils.isNotEmpty(ctrlTypeName)) {
			return ctrlTypeName;
		}
		ctrlTypeName = (String) getView().getFormShowParameter().getCustomParam("FormShowParam_CtrlType_Name");

		if(StringUtils.isNotEmpty(ctrlTypeName)) {
			permPageCacheUtil.put("FormShowParam_CtrlType_Name", ctrlTypeName);
			return ctrlTypeName;
		}
		DynamicObject curCtrlTypeObj = BusinessDataServiceHelper.loadSingleFromCache("perm_ctrltype", "name", new QFilter[] { new QFilter("number", "=", curCtrlType) });
		ctrlTypeName = curCtrlTypeObj.getLocaleString("name").getLocaleValue();
		permPageCacheUtil.put("FormShowParam_CtrlType_Name", ctrlTypeName);
		return ctrlTypeName;
	}

	private void setDimVisible() {
		// The org-style columns serve the org dimension and both BCM model type spellings. All
		// other dimensions get the generic dim columns, which are always shown or hidden opposite
		// to the org columns.
		boolean ifNeedSetVisible = isOrgDimType || "DIM_BCM_MODEL".equals(curCtrlType) || "bcm_model".equals(curCtrlType);
		// 如果是组织维度,则替换成组织的字段控件显示
		this.getView().setVisible(Boolean.valueOf(ifNeedSetVisible), new String[] { "org_number", "org_name", "org_include_sub_org" });
		this.getView().setVisible(Boolean.valueOf(!ifNeedSetVisible), new String[] { "dim_num", "dim_name" });
	}

	private void setDefualtOrg() {
		int orgSize = this.getModel().getEntryRowCount("orglist");
		// Only when the org list is empty: add the root org with an empty name and select it, so a
		// dimension is always selected.
		if (orgSize < 1) {
			Long orgId = OrgUnitServiceHelper.getRootOrgId();
			Map<Long, String> orgInfo = new HashMap<>();
			orgInfo.put(orgId, "");
			this.fillDimObjList(orgInfo);

			selectDimObjListRow(0);
		}
	}


	private String getCtrlTypeFieldKey(String ctrlType) {
		String dimObjFieldKey = null;
		// Only DIM_ORG and DIM_BCM_MODEL map to the org number column here.
		if ("DIM_ORG".equals(ctrlType) || "DIM_BCM_MODEL".equals(ctrlType)) {
			dimObjFieldKey = "org_number";
		} else {
			dimObjFieldKey = "dim_num";
		}
		return dimObjFieldKey;
	}
	
	@Override
	public void queryTreeNodeChildren(TreeNodeEvent e) {
		// Null makes the filter follow the current show_datarulesetup checkbox, so lazily loaded
		// children match its present state.
		this.setDataRuleTreeUtilFilterInfo(null);
		dataRuleTreeUtil.queryTreeNodeChildren(e);
	}

	private TreeNode initialDataRuleTreeUtil() {
		return dataRuleTreeUtil.initTree(true, AllFuncPermTreeUtil.getDataRuleRootNodeName());
	}
	
	/*
	 * 根据是否只显示已设置项，设置数据规则树的过滤信息
	 */
	private void setDataRuleTreeUtilFilterInfo(Boolean hasSetUp) {
		// 获取是否显示已有数据规则案例
		boolean ifShowHasSetDataRule = false;
		// Null means read the checkbox; a non-null value overrides it.
		if (hasSetUp == null) {
			ifShowHasSetDataRule = (boolean) this.getModel().getValue("show_datarulesetup");
		} else {
			ifShowHasSetDataRule = hasSetUp;
		}
		Set<String> filterAppIds = new HashSet<String>(16);
		Set<String> filterEntityNums = new HashSet<String>(16);
		Set<String> filterEntityKeys = new HashSet<String>(16);
		// When the checkbox is off, empty sets replace any earlier filter.
		if (ifShowHasSetDataRule) {
			Set<String> hasSetDataRuleEntKeys = this.getHasSetDataRuleEntKeys();
			for (String entKey : hasSetDataRuleEntKeys) {
				if (StringUtils.isEmpty(entKey)) {
					continue;
				}
				// Keys have the form "entityNum@appId", as built in getHasSetDataRuleEntKeys. For
				// example "bd_x@app1" gives entity "bd_x" at index 0 and app "app1" at index 1.
				String entKeyArr[] = entKey.split("@");
				if (ArrayUtils.isEmpty(entKeyArr)) {
					continue;
				}
				filterEntityNums.add(entKeyArr[0]);
				filterAppIds.add(entKeyArr[1]);
				filterEntityKeys.add(entKey);
			}
		}
		dataRuleTreeUtil.setFilterAppIds(filterAppIds);
		dataRuleTreeUtil.setFilterEntNums(filterEntityNums);
		dataRuleTreeUtil.setFilterEntKey(filterEntityKeys);
	}
	
	/*
	 * 拿到已设置的dimid 的所有实体数据
	 */
	private Set<String> getHasSetDataRuleEntKeys(){
		// A set, so a pair covered by both a perm item rule and a base data prop rule appears
		// once.
		Set<String> hasSetDataRuleEntKeys = new HashSet<>();
		
		Long curSelDimObjId = getCurSelDimObjId();
		UserDataRuleBean userDataRuleBeanFromCache = this.getUserDataRuleBeanFromCache();
		
		// Only rules of the currently selected dimension object count as set up.
		UserDataRuleDimBean dimBean = userDataRuleBeanFromCache.getDimBean(curCtrlTypeEntNum, curSelDimObjId);
		if(dimBean != null) {
			List<UserPermItemRuleBean> permItemRules = dimBean.getPermItemRules();
			if(!CollectionUtils.isEmpty(permItemRules)) {
				for (UserPermItemRuleBean userPermItemRule : permItemRules) {
					String entityNum = userPermItemRule.getEntityNum();
					String appId = userPermItemRule.getAppId();
					hasSetDataRuleEntKeys.add(entityNum+"@"+appId);
				}
			}
			
			List<UserBdPropRuleBean> bdPropRules = dimBean.getBdPropRules();
			if(!CollectionUtils.isEmpty(bdPropRules)) {
				for (UserBdPropRuleBean bdPropRule : bdPropRules) {
					String entityNum = bdPropRule.getEntityNum();
					String appId = bdPropRule.getAppId();
					hasSetDataRuleEntKeys.add(entityNum+"@"+appId);
				}
			}
		}
		
		return hasSetDataRuleEntKeys;
	}

	/* 刷新右侧数据规则的树形视图 */
	private void refreshDataRuleTreeView(String orgId, boolean showHasSet) {
		// Both rule grids and all tree nodes are cleared first, so rows from the previous entity
		// do not survive the rebuild.
		clearAllEntryRow("entryentity_datarule");
		clearAllEntryRow("entryentity_bddatarule");
		dataRuleTreeView.deleteAllNodes();
		if (showHasSet) {
			TreeNode rootNode = allFuncPermTreeUtil.createRootNode(AllFuncPermTreeUtil.getDataRuleRootNodeName());
			// 以下重新获取过滤信息，解决是否去掉已设置的过滤项
			this.setDataRuleTreeUtilFilterInfo(showHasSet);
			Set<String> filterEntNums = dataRuleTreeUtil.getFilterEntNums();
			if (filterEntNums != null && filterEntNums.isEmpty()) {
				// 没有已设置的实体时，只显示空的根节点
				rootNode.setChildren(null);
				dataRuleTreeView.addNode(rootNode);
				return;
			} else {
				dataRuleTreeUtil.addCloudNode(rootNode, null, true);
				dataRuleTreeView.expand(rootNode.getId());
			}
		} else {
			this.initialDataRuleTreeUtil();
		}
	}

	/* 按数据规则树当前选中的实体刷新数据规则列表 */
	private void refreshDataRuleList() {
		if(hasEnableOldDataRule) {
			return;
		}
		// Captured before clearing and refilling, which touch the model. It is restored at the end
		// so merely browsing entities does not leave the page marked as changed.
		boolean dataChanged = this.getModel().getDataChanged();
		clearAllEntryRow("entryentity_datarule");
		clearAllEntryRow("entryentity_bddatarule");
		String entityInfo[] = getFocusEntityInfo("tree_datarule");
		Long curSelDimObjId = getCurSelDimObjId();
		
		// entityInfo is [appId, entityNum]. With no entity node focused, both rule tabs are
		// hidden.
		if (entityInfo == null || entityInfo.length == 0 || entityInfo[1] == null) {
			getView().setVisible(Boolean.FALSE, new String[] { "tabpage_bddatarule", "tabpage_datarule" });
			return;
		}
		
		getView().setVisible(Boolean.TRUE, new String[] { "tabpage_bddatarule", "tabpage_datarule" });
		
		String appId = entityInfo[0];
		String entityNum = entityInfo[1];

		UserDataRuleBean userDataRuleBeanFromCache = this.getUserDataRuleBeanFromCache();
		UserDataRuleDimBean dimBeanFromCache = userDataRuleBeanFromCache.getDimBean(curCtrlTypeEntNum, curSelDimObjId);
		if(dimBeanFromCache == null) {
			return;
		}
		List<UserPermItemRuleBean> permItemRulesFromCache = dimBeanFromCache.getPermItemRulesByAppEnt(appId, entityNum);
		// 过滤出实际需要的数据
		List<UserBdPropRuleBean> bdRulesFromCache = dimBeanFromCache.getBdPropRulesByAppEnt(appId, entityNum);
		fillDataRuleListByInfo(permItemRulesFromCache, bdRulesFromCache);
		this.getView().updateView("entryentity_datarule");
		this.getView().updateView("entryentity_bddatarule");
		if (!dataChanged) {
			this.setDataChanged(false);
		}
	}
	
	/*
	 * 从数据库里查询该用户下当前控制类型的数据权限
	 */
	private UserDataRuleBean getUserDataRuleBeanFromData() {
		Long userId = ((DynamicObject) this.getModel().getValue("user")).getLong("id");
		UserDataRuleBean userDataRuleBean = new UserDataRuleBean();
		userDataRuleBean.setUserId(userId);
		List<UserDataRuleDimBean> dimList = userDataRuleBean.getDimList();
		// Rows are grouped by fdimid into one dim bean per dimension. fisincludesub is taken from
		// the first row seen for each dimension.
		String permItemSql = "select fid, fdimid, fisincludesub, fappid, fentitynum, fpermitemid, fdataruleid "
				+ "from t_perm_userdatarule "
				+ "where fuserid = ? and fdimtype = ? order by fdimid asc ";
		DB.query(DBRoute.permission, permItemSql, new Object[] { userId, curCtrlTypeEntNum }, rs -> {
			while (rs.next()) {
				Long curDimId = rs.getLong("fdimid");
				UserDataRuleDimBean curDimBean = userDataRuleBean.getDimBean(curCtrlTypeEntNum, curDimId);
				if(curDimBean == null) {
					curDimBean = new UserDataRuleDimBean();
					dimList.add(curDimBean);
					curDimBean.setDimId(rs.getLong("fdimid"));
					curDimBean.setIsIncludeSub(rs.getBoolean("fisincludesub"));
					curDimBean.setDimType(curCtrlTypeEntNum);
					// NONE marks the loaded state as unchanged relative to the database.
					curDimBean.setDataStatus(DataStatus.NONE);
				}
				List<UserPermItemRuleBean> permItemRules = curDimBean.getPermItemRules();
				UserPermItemRuleBean upir = new UserPermItemRuleBean();
				upir.setId(rs.getLong("fid"));
				upir.setAppId(rs.getString("fappid"));
				upir.setEntityNum(rs.getString("fentitynum"));
				upir.setPermItemId(rs.getString("fpermitemid"));
				upir.setDataRuleId(rs.getLong("fdataruleid"));
				permItemRules.add(upir);
			}
			return userDataRuleBean;
		});
		
		String bdPropSql = "select fid, fdimid, fisincludesub, fappid, fentitynum, fpropkey, fpropentnum, fdataruleid "
				+ "from t_perm_userdatarule_prop "
				+ "where fuserid = ? and fdimtype = ? order by fdimid asc ";
		// The prop query reuses dim beans created by the perm item query and adds beans only for
		// dimensions that have prop rules alone.
		DB.query(DBRoute.permission, bdPropSql, new Object[] { userId, curCtrlTypeEntNum }, rs -> {
			while (rs.next()) {
				Long curDimId = rs.getLong("fdimid");
				UserDataRuleDimBean curDimBean = userDataRuleBean.getDimBean(curCtrlTypeEntNum, curDimId);
				if(curDimBean == null) {
					curDimBean = new UserDataRuleDimBean();
					dimList.add(curDimBean);
					curDimBean.setDimId(rs.getLong("fdimid"));
					curDimBean.setIsIncludeSub(rs.getBoolean("fisincludesub"));
					curDimBean.setDimType(curCtrlTypeEntNum);
					curDimBean.setDataStatus(DataStatus.NONE);
				}
				List<UserBdPropRuleBean> bdPropRules = curDimBean.getBdPropRules();
				UserBdPropRuleBean ubpr = new UserBdPropRuleBean();
				ubpr.setId(rs.getLong("fid"));
				ubpr.setAppId(rs.getString("fappid"));
				ubpr.setEntityNum(rs.getString("fentitynum"));
				ubpr.setPropKey(rs.getString("fpropkey"));
				ubpr.setPropEntNum(rs.getString("fpropentnum"));
				ubpr.setDataRuleId(rs.getLong("fdataruleid"));
				bdPropRules.add(ubpr);
			}
			return userDataRuleBean;
		});
		return userDataRuleBean;
	}
	
	private UserDataRuleBean getUserDataRuleBeanFromCache() {
		String jsonStr = permPageCacheUtil.getBigObject("dataRuleCache");
		// An empty value or the literal "null" both count as not loaded. The rules are then read
		// from the database and cached as JSON.
		if(StringUtils.isEmpty(jsonStr) || "null".equals(jsonStr)) {
			UserDataRuleBean udrb = getUserDataRuleBeanFromData();
			permPageCacheUtil.putBigObject("dataRuleCache", SerializationUtils.toJsonString(udrb));
			return udrb;
		}
		// Each call deserializes a fresh object, so edits persist only after
		// setUserDataRuleBeanToCache.
		return (UserDataRuleBean) SerializationUtils.fromJsonString(jsonStr, UserDataRuleBean.class);
	}
	
	private void setUserDataRuleBeanToCache(UserDataRuleBean userDataRuleBean) {
		permPageCacheUtil.putBigObject("dataRuleCache", SerializationUtils.toJsonString(userDataRuleBean));
	}
	
	/*
	 * 填充权限点权限规则表以及业务主体表
	 */
	private void fillDataRuleListByInfo(List<UserPermItemRuleBean> permItemRulesFromCache
			, List<UserBdPropRuleBean> bdRulesFromCache) {
		// With nothing to show, beginInit/endInit are skipped entirely.
		if(CollectionUtils.isEmpty(permItemRulesFromCache) && CollectionUtils.isEmpty(bdRulesFromCache)) {
			return;
		}
		// beginInit/endInit bracket the fill so the setValue calls below are treated as
		// initialization.
		this.getModel().beginInit();

		if(!CollectionUtils.isEmpty(permItemRulesFromCache)) {
			for (UserPermItemRuleBean upir : permItemRulesFromCache) {
				String permItemId = upir.getPermItemId();
				if(StringUtils.isEmpty(permItemId)) {
					continue;
				}
				Long dataRuleId = upir.getDataRuleId();
				// Rules without a perm item or with a data rule id of null or 0 produce no row.
				if(dataRuleId == null || dataRuleId.equals(0L)) {
					continue;
				}
				int newIndex = this.getModel().createNewEntryRow("entryentity_datarule");
				this.getModel().setValue("permitem", permItemId, newIndex);
				this.getModel().setValue("datarule", dataRuleId, newIndex);
			}
		}
		
		if(!CollectionUtils.isEmpty(bdRulesFromCache)) {
			// The caller filters by app and entity, so the first rule's entity supplies the
			// metadata for all rules.
			String entityNum = bdRulesFromCache.get(0).getEntityNum();
			MainEntityType met = EntityMetadataCache.getDataEntityType(entityNum);
			Map<String, IDataEntityProperty> allFields = met.getAllFields();
			Map<String, Map<String, IDataEntityProperty>> subEntFieldsInfo = new HashMap<>();
			// For query entities, fields of joined entities are indexed by entity name to resolve
			// keys such as "sub.field".
			if(met instanceof QueryEntityType) {
				QueryEntityType qet = (QueryEntityType) met;
	        	List<MainEntityType> subEntTypeList = qet.getAllJoinEntityType();
	        	for (MainEntityType subMet : subEntTypeList) {
					String subEntNum = subMet.getName();
					Map<String, IDataEntityProperty> allSubEntFields = subMet.getAllFields();
					subEntFieldsInfo.put(subEntNum, allSubEntFields);
				}
			}
			for (UserBdPropRuleBean ubpr : bdRulesFromCache) {
				String propEntNum = ubpr.getPropEntNum();
				if(StringUtils.isEmpty(propEntNum)) {
					continue;
				}
				String propKey = ubpr.getPropKey();
				if(StringUtils.isEmpty(propKey)) {
					continue;
				}
				Long dataRuleId = ubpr.getDataRuleId();
				if(dataRuleId == null || dataRuleId.equals(0L)) {
					continue;
				}
				int newIndex = this.getModel().createNewEntryRow("entryentity_bddatarule");
				this.getModel().setValue("bdpropkey", propKey, newIndex);
				
				String bdPropName = "";
				// A direct field of the entity is tried first. If the key cannot be resolved
				// either way, the row already created keeps only bdpropkey.
				IDataEntityProperty idep = allFields.get(propKey);
				if(idep != null) {
					bdPropName = idep.getDisplayName().getLocaleValue();
				} else {
					// 关联实体的字段，属性键形如 "子实体.字段"
					String[] propKeys = propKey.split("\\.");
					if(propKeys == null || propKeys.length < 2) {
						continue;
					}
					Map<String, IDataEntityProperty> subEntFieldInfo = subEntFieldsInfo.get(propKeys[0]);
					if(subEntFieldInfo == null) {
						continue;
					}
					IDataEntityProperty subFieldIdep = subEntFieldInfo.get(propKeys[1]);
					if(subFieldIdep == null) {
						continue;
					}
					bdPropName = subFieldIdep.getDisplayName().getLocaleValue();
				}
				this.getModel().setValue("bdpropname", bdPropName, newIndex);
				this.getModel().setValue("bdentity", propEntNum, newIndex);
				this.getModel().setValue("bddatarule", dataRuleId, newIndex);
			}
		}
		
		this.getModel().endInit();
	}

}
