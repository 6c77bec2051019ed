package kd.bos.permission.formplugin.plugin;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.query.ChoiceFieldPageCustomQuery;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 用户直接授权插件：处理字段权限、数据权限以及左侧组织列表的选择。
 */
public class UserDirectAssignPermPlugin extends AssignPermPlugin implements IBillPlugin, TreeNodeQueryListener {
	private static final Log logger = LogFactory.getLog(UserDirectAssignPermPlugin.class);
	/**
	 * 当前的维度类型（组织形态）
	 */
	private String curCtrlType = null;

	/**
	 * 直接授权下不额外保存数据规则，直接返回成功
	 *
	 * @param userId
	 *            操作用户
	 * @return 始终为 true
	 */
	protected boolean saveDataRule(Long userId) {
		// Nothing is saved here, so a save never fails at this step.
		return true;
	}

	/**
	 * 清除所有权限缓存
	 *
	 * @param userId
	 *            操作用户
	 */
	protected void reloadCache(Long userId) {
		// This clears every permission cache, not only this user's; userId is not used.
		CacheMrg.clearAllCache();
	}

	/**
	 * 根据组织id按需判断是否已经存在于当前的分录中的一种通用方式
	 *
	 * @param strDimObjId
	 *            组织id
	 * @return 是否存在
	 */
	protected boolean checkIfExistInDimObjEntryGrid(String strDimObjId) {
		String[] allDimObjIds = getAllDimObjIdsList().toArray(new String[0]);
		for (String temp : allDimObjIds) {
			// Ids are compared as strings. A null argument never matches.
			if (temp.equals(strDimObjId)) {
				return true;
			}
		}
		return false;
	}
	// ----------------字段权限begin--------------------

	/**
	 * 单选左侧列表后刷新字段权限列表
	 *
	 * @param dimObjId
	 *            组织id
	 * @param cacheKey
	 *            当前焦点实体的缓存标识
	 */
	private void refreshFieldPermList(Long dimObjId, String cacheKey) {
		String[] entityInfo = getFocusEntityInfo(cacheKey);
		// The array must hold the app id at index 0 and the entity number at index 1.
		if (entityInfo == null || entityInfo.length == 0) {
			return;
		}
		String appId = entityInfo[0];
		String entityNum = entityInfo[1];
		String entityKey = entityNum + '@' + appId;

		// 记录是否有更改
		boolean dataChanged = this.getModel().getDataChanged();
		this.clearAllEntryRow("list_fieldperm");
		if (entityKey != null) {

			// 用户策略-直接创建策略增加缓存
			Map<String, Map<String, List<Map<String, String>>>> fieldPermCache = getFieldPermInfoFromCache();
			// This is a cache miss when there is no map, no entry for the org, or no entry for the
			// entity key. If the database has no rules or the metadata fails to load, no entry is
			// created, so the next selection queries again.
			if (CollectionUtils.isEmpty(fieldPermCache) || fieldPermCache.get(String.valueOf(dimObjId)) == null
					|| fieldPermCache.get(String.valueOf(dimObjId)).get(entityKey) == null) {
				fieldPermCache = getFieldPermInfoFromData(fieldPermCache, entityKey, dimObjId);
				// 将从数据库里读出的字段策略放到缓存中
				setFieldPermInfoToCache(fieldPermCache);
			}

			// This can be null when nothing was found for this org.
			Map<String, List<Map<String, String>>> entityCache = fieldPermCache.get(String.valueOf(dimObjId));

			fillFieldPermListByInfo(entityKey, entityCache);

		}
		// 原本没有更改时，恢复未更改的标记
		if (!dataChanged) {
			this.setDataChanged(false);
		}
	}

	/**
	 * @Description 从数据库获取当前用户+当前组织+某个实体的字段权限
	 * @param fieldPermCache
	 *            缓存-用户策略分录数据
	 * @param entityKey
	 *            实体标识
	 * @param dimObjId
	 *            组织
	 **/
	private Map<String, Map<String, List<Map<String, String>>>> getFieldPermInfoFromData(
			Map<String, Map<String, List<Map<String, String>>>> fieldPermCache, String entityKey, Long dimObjId) {
		if (StringUtils.isNotEmpty(entityKey)) {
			List<String> entityKeys = new ArrayList<>(1);
			entityKeys.add(entityKey);
			return getFieldPermInfoFromData(fieldPermCache, entityKeys, dimObjId);
		}
		return fieldPermCache;
	}

