package kd.bos.permission.formplugin.plugin.user;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.query.ChoiceFieldPageCustomQuery;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.AssignPermCacheUtil;
import kd.bos.util.StringUtils;

/**
 * Form plugin that tracks permission changes per dimension through AssignPermCacheUtil. It keeps
 * an original and a current snapshot of each permission tree in the page cache.
 */
public class UserDirectAssignPermMultiPlugin extends AbstractFormPlugin implements IBillPlugin, TreeNodeQueryListener,
		TreeNodeClickListener, TabSelectListener, RowClickEventListener, BeforeF7SelectListener,
		BeforeQuickAddNewListener, SearchEnterListener {

	/**
	 * clearCacheAfterSave reads every change set and snapshot from this field, so it must be
	 * non-null by then.
	 */
	private AssignPermCacheUtil assignPermCacheUtil;

	/**
	 * 保存后清除缓存
	 */
	private void clearCacheAfterSave() {
		// 数据变更情况
		Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();

		// 被新分配的维度
		Set<String> addDimSet = assignPermCacheUtil.getAddDimSet();
		// 被取消分配的维度
		Set<String> removeDimSet = assignPermCacheUtil.getRemoveDimSet();
		// 变更字段权限的维度
		Set<String> changeFieldPermDimSet = assignPermCacheUtil.getChangeFieldPermDimSet();
		// 取消分配字段权限的维度
		Set<String> removeFieldPermDimSet = assignPermCacheUtil.getRemoveFieldPermDimSet();
		// 变更Fps的维度
		Set<String> changeFpsDimSet = assignPermCacheUtil.getChangeFpsDimSet();
		// 取消Fps的维度
		Set<String> removeFpsDimSet = assignPermCacheUtil.getRemoveFpsDimSet();
		// 变更数据权限的维度
		Set<String> changeDataPermDimSet = assignPermCacheUtil.getChangeDataPermDimSet();
		// 取消数据权限的维度
		Set<String> removeDataPermDimSet = assignPermCacheUtil.getRemoveDataPermDimSet();
		// 变更数据规则的维度
		Set<String> changeDataRuleDimSet = assignPermCacheUtil.getChangeDataRuleDimSet();
		// 取消数据规则的维度
		Set<String> removeDataRuleDimSet = assignPermCacheUtil.getRemoveDataRuleDimSet();
		Map<String, String> newDataCache = new HashMap<>(16);

		// 原缓存Map,保存后清空
		Map<String, Map<String, String>> assignPermOriInfoMap = assignPermCacheUtil.getAssignPermOriInfoMap();
		// 当前缓存Map
		Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();

		// ==============================清除细粒度更新缓存,为下次保存做准备=============================
		// 数据变更,跟具体的维度有关
		dimDataChangeSet.clear();
		// Each set is cleared before it is serialized, so every key is written back as an empty
		// JSON array.
		newDataCache.put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
		// 新分配维度
		addDimSet.clear();
		newDataCache.put("addDimSet", SerializationUtils.toJsonString(addDimSet));
		// 取消分配维度
		removeDimSet.clear();
		newDataCache.put("removeDimSet", SerializationUtils.toJsonString(removeDimSet));
		Map<String, String> temp = new HashMap<>(16);
		String sourceKey = this.getPageCache().get("lastEntryRowClick");
		if (!StringUtils.isEmpty(sourceKey)) {
			// This must run before curPerm is cleared below, because curPermMap and curPerm are
			// the same map. Copying the selected rows first is what lets them survive the clear.
			Map<String, String> curPermMap = assignPermCurInfoMap.get("tree_funcperm");
			// The func-perm section splits this key on commas and keeps each part. The field, data
			// and rule sections use the whole string as one key.
			String[] sourceKeyArr = sourceKey.split(",");
			temp = new HashMap<>(sourceKeyArr.length);
			for (String rowInfo : sourceKeyArr) {
				// A key with no current entry is still stored, with a null value.
				temp.put(rowInfo, curPermMap.get(rowInfo));
			}
		}
		// All four tree maps must already exist in both the original and current maps, or these
		// lookups fail.
		Map<String, String> oriPerm = assignPermOriInfoMap.get("tree_funcperm");
		oriPerm.clear();
		Map<String, String> curPerm = assignPermCurInfoMap.get("tree_funcperm");
		curPerm.clear();
		// 只更新当前选中行的功能权限缓存信息
		oriPerm.putAll(temp);
		curPerm.putAll(temp);
		// ========================字段功能权限========================
		// 变更字段权限
		changeFieldPermDimSet.clear();
		newDataCache.put("changeFieldPermDimSet", SerializationUtils.toJsonString(changeFieldPermDimSet));
		// 删除字段权限
		removeFieldPermDimSet.clear();
		newDataCache.put("removeFieldPermDimSet", SerializationUtils.toJsonString(removeFieldPermDimSet));
		// 变更条目权限
		changeFpsDimSet.clear();
		newDataCache.put("changeFpsDimSet", SerializationUtils.toJsonString(changeFpsDimSet));
		// 删除条目权限
		removeFpsDimSet.clear();
		newDataCache.put("removeFpsDimSet", SerializationUtils.toJsonString(removeFpsDimSet));
		String flagBatchAssign = this.getPageCache().get("batchAssignFlag");

		Map<String, String> oriFieldPerm = assignPermOriInfoMap.get("tree_fieldperm");
		oriFieldPerm.clear();
		Map<String, String> curFieldPerm = assignPermCurInfoMap.get("tree_fieldperm");
		// In batch assign, no row is kept, so both snapshots end up empty.
		if (StringUtils.isEmpty(flagBatchAssign)) {
			// The selected row's value is read before the clear for the same reason. Clearing
			// first would lose it.
			String curDimCurFieldPermStr = curFieldPerm.get(sourceKey);
			// 只更新当前选中行的字段权限缓存信息
			curFieldPerm.clear();
			if (StringUtils.isNotEmpty(curDimCurFieldPermStr)) {
				curFieldPerm.put(sourceKey, curDimCurFieldPermStr);
				oriFieldPerm.put(sourceKey, curDimCurFieldPermStr);
			}
		} else {
			curFieldPerm.clear();
		}

		// ========================数据功能权限========================
		// 变更数据权限
		changeDataPermDimSet.clear();
		newDataCache.put("changeDataPermDimSet", SerializationUtils.toJsonString(changeDataPermDimSet));
		// 删除数据权限
		removeDataPermDimSet.clear();
		newDataCache.put("removeDataPermDimSet", SerializationUtils.toJsonString(removeDataPermDimSet));

		Map<String, String> oriDataPerm = assignPermOriInfoMap.get("tree_dataperm");
		oriDataPerm.clear();
		Map<String, String> curDataPerm = assignPermCurInfoMap.get("tree_dataperm");
		if (StringUtils.isEmpty(flagBatchAssign)) {
			String curDimDataPermStr = curDataPerm.get(sourceKey);
			if (StringUtils.isNotEmpty(curDimDataPermStr)) {
				// key=nodeId
				// value=ruleId
				Map<String, String> nodeDataPermMap = (Map) SerializationUtils.fromJsonString(curDimDataPermStr, Map.class);
				// 只更新当前选中行的数据缓存信息
				// 当前
				curDataPerm.clear();
				curDataPerm.put(sourceKey, SerializationUtils.toJsonString(nodeDataPermMap));
				// 原始
				Set<String> curDataPermDetail = new HashSet<>(16);
				for (Map.Entry<String, String> dataPerm : nodeDataPermMap.entrySet()) {
					// nodeId=entity#appId#entityNum
					String nodeId = dataPerm.getKey();
					String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
					String appId = nodeInfoArr[0];
					String entityNum = nodeInfoArr[1];
					// ruleId
					String rule = dataPerm.getValue();
					curDataPermDetail.add(appId + "|" + entityNum + "|" + rule);
				}
				oriDataPerm.put(sourceKey, SerializationUtils.toJsonString(curDataPermDetail));
			}
		} else {
			curDataPerm.clear();
		}

		// ========================数据规则========================
		// 变更数据规则
		changeDataRuleDimSet.clear();
		newDataCache.put("changeDataRuleDimSet", SerializationUtils.toJsonString(changeDataRuleDimSet));
		// 删除数据规则
		removeDataRuleDimSet.clear();
		newDataCache.put("removeDataRuleDimSet", SerializationUtils.toJsonString(removeDataRuleDimSet));

		Map<String, String> oriDataRule = assignPermOriInfoMap.get("tree_datarule");
		oriDataRule.clear();
		Map<String, String> curDataRule = assignPermCurInfoMap.get("tree_datarule");
		if (StringUtils.isEmpty(flagBatchAssign)) {
			String curDimDataRuleStr = curDataRule.get(sourceKey);
			// 只更新当前选中行的数据规则缓存信息
			curDataRule.clear();
			if (StringUtils.isNotEmpty(curDimDataRuleStr)) {
				curDataRule.put(sourceKey, curDimDataRuleStr);
				oriDataRule.put(sourceKey, curDimDataRuleStr);
			}
		} else {
			curDataRule.clear();
		}
		// 放入缓存
		this.getPageCache().putBigObject("assignPermOriInfoMap",
				SerializationUtils.toJsonString(assignPermOriInfoMap));
		this.getPageCache().putBigObject("assignPermCurInfoMap", SerializationUtils.toJsonString(assignPermCurInfoMap));
		this.getPageCache().put(newDataCache);
		// This resets the change flag so the form no longer counts as modified after saving.
		this.getModel().setValue("datachangeflag", false);
		CacheMrg.clearAllCache();
	}

	/**
	 * 获取实体字段对应的字段名
	 */
	private Map<String, String> getEntityFieldNameInfo(String entityNum) {
		MainEntityType met = EntityMetadataCache.getDataEntityType(entityNum);
		List<Map<String, String>> fieldInfoList = new ChoiceFieldPageCustomQuery().parseProperty(met);
		// If two entries share a field_id, the later one's name wins.
		Map<String, String> fieldInfoMap = new HashMap<>(fieldInfoList.size());
		for (Map<String, String> fieldMap : fieldInfoList) {
			String field_id = fieldMap.get("field_id");
			String field_name = fieldMap.get("field_name");
			fieldInfoMap.put(field_id, field_name);
		}
		return fieldInfoMap;
	}

	/**
	 * 获取选中的维度信息
	 * 
	 * @return String[] 维度名称, 维度类型
	 */
	private String[] getSelectedDimInfo() {
		EntryGrid eg = this.getControl("dim_entry");
		// At least one row must be selected, or the index below throws. Only the first selected
		// row is used.
		int[] selectRows = eg.getSelectRows();
		// 维度名称
		String dimName =
				((DynamicObject) getModel().getValue("dimname", selectRows[0])).getString("name");
		// 维度类型
		String dimTypeName = ((Tab) this.getControl("dimtab")).getCurrentTab().split("\\|")[1];

		return new String[] {dimName, dimTypeName};
	}

}
