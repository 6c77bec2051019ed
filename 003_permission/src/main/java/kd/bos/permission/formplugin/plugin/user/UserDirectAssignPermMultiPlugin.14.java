package kd.bos.permission.formplugin.plugin.user;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewEvent;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.AssignPermCacheUtil;
import kd.bos.permission.formplugin.util.FuncPermTreeUtil;
import kd.bos.util.StringUtils;

/**
 * 
 * <p>
 * Description:用户直接分配权限插件
 * </p>
 */
@SuppressWarnings("all")
public class UserDirectAssignPermMultiPlugin extends AbstractFormPlugin
		implements IBillPlugin, TreeNodeQueryListener, TreeNodeClickListener, TabSelectListener, RowClickEventListener,
		BeforeF7SelectListener, BeforeQuickAddNewListener, SearchEnterListener {

	private FuncPermTreeUtil funcPermTreeUtil;
	private AssignPermCacheUtil assignPermCacheUtil;

	private boolean hasEnableOldDataRule;
	
	/**
	 * Builds the F7 list filter for each base-data field of the form. The entity number comes from
	 * the last clicked data-rule node and stays "" when no node has been clicked.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		Object source = evt.getSource();
		if (source instanceof BasedataEdit) {
			BasedataEdit bd = (BasedataEdit) source;
			String fieldKey = bd.getFieldKey();
			String nodeId = (String) getPageCache().get("lastClickDataRuleNode");
			String entityNum = "";
			if (StringUtils.isNotEmpty(nodeId)) {
				String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
				entityNum = nodeInfoArr[1];
			}
			if ("user".equals(fieldKey)) {
				// 排除机器人和管理员
				List<QFilter> qList = new ArrayList(10);
				QFilter qFilter = new QFilter("id", "!=", Long.valueOf(1L));
				qList.add(qFilter);
				// Filters added to qList here remain in force when the cached user filters below
				// are appended.
				qList.add(new QFilter("id", "not in", PermCommonUtil.getRobotIds()));
				((ListShowParameter) evt.getFormShowParameter())
						.setListFilterParameter(new ListFilterParameter(qList, null));
				evt.getFormShowParameter().setCustomParam("isOrgBaseAdmin", Boolean.valueOf(true));
				if ((evt.getFormShowParameter() instanceof ListShowParameter)) {
					// 使用缓存中自定义的人员过滤条件
					String userQFilterCache = (String) getPageCache().get("CustomQFilter_UserIds");
					// A cached serialized QFilter takes precedence: when present, the cached
					// user-id list below is never applied.
					if (StringUtils.isNotEmpty(userQFilterCache)) {
						QFilter userQFilter = QFilter.fromSerializedString(userQFilterCache);
						qList.add(userQFilter);
						((ListShowParameter) evt.getFormShowParameter())
								.setListFilterParameter(new ListFilterParameter(qList, null));
						return;
					}
					// 使用缓存中自定义的人员id列表
					String customUserIds = (String) getPageCache().get("CustomFilter_UserIds");
					if (StringUtils.isNotEmpty(customUserIds)) {
						// Ids are cached as strings, so each is parsed to Long before building the
						// "in" filter.
						List<String> strUserIdList = SerializationUtils.fromJsonString(customUserIds, List.class);
						List<Long> userIdList = new ArrayList<Long>(strUserIdList.size());
						for (Object strUserId : strUserIdList) {
							userIdList.add(Long.parseLong(strUserId.toString()));
						}
						qList.add(new QFilter("id", "in", userIdList));
						((ListShowParameter) evt.getFormShowParameter())
								.setListFilterParameter(new ListFilterParameter(qList, null));
						return;
					}
				}
			} else if ("permitem".equals(fieldKey)) {
				// Permission items already chosen in datarule_entry are removed, so each item can
				// be picked only once per entity.
				Set<String> permItems = new HashSet(EntityMetadataCache.getPermissionItems(entityNum));

				EntryGrid eg = (EntryGrid) getControl("datarule_entry");
				DynamicObject[] col = eg.getEntryData().getDataEntitys();
				for (DynamicObject o : col) {
					if (o != null) {
						permItems.remove(o.getString("permitem_id"));
					}
				}

				List<QFilter> qList = new ArrayList();
				QFilter q = new QFilter("id", "in", permItems);
				qList.add(q);
				((ListShowParameter) evt.getFormShowParameter())
						.setListFilterParameter(new ListFilterParameter(qList, null));
			} else if ("datarule".equals(fieldKey)) {
				List<QFilter> qList = new ArrayList();
				QFilter q1 = new QFilter("isdetail", "=", "1");
				qList.add(q1);
				QFilter q3 = new QFilter("entity", "=", entityNum);
				qList.add(q3);
				((ListShowParameter) evt.getFormShowParameter())
						.setListFilterParameter(new ListFilterParameter(qList, null));
			} else if ("bddatarule".equals(fieldKey)) {
				List<QFilter> qList = new ArrayList();
				QFilter q1 = new QFilter("isdetail", "=", "1");
				qList.add(q1);
				int index = getModel().getEntryCurrentRowIndex("bddatarule_entry");
				DynamicObject bdObj = (DynamicObject) getModel().getValue("bdentity", index);
				// With no base-data entity on the current row the list opens without the isdetail
				// and entity filters.
				if (bdObj == null) {
					return;
				}
				String bdPropEntNum = bdObj.getPkValue().toString();
				QFilter q3 = new QFilter("entity", "=", bdPropEntNum);
				qList.add(q3);
				((ListShowParameter) evt.getFormShowParameter())
						.setListFilterParameter(new ListFilterParameter(qList, null));
			}
		}
	}

	@Override
	public void beforeQuickAddNew(BeforeQuickAddNewEvent evt) {
		Object source = evt.getSource();
		if ((source instanceof BasedataEdit)) {
			BasedataEdit bd = (BasedataEdit) source;
			String fieldKey = bd.getFieldKey();
			String nodeId = (String) getPageCache().get("lastClickDataRuleNode");
			String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);

			String entityNum = nodeInfoArr[1];
			if ("datarule".equals(fieldKey)) {
				evt.getShowParameter().getCustomParams().put("DataRule_treeSelected", entityNum);
			} else if ("bddatarule".equals(fieldKey)) {
				int index = getModel().getEntryCurrentRowIndex("bddatarule_entry");
				DynamicObject bdObj = (DynamicObject) getModel().getValue("bdentity", index);
				if (bdObj == null) {
					return;
				}
				String bdPropEntNum = bdObj.getPkValue().toString();
				evt.getShowParameter().getCustomParams().put("DataRule_treeSelected", bdPropEntNum);
			}
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// Closing is cancelled and a confirm with callback id "continue_close" is shown when
		// either the model flag or any dimension has pending changes. release() runs only when
		// nothing changed.
		Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();
		boolean dataChange = (Boolean) getModel().getValue("datachangeflag");
		if (dataChange || !dimDataChangeSet.isEmpty()) {
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_close", this);
			getView().showConfirm(ResManager.loadKDString("数据已经改变，是否继续退出？",
					"UserDirectAssignPermMultiPlugin_31", "bos-permission-formplugin", new Object[0]),
					MessageBoxOptions.YesNo, confirmCallBacks);
			e.setCancel(true);
		} else {
			release();
		}
	}

	/**
	 * Writes the data-permission filter grid back into the per-dimension cache for the last
	 * clicked entity node. It runs only when the old data rule is enabled and exactly one
	 * dimension is in scope.
	 */
	private void needUpdateDataPermPageCache(String sourceKey,
			Map<String, Map<String, String>> assignPermCurInfoMap) {
		if (!hasEnableOldDataRule) {
			return;
		}
		String lastClickDataPermNode = (String) getPageCache().get("lastClickDataPermNode");
		// 权限项界面当前没有选中的列表项
		if (StringUtils.isEmpty(lastClickDataPermNode)) {
			return;
		}
		// 如果参数中的维度缓存key为空，则从页面缓存中获取上次点击的缓存key
		if (StringUtils.isEmpty(sourceKey)) {
			sourceKey = (String) getPageCache().get("lastEntryRowClick");
		}
		// 没有维度缓存key或不是单个维度时，页面不进行任何处理
        if (sourceKey == null || sourceKey.contains(",")) {
            return;
        }

		if (assignPermCurInfoMap == null) {
			assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
		}

		// 获取当前分配维度数据权限分配缓存
		Map<String, String> curDataPerm = assignPermCurInfoMap.get("tree_dataperm");
        Map<String, String> dimCurDataPerm = SerializationUtils.fromJsonString(curDataPerm.get(sourceKey), Map.class);

		// 分配维度变更权限集合缓存数据
		Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();
		// 数据权限变更的维度
		Set<String> changeDataPermDimSet = assignPermCacheUtil.getChangeDataPermDimSet();

		// 权限设置错误信息缓存
		Map<String, Map<String, String>> dataPermSettingErrorMap = assignPermCacheUtil.getDataPermSettingErrorMap();

		// 从控件模型中获取过滤控件
		FilterGrid filterGrid = (FilterGrid) getControl("filtergrid_dataperm");
        FilterCondition fc = filterGrid.getFilterGridState().getFilterCondition();
		
		String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", lastClickDataPermNode);
		String entityNumber = nodeInfoArr[1];
		boolean errorSettingChange = false;
		// Errors are kept per dimension key, then per entity node.
		Map<String, String> entityDataPermSettingError = dataPermSettingErrorMap.computeIfAbsent(sourceKey, k -> new HashMap<>(16));
		Map<String, String> entityNumNameMap = funcPermTreeUtil.getEntityNumNameMap();
		try {
			// A failing validation does not stop the save: the condition is still cached and only
			// an error entry is recorded.
			PermCommonUtil.validateFilterCondition(entityNumber, fc);
			// 校验成功，可能需要删除之前的数据权限设置错误数据
			if (entityDataPermSettingError.containsKey(lastClickDataPermNode)) {
				entityDataPermSettingError.remove(lastClickDataPermNode);
				if (CollectionUtils.isEmpty(entityDataPermSettingError)) {
					// A dimension with no remaining errors is dropped, so the error map never
					// holds empty entries.
					dataPermSettingErrorMap.remove(sourceKey);
				}
				errorSettingChange = true;
			}
		} catch (Exception e) {
			// 校验失败，记录到数据权限错误信息中
			Map<String, String> dimInfoMap = assignPermCacheUtil.getDimInfoMap();
			String message = e.getMessage();
			// The dimension name is the second comma field of the dim info. The type name is the
			// second "|" segment of the current tab key.
			String dimName = dimInfoMap.get(sourceKey).split(",")[1];
            String dimTypeName = ((Tab)getControl("dimtab")).getCurrentTab().split("\\|")[1];
			String entityName = entityNumNameMap.get(entityNumber);
			// Stored as "dimTypeName|dimName|entityName|message".
			entityDataPermSettingError.put(lastClickDataPermNode, String.join("|", dimTypeName, dimName, entityName, message));
			errorSettingChange = true;
		}

		List<SimpleFilterRow> filterRowList = fc.getFilterRow();
		// A filter with no rows is stored as a single space instead of serialized JSON.
		String newValue = " ";
		if (!CollectionUtils.isEmpty(filterRowList)) {
			newValue = SerializationUtils.toJsonString(fc);
		}

		dimCurDataPerm.put(lastClickDataPermNode, newValue);
		curDataPerm.put(sourceKey, SerializationUtils.toJsonString(dimCurDataPerm));

		// 更新分配维度当前数据权限
		getPageCache().putBigObject("assignPermCurInfoMap", SerializationUtils.toJsonString(assignPermCurInfoMap));

		Map<String, String> newCacheData = new HashMap(16);
		changeDataPermDimSet.add(sourceKey);
		newCacheData.put("changeDataPermDimSet", SerializationUtils.toJsonString(changeDataPermDimSet));

		dimDataChangeSet.add(sourceKey);
		newCacheData.put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
        // The error map is rewritten only when an entry was added or removed.
        if (errorSettingChange) {
        	newCacheData.put("dataPermSettingErrorMap", SerializationUtils.toJsonString(dataPermSettingErrorMap));
        }
		getPageCache().put(newCacheData);
	}

	private void clearDataPermFilterGrid() {
		if (!hasEnableOldDataRule) {
			return;
		}
		FilterGrid filterGrid = (FilterGrid) getControl("filtergrid_dataperm");
        FilterCondition filterCondition = new FilterCondition();
        filterGrid.SetValue(filterCondition);
		// 先设置空的过滤条件，再设置null以清空filtergrid上的过滤条件
		filterCondition = null;
		filterGrid.SetValue(filterCondition);
	}
	
	/**
	 * Merges the saved permission ids into the cached directly-assigned dimension info for every
	 * changed dimension.
	 */
	private void fillDimUserPermInfo(Map<String, Map<String, String>> updateDimUserPermMap) {
		// 分配维度变更权限集合缓存数据
		Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();
		
		Map<String, String> funcPermUpdateInfo = updateDimUserPermMap.get("tree_funcperm");
		Map<String, String> fieldPermUpdateInfo = updateDimUserPermMap.get("tree_fieldperm");
		Map<String, String> dataPermUpdateInfo = updateDimUserPermMap.get("tree_dataperm");
		
		// 从页面缓存中获取当前已经直接分配的维度信息：维度类型-》维度-》分配信息
		Map<String, Map<String, String>> userDirectAssignDim = SerializationUtils.fromJsonString(
				(String) this.getPageCache().get("pgcache_user_assign_dim_info"), Map.class);
		for (String sourceKey : dimDataChangeSet) {
			// 维度信息
			String[] dimInfo = sourceKey.split("\\|");
			String dimType = dimInfo[0];
			String dimId = dimInfo[1];
			// 获取当前维度类型下的分配权限信息
			Map<String, String> curDimTypeAssignInfo = userDirectAssignDim.get(dimType);
			// 获取之前分配信息
			String[] permInfoArr = curDimTypeAssignInfo.get(dimId).split(",");
			// 直接分配标识为0
			permInfoArr[2] = "0";
			String userPermId = permInfoArr[3];
			// 如果为空，就把功能权限id填入
			if (StringUtils.isEmpty(userPermId)) {
				userPermId = funcPermUpdateInfo.get(sourceKey);
				permInfoArr[3] = userPermId;
			}
			// 字段权限
			String userFieldPermId = fieldPermUpdateInfo.get(sourceKey);
			if (StringUtils.isNotNull(userFieldPermId)) {
				permInfoArr[4] = userFieldPermId;
			}
			// 数据权限
			String userDataPermId = dataPermUpdateInfo.get(sourceKey);
			if (StringUtils.isNotNull(userDataPermId)) {
				permInfoArr[5] = userDataPermId;
			}
			curDimTypeAssignInfo.put(dimId, String.join(",", permInfoArr));
		}
		// 清空数据修改标识
		this.getModel().setValue("datachangeflag", false);
		// 更新页面缓存中分配的维度信息
		getPageCache().put("pgcache_user_assign_dim_info", SerializationUtils.toJsonString(userDirectAssignDim));
	}


}