	/**
	 * @Description 从数据库获取当前用户+当前组织+某些实体的字段权限
	 * @param fieldPermCache
	 *            缓存-用户策略分录数据
	 * @param entityKeys
	 *            实体标识列表
	 * @param dimObjId
	 *            组织
	 **/
	private Map<String, Map<String, List<Map<String, String>>>> getFieldPermInfoFromData(
			Map<String, Map<String, List<Map<String, String>>>> fieldPermCache, List<String> entityKeys, Long dimObjId) {
		// An empty or null key list returns the given map unchanged, possibly null.
		if (CollectionUtils.isEmpty(entityKeys)) {
			return fieldPermCache;
		}

		if (fieldPermCache == null) {
			fieldPermCache = new HashMap<>();
		}
		DynamicObject userObj = (DynamicObject) this.getModel().getValue("user");
		Long userId = userObj.getLong("id");
		String selFields = new StringBuilder("fieldperm.fieldrule.fieldname").append(',')
				.append("fieldperm.fieldrule.entitytype").append(',').append("fieldperm.fieldrule.bizapp")
				.append(',').append("fieldperm.fieldrule.rowcondition").toString();
		// The query is not filtered by entity. It loads every field rule for this user, org and
		// org form once. Each entity then picks its own rows in memory by entitytype and bizapp.
		QFilter[] qFilter = new QFilter[] {
				// 用户
				new QFilter("user", "=", userId),
				// 组织
				new QFilter("org", "=", dimObjId),
				// 组织形态
				new QFilter("dimtype", "=", curCtrlType) };

		DynamicObjectCollection fieldRule = QueryServiceHelper
				.query("perm_userfieldperm", selFields, qFilter);
		if (fieldRule == null || fieldRule.size() == 0) {
			return fieldPermCache;
		}
		for (String entityKey : entityKeys) {
			// 获取该实体所有字段信息
			String entityNum = entityKey.substring(0, entityKey.indexOf('@'));
			String appId = entityKey.substring(entityKey.indexOf('@') + 1);
			// Concatenating a null entity number gives the text "null", so such keys are skipped
			// here.
			if (StringUtils.isEmpty(entityNum) || "null".equals(entityNum)) {
				continue;
			}

			MainEntityType met;
			try {
				// When metadata fails to load, this is logged at info level and the entity is
				// skipped, so it gets no cache entry.
				met = EntityMetadataCache.getDataEntityType(entityNum);
			} catch (Exception e) {
				// 元数据查询失败时写入日志并跳过该实体
				logger.info(ResManager.loadKDString("请注意：%s 的元数据信息可能有问题，此处暂且跳过不处理", "UserDirectAssignPermPlugin_23",
						"bos-permission-formplugin", new Object[] { entityNum }));
				continue;
			}

			List<Map<String, String>> fieldInfoList = new ChoiceFieldPageCustomQuery().parseProperty(met);
			Map<String, List<Map<String, String>>> entityMap = fieldPermCache.get(String.valueOf(dimObjId));
			if (entityMap == null) {
				entityMap = new HashMap<>();
				fieldPermCache.put(String.valueOf(dimObjId), entityMap);
			}

			// Rows are appended to any existing list rather than replacing it.
			// refreshFieldPermList calls this only when the org has no entry for the entity key,
			// so rules are not duplicated.
			List<Map<String, String>> fieldPermInfoList = entityMap.computeIfAbsent(entityKey, k -> new ArrayList<>());

			Iterator<DynamicObject> fieldRowIterator = fieldRule.iterator();
			while (fieldRowIterator.hasNext()) {
				DynamicObject fieldRow = fieldRowIterator.next();
				String tempEntityNum = fieldRow.getString("fieldperm.fieldrule.entitytype");
				String tempAppId = fieldRow.getString("fieldperm.fieldrule.bizapp");
				if (entityNum.equals(tempEntityNum) && appId.equals(tempAppId)) {

					String fieldNum = fieldRow.getString("fieldperm.fieldrule.fieldname");
					// 增加以循环方式获取字段实际的名称
					String fieldName = findFieldName(fieldInfoList, fieldNum);

					// 是否行过滤的策略
					String rowCondition = fieldRow.getString("fieldperm.fieldrule.rowcondition");
					String notAllowQuery = null;
					String notAllowEdit = null;

					// 10不允许此字段的查询和编辑，20允许此字段的查询但不允许编辑，0允许此字段的查询与编辑
					if ("10".equals(rowCondition)) {
						notAllowQuery = "true";
						notAllowEdit = "true";
					} else if ("20".equals(rowCondition)) {
						notAllowQuery = "false";
						notAllowEdit = "true";
					} else if ("0".equals(rowCondition)) {
						notAllowQuery = "false";
						notAllowEdit = "false";
					} else if (rowCondition == null) {
						// 默认查询和查看按钮全部勾选上
						notAllowQuery = "false";
						notAllowEdit = "false";
					}

					Map<String, String> fieldInfoMap = new HashMap<>();
					fieldInfoMap.put("fieldperm_fieldnum", fieldNum);
					fieldInfoMap.put("fieldperm_fieldname", fieldName);
					fieldInfoMap.put("fieldperm_rowcondition", rowCondition);
					fieldInfoMap.put("fieldperm_not_allow_query", notAllowQuery);
					fieldInfoMap.put("fieldperm_not_allow_edit", notAllowEdit);
					fieldPermInfoList.add(fieldInfoMap);

					// Removing a matched row means later entity keys scan fewer rows. A row
					// matches only one entity number and app pair, so no other key loses data. The
					// query result is consumed by this loop and must not be reused afterwards.
					fieldRowIterator.remove();
				}
			}
		}

		return fieldPermCache;
	}

	@Override
	protected void fillFieldPermListBySelField(Map<String, Object> map) {
		Long dimObjId = getCurSelDimObjId();
		// 用户策略-直接创建策略增加缓存
		Map<String, Map<String, List<Map<String, String>>>> fieldPermCache = getFieldPermInfoFromCache();

		// A new map is used when the org has none. It is written back after the fill, so the org
		// entry exists from then on.
		Map<String, List<Map<String, String>>> dimObjMap = fieldPermCache.get(String.valueOf(dimObjId));
		if (dimObjMap == null) {
			dimObjMap = new HashMap<>();
		}

		// The cache key is per org. For example, org 100 gives "tree_fieldperm$100".
		String cacheKey = new StringBuilder("tree_fieldperm").append('$').append(dimObjId)
				.toString();
		map.put("orgId", dimObjId);
		fillFieldPermListByEntityCache(map, cacheKey, dimObjMap);

		fieldPermCache.put(String.valueOf(dimObjId), dimObjMap);
		// 将字段策略写回缓存
		setFieldPermInfoToCache(fieldPermCache);

		// 记录有可能改变的左侧列表的组织id
		List<Object> leftSelDimIds = getLeftSelDimIds();

		signMayChangedDimId(leftSelDimIds, getPageCache().getPageId());

	}

	/**
	 * 直接策略的菜单的字段列表删除字段策略数据
	 *
	 * @param forDelFields
	 *            待删除的字段
	 */
	protected void delFieldPermListBySelField(List<String> forDelFields) {

		Long dimObjId = getCurSelDimObjId();
		// 用户策略-直接创建策略增加缓存
		Map<String, Map<String, List<Map<String, String>>>> fieldPermCache = getFieldPermInfoFromCache();

		Map<String, List<Map<String, String>>> dimObjMap = fieldPermCache.get(String.valueOf(dimObjId));
		if (dimObjMap == null) {
			dimObjMap = new HashMap<>();
		}

		String cacheKey = new StringBuilder("tree_fieldperm").append('$').append(dimObjId)
				.toString();
		delFieldPermListByEntityCache(forDelFields, dimObjId, cacheKey, dimObjMap);

		fieldPermCache.put(String.valueOf(dimObjId), dimObjMap);
		// 将字段策略写回缓存
		setFieldPermInfoToCache(fieldPermCache);

	}

	@Override
	protected void modifyFieldPermCache(String appId, String entityNum, String fieldNum, String entryFieldKey,
			Object value) {

		Long dimObjId = getCurSelDimObjId();
		// 用户策略-直接创建策略增加缓存
		Map<String, Map<String, List<Map<String, String>>>> fieldPermCache = getFieldPermInfoFromCache();
		Map<String, List<Map<String, String>>> dimObjMap = fieldPermCache.get(String.valueOf(dimObjId));

		if (dimObjMap == null) {
			dimObjMap = new HashMap<>();
		}

		String entityKey = entityNum + '@' + appId;
		modifyFieldPermCacheByEntity(dimObjMap, entityKey, fieldNum, entryFieldKey, value);

		fieldPermCache.put(String.valueOf(dimObjId), dimObjMap);
		// 将字段策略写回缓存
		setFieldPermInfoToCache(fieldPermCache);

	}

	// ---------------字段权限end---------------

	// ----------------数据权限begin---------------------

	/**
	 * 记录之前的数据权限
	 */
	@Override
	protected void recordPreviousDataPerm() {
		// 如果租户不启用老数据权限，则不进行此处理
		if (!hasEnableOldDataRule) {
			return;
		}

		String previousFocusNodeId = permPageCacheUtil.get("pagecache_dataperm_previous_focusNode");
		String previousSelDimObjId = permPageCacheUtil.get("pagecache_dataperm_previous_orgId");

		// Only entity nodes carry data rules; other focus nodes are ignored.
		if (previousFocusNodeId != null && previousFocusNodeId.contains("#entity")) {
			// 取出工作区的规则以及规则状态
			String dataPermCache = permPageCacheUtil.get("dataPermCache");
			if (StringUtils.isEmpty(dataPermCache)) {
				return;
			}

			Map<String, Map<String, Object>> ruleMap = (Map<String, Map<String, Object>>) SerializationUtils
					.fromJsonString(dataPermCache, Map.class);

			Long dimObjId = getCurSelDimObjId();
			String strDimObjId = String.valueOf(dimObjId);
			// 缓存中没有之前的组织id时，用当前选择的组织补上
			if (StringUtils.isEmpty(previousSelDimObjId)) {
				previousSelDimObjId = strDimObjId;
			}

			Map<String, Object> dimObjRuleMap = ruleMap.get(previousSelDimObjId);
			if (dimObjRuleMap == null) {
				dimObjRuleMap = new HashMap<>();
			}

			// The org id is stored as a one-element array under the key "orgId".
			dimObjRuleMap.put("orgId", new String[] { previousSelDimObjId });

			// 检查并更新数据权限状态标识
			checkAndUpdateDataPermStatus(previousFocusNodeId, dimObjRuleMap);
		}
	}

	@Override
	protected void recordDataPermToCache(String focusNodeId, String dataPermJson, String dataStatus, String dimObjId) {
		// This expects "dataPermCache" to already hold a JSON map. initializeDataPermCache stores
		// an empty one when it is absent.
		String jsonRuleMap = permPageCacheUtil.get("dataPermCache");

		// (公共参数)保存之前，数据权限的规则缓存
		Map<String, Map<String, String[]>> ruleMap = (Map<String, Map<String, String[]>>) SerializationUtils
				.fromJsonString(jsonRuleMap, Map.class);

		String strDimObjId = String.valueOf(getCurSelDimObjId());
		Map<String, String[]> dimObjRuleMap = null;
		// A non-empty dimObjId argument takes precedence over the org currently selected in the
		// left list.
		if (StringUtils.isNotEmpty(dimObjId)) {
			dimObjRuleMap = ruleMap.get(dimObjId);
		} else {
			dimObjRuleMap = ruleMap.get(strDimObjId);
		}

		// 按照组织单独存储各个组织的缓存
		if (dimObjRuleMap == null) {
			dimObjRuleMap = new HashMap<>();
		}

		// 修改当前实体的规则并且写到缓存中
		String realFocusNodeId = getRealPreviousFoucusNodeId(focusNodeId);

		// Each entity node stores a two-element array: the rule JSON, then its status.
		dimObjRuleMap.put(realFocusNodeId, new String[] { dataPermJson, dataStatus });
		if (StringUtils.isNotEmpty(dimObjId)) {
			ruleMap.put(dimObjId, dimObjRuleMap);
		} else {
			ruleMap.put(strDimObjId, dimObjRuleMap);
		}

		permPageCacheUtil.put("dataPermCache", SerializationUtils.toJsonString(ruleMap));
	}

	// 现在公共参数的缓存，每个组织有一项
	@Override
	protected Map<String, Object> loadAllEntityDataPermFromPageCache() {
		Map<String, Map<String, Object>> ruleMap = loadAllDimObjDataPermFromPageCache();
		Long dimObjId = getCurSelDimObjId();
		String strDimObjId = String.valueOf(dimObjId);
		Map<String, Object> dimObjRuleMap = null;
		// This returns null when nothing is cached or the current org has no entry.
		if (ruleMap != null) {
			dimObjRuleMap = ruleMap.get(strDimObjId);
		}
		return dimObjRuleMap;
	}

	protected Map<String, Map<String, Object>> loadAllDimObjDataPermFromPageCache() {
		String jsonRuleMap = permPageCacheUtil.get("dataPermCache");
		Map<String, Map<String, Object>> ruleMap = null;
		if (StringUtils.isNotEmpty(jsonRuleMap)) {
			ruleMap = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(jsonRuleMap, Map.class);
		}
		return ruleMap;
	}

	@Override
	protected String loadDataPermFromDb(String focusNodeId) {
		Long userId = ((DynamicObject) this.getModel().getValue("user")).getLong("id");
		Long dimObjId = getCurSelDimObjId();
		// An empty focus node returns null before any query runs.
		if (StringUtils.isEmpty(focusNodeId)) {
			return null;
		}
		String entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(focusNodeId);
		String appId = AllFuncPermTreeUtil.getAppIdFromNodeId(focusNodeId);

		String entityKey = entityNum + '@' + appId;
		StringBuilder sbSelFields = new StringBuilder("dataperm");
		// This loads all data permission records of the user in this org, for every entity.
		// Filtering to the focused entity is done by queryDataPermDetailById with the entityKey.
		DynamicObject[] arrUserDataPerm = BusinessDataServiceHelper.load(
				"perm_userdataperm", sbSelFields.toString(),
				new QFilter[] { new QFilter("user", "=", userId),
						new QFilter("org", "=", dimObjId) });
		if (arrUserDataPerm == null || arrUserDataPerm.length == 0 || arrUserDataPerm[0] == null) {
			return null;
		}
		List<String> dataPermIds = new ArrayList<String>(arrUserDataPerm.length);
		for (DynamicObject userDataPerm : arrUserDataPerm) {
			String dataPermId = userDataPerm.getString("dataperm");

			dataPermIds.add(dataPermId);
		}

		String filterConditionJson = queryDataPermDetailById(dataPermIds, entityKey);
		return filterConditionJson;
	}

	@Override
	protected void initializeDataPermCache() {
		// 如果租户不启用老数据权限，则不进行此处理
		if (!hasEnableOldDataRule) {
			return;
		}

		// This ensures the page cache always holds a parsable map, which later readers deserialize
		// directly. A cache that already parses is left unchanged.
		String jsonRuleMap = permPageCacheUtil.get("dataPermCache");
		Map<String, Map<String, String[]>> ruleMap = null;
		// 不存在，则新建一个
		if (StringUtils.isEmpty(jsonRuleMap)) {
			ruleMap = new HashMap<>();
			permPageCacheUtil.put("dataPermCache", SerializationUtils.toJsonString(ruleMap));
			return;
		}
		ruleMap = (Map<String, Map<String, String[]>>) SerializationUtils.fromJsonString(jsonRuleMap, Map.class);
		if (ruleMap == null) {
			ruleMap = new HashMap<>();
			permPageCacheUtil.put("dataPermCache", SerializationUtils.toJsonString(ruleMap));
			return;
		}
	}

	// ---------------------数据权限end-------------------------

	// ----------------------公共动态方法 start--------------------------

	/**
	 * 是否已经选择多个的左侧菜单
	 *
	 * @return 左侧列表选中多于一行时为 true
	 */
	private boolean ifBatchAddPermMode() {
		EntryGrid eg = this.getControl("orglist");
		int[] rows = eg.getSelectRows();
		// This is true only when two or more rows are selected. A single selection or none gives
		// false.
		if (rows != null && rows.length > 1) {
			return true;
		}
		return false;
	}

	/**
	 * 直接策略下，获取左侧列表选择的组织id
	 *
	 * @return 选中行的组织id
	 */
	private List<Object> getLeftSelDimIds() {
		EntryGrid eg = this.getControl("orglist");
		int[] rowIndexs = eg.getSelectRows();
		// This assumes getSelectRows returns an array. Ids follow the selection order of the grid
		// rows.
		int length = rowIndexs.length;
		List<Object> dimIds = new ArrayList<>(length);
		for (int index = 0; index < length; index++) {
			Object dimId = this.getModel().getValue("org_id", rowIndexs[index]);
			dimIds.add(dimId);
		}
		return dimIds;
	}

	/**
	 * 获取当前有可能改变的组织id
	 *
	 * @return 按 pageId 记录的组织id集合，没有时为空集合
	 */
	public static Set<String> getMayChangedDimId(String pageId) {
		// The key is per page. For example, page "p1" reads "directMayChangedDimId_p1" from the
		// user direct function permission cache type.
		String mayChangedDimIdPageCacheKey = "directMayChangedDimId_" + pageId;
		String removeLeftDimIdStr = CacheMrg.getCache(CacheMrg.getType4UserDirectFunPerm(),
				mayChangedDimIdPageCacheKey);
		if (StringUtils.isNotEmpty(removeLeftDimIdStr)) {
			return (Set<String>) SerializationUtils.fromJsonString(removeLeftDimIdStr, Set.class);
		}
		// When nothing is recorded, an empty set is returned rather than null.
		return new HashSet<String>(1);
	}


	// ----------------------公共动态方法 end--------------------------

}
