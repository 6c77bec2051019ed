package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.model.AssignDataRulesInfo;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.permission.model.DataRulesDimAssignInfo;
import kd.bos.permission.model.DataRulesInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class DataRuleCache {

	/**
	 * <p>
	 * 获取数据规则方案
	 * </p>
	 * 
	 */
	public static DataRuleInfo[] queryDataRule(QFilter[] qfilters, StringBuilder processInfo) {
		// A local buffer is used when none is passed, so messages are then lost to the caller.
		// Every return path gives a non-null array, empty on failure.
		if (processInfo == null) {
			processInfo = new StringBuilder();
		}
		// 空值判断
		if (qfilters == null || qfilters.length == 0) {
			processInfo.append(ResManager.loadKDString("过滤条件不能为空。", "DataRuleCache_17",
					"bos-permission-cache", new Object[0]));
			return new DataRuleInfo[0];
		}

		StringBuilder selProps = new StringBuilder();
		selProps.append("bizapp").append(',').append("description").append(',').append("entity").append(',')
				.append("isdetail").append(',').append("rule").append(',').append("datarule").append(',')
				.append("permitem").append(',').append("propkey").append(',').append("propent").append(',')
				.append("propdatarule");

		// Copied into an ArrayList because the list from Arrays.asList is fixed-size, and the add
		// below would throw UnsupportedOperationException.
		List<QFilter> qFilterLists = new ArrayList(Arrays.asList(qfilters));
		// 只查询启用的
		qFilterLists.add(new QFilter("enable", "=", "1"));
		DynamicObject[] loadArr = BusinessDataServiceHelper.load("perm_datarule", selProps.toString(),
				qFilterLists.toArray(new QFilter[qFilterLists.size()]));
		if (loadArr == null || loadArr.length == 0) {
			processInfo.append(ResManager.loadKDString("查无数据。", "DataRuleCache_32",
					"bos-permission-cache", new Object[0]));
			return new DataRuleInfo[0];
		}

		List<DataRuleInfo> result = new ArrayList(loadArr.length);
		for (DynamicObject loadDataRuleObj : loadArr) {
			DataRuleInfo dri = new DataRuleInfo();

			String appId = loadDataRuleObj.getString("bizapp.id");
			if (StringUtils.isNotEmpty(appId)) {
				dri.setAppId(appId);
			}
			dri.setDescription(loadDataRuleObj.getString("description"));

			boolean isDetail = loadDataRuleObj.getBoolean("isdetail");

			dri.setDetail(loadDataRuleObj.getBoolean("isdetail"));

			String entityNum = loadDataRuleObj.getString("entity.id");
			if (StringUtils.isNotEmpty(entityNum)) {
				dri.setEntityNum(entityNum);
			}

			// The primary key must be a Long here, while the permission item key below is cast to
			// String.
			dri.setId((Long) loadDataRuleObj.getPkValue());

			dri.setName(loadDataRuleObj.getLocaleString("name"));
			dri.setNumber(loadDataRuleObj.getString("number"));

			// A detail rule carries its own filter JSON. Any other rule is a composite of detail
			// rules assigned per permission item and per base-data property.
			if (isDetail) {
				String ruleJson = loadDataRuleObj.getString("rule");
				if (StringUtils.isNotEmpty(ruleJson)) {
					FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(
							loadDataRuleObj.getString("rule"), FilterCondition.class);
					dri.setRule(filterCondition);
				}
			} else {
				DynamicObjectCollection permItemsDataRule = loadDataRuleObj
						.getDynamicObjectCollection("entryentity");
				if (!CollectionUtils.isEmpty(permItemsDataRule)) {
					List<DataRuleInfo.PermItemsDataRule> permItemsDataRuleList = new ArrayList(
							permItemsDataRule.size());
					for (DynamicObject row : permItemsDataRule) {
						DataRuleInfo.PermItemsDataRule pidr = new DataRuleInfo.PermItemsDataRule();

						DynamicObject permItemObj = row.getDynamicObject("permitem");
						if (permItemObj != null) {
							pidr.setPermItemId((String) permItemObj.getPkValue());
						}

						DynamicObject permItemDataRuleObj = row.getDynamicObject("datarule");
						DataRuleInfo permItemDataRuleInfo = new DataRuleInfo();
						if (permItemDataRuleObj != null) {
							boolean permItemDataRuleIsDetail = permItemDataRuleObj.getBoolean("isdetail");
							if (!permItemDataRuleIsDetail) {
								processInfo.append(ResManager.loadKDString("发现权限项分配的方案不是明细方案，可能数据有问题需要修复。",
										"DataRuleCache_33", "bos-permission-cache", new Object[0]));
								// A linked rule that is not a detail rule aborts the whole query:
								// the caller gets an empty array even for rules already built, and
								// the reason is in processInfo.
								return new DataRuleInfo[0];
							}
							boolean enableDataRule = permItemDataRuleObj.getBoolean("enable");
							if (!enableDataRule) {
								// A disabled linked rule drops the whole row, so its permission
								// item is not listed at all.
								continue;
							}
							permItemDataRuleInfo.setDetail(permItemDataRuleIsDetail);
							
							permItemDataRuleInfo.setNumber(permItemDataRuleObj.getString("number"));
							
							permItemDataRuleInfo.setId(permItemDataRuleObj.getLong("id"));
							
							permItemDataRuleInfo.setName(permItemDataRuleObj.getLocaleString("name"));

							permItemDataRuleInfo.setAppId(permItemDataRuleObj.getString("bizapp.id"));
							
							permItemDataRuleInfo.setDescription(permItemDataRuleObj.getString("description"));
							
							permItemDataRuleInfo.setEntityNum(permItemDataRuleObj.getString("entity.id"));
							permItemDataRuleInfo.setEnable(enableDataRule);

							String ruleJson = permItemDataRuleObj.getString("rule");
							
							if (StringUtils.isNotEmpty(ruleJson)) {
								FilterCondition filterCondition = (FilterCondition) SerializationUtils
										.fromJsonString(ruleJson, FilterCondition.class);
								
								permItemDataRuleInfo.setRule(filterCondition);
								
								pidr.setDataRule(permItemDataRuleInfo);
								
								// A row is listed only when its linked rule has a non-empty
								// filter. Rows with no linked rule or an empty rule JSON are
								// dropped, but a row with no permission item is kept with a null
								// item id.
								permItemsDataRuleList.add(pidr);
							}
						}
					}
					
					// Set even when every row was filtered out, leaving an empty list rather than
					// null.
					dri.setPermItemsDataRule(permItemsDataRuleList);
				}

				DynamicObjectCollection bdPropsDataRule = loadDataRuleObj
						.getDynamicObjectCollection("entryentity_prop");
				if (!CollectionUtils.isEmpty(bdPropsDataRule)) {
					List<DataRuleInfo.BdPropsDataRule> bdPropsDataRuleList = new ArrayList(bdPropsDataRule.size());
					for (DynamicObject row : bdPropsDataRule) {
						DataRuleInfo.BdPropsDataRule bpdr = new DataRuleInfo.BdPropsDataRule();
						
						bpdr.setPropKey(row.getString("propkey"));

						bpdr.setPropEntNum(row.getString("propent.id"));

						DynamicObject bdpropsDataRuleObj = row.getDynamicObject("propdatarule");
						DataRuleInfo bdPropsDataRuleInfo = new DataRuleInfo();
						if (bdpropsDataRuleObj != null) {
							boolean bdPropsDataRuleIsDetail = bdpropsDataRuleObj.getBoolean("isdetail");
							if (!bdPropsDataRuleIsDetail) {
								processInfo.append(ResManager.loadKDString("发现基础资料属性的方案不是明细方案，可能数据有问题需要修复。",
										"DataRuleCache_34", "bos-permission-cache", new Object[0]));
								// Same abort rule as for permission items: a non-detail property
								// rule discards every result built so far.
								return new DataRuleInfo[0];
							}
							boolean enableDataRule = bdpropsDataRuleObj.getBoolean("enable");
							if (!enableDataRule) {
								continue;
							}

							// Always true here, because non-detail rules returned above.
							bdPropsDataRuleInfo.setDetail(true);

							bdPropsDataRuleInfo.setNumber(bdpropsDataRuleObj.getString("number"));
							bdPropsDataRuleInfo.setId(bdpropsDataRuleObj.getLong("id"));
							bdPropsDataRuleInfo.setName(bdpropsDataRuleObj.getLocaleString("name"));
							bdPropsDataRuleInfo.setAppId(bdpropsDataRuleObj.getString("bizapp.id"));
							bdPropsDataRuleInfo.setDescription(bdpropsDataRuleObj.getString("description"));
							bdPropsDataRuleInfo.setEntityNum(bdpropsDataRuleObj.getString("entity.id"));
							bdPropsDataRuleInfo.setEnable(enableDataRule);

							String ruleJson = bdpropsDataRuleObj.getString("rule");
							if (StringUtils.isNotEmpty(ruleJson)) {
								FilterCondition filterCondition = (FilterCondition) SerializationUtils
										.fromJsonString(ruleJson, FilterCondition.class);
								bdPropsDataRuleInfo.setRule(filterCondition);
								bpdr.setDataRule(bdPropsDataRuleInfo);
								bdPropsDataRuleList.add(bpdr);
							}
						}
					}
					dri.setBdPropsDataRule(bdPropsDataRuleList);
				}
			}
			result.add(dri);
		}

		return result.toArray(new DataRuleInfo[result.size()]);
	}

	/**
	 * 获取用户的关联的授权的数据规则信息,若有多条的话，则返回第一条，其余忽略掉
	 * 
	*/
	@Deprecated
	public static DataRulesInfo queryUserDatatRules(Long userId) {
		DynamicObject userDataRulesObj = BusinessDataServiceHelper.loadSingle("perm_userdatarules", "datarules",
				new QFilter[] { new QFilter("user", "=", userId) });
		if (userDataRulesObj == null) {
			return null;
		}

		DynamicObject dataRulesObj = userDataRulesObj.getDynamicObject("datarules");
		if (dataRulesObj == null) {
			return null;
		}

		dataRulesObj = BusinessDataServiceHelper.loadSingle(dataRulesObj.getPkValue(), "perm_datarules",
				"id,bizapp,entity,datarule,modifier,modifytime,creator,createtime,number,name");

		DynamicObjectCollection entryDoc = dataRulesObj.getDynamicObjectCollection("entryentity");

		if (CollectionUtils.isEmpty(entryDoc)) {
			return null;
		}

		DataRulesInfo dri = new DataRulesInfo();

		dri.setId((Long) dataRulesObj.getPkValue());

		dri.setNumber(dataRulesObj.getString("number"));
		dri.setName(dataRulesObj.getLocaleString("name"));

		List<DataRulesInfo.DataRulesEntryInfo> entryInfos = new ArrayList(8);
		for (DynamicObject rowObj : entryDoc) {
			DataRulesInfo.DataRulesEntryInfo drei = new DataRulesInfo.DataRulesEntryInfo();

			drei.setAppId(rowObj.getString("bizapp.id"));
			drei.setEntityNum(rowObj.getString("entity.id"));

			Long dataRuleId = rowObj.getLong("datarule.id");

			// A null or zero rule id counts as no rule, and the entry is skipped.
			if (dataRuleId == null || dataRuleId.longValue() == 0L) {
				continue;
			}

			DataRuleInfo[] queryDataRule = queryDataRule(new QFilter[] { new QFilter("id", "=", dataRuleId) });

			if (queryDataRule != null && queryDataRule.length > 0) {
				drei.setDataRule(queryDataRule[0]);
			}
			// The entry is kept even when the lookup found nothing, for example when the rule is
			// disabled, and it then has no rule set.
			entryInfos.add(drei);
		}
		dri.setEntryInfos(entryInfos);
		return dri;
	}

	/**
	 * 获取用户关联的授权的数据规则信息,可以指定实体编码和业务应用标识，若只指定其中一项则过滤无效
	*/
	public static AssignDataRulesInfo queryUserDataRules(Long userId, String pAppId, String pEntityNum) {

		// 根据userId查找用户分配的规则方案
		DynamicObject[] arrUserDataRulesObj = BusinessDataServiceHelper.load("perm_userdatarules",
				"datarules, entryentity.dimtypenum, entryentity.dimtype, entryentity.dimobj, entryentity.isincludesub ",
				new QFilter[] { new QFilter("user", "=", userId) });
		if (arrUserDataRulesObj == null || arrUserDataRulesObj.length == 0) {
			return null;
		}

		AssignDataRulesInfo adri = new AssignDataRulesInfo();
		List<DataRulesDimAssignInfo> assignInfoList = adri.getAssignInfoList();
		List<Long> forQueryDataRulesObjIds = new ArrayList<>(8);
		for (DynamicObject userDataRulesObj : arrUserDataRulesObj) {
			if (userDataRulesObj == null) {
				continue;
			}
			DynamicObject dataRulesObj = userDataRulesObj.getDynamicObject("datarules");
			if (dataRulesObj == null || dataRulesObj.getPkValue() == null) {
				continue;
			}
			// 规则方案业务数据ID
			Long dataRulesObjId = (Long) dataRulesObj.getPkValue();
			// The same plan id may be added more than once if it is assigned repeatedly.
			forQueryDataRulesObjIds.add(dataRulesObjId);
			// 维度信息
			DataRulesDimAssignInfo drdai = new DataRulesDimAssignInfo();
			assignInfoList.add(drdai);
			DataRulesInfo drsi = new DataRulesInfo();
			drdai.setDataRulesInfo(drsi);
			drsi.setId(dataRulesObjId);
			// 设置维度信息
			DynamicObjectCollection dimObjCol = userDataRulesObj.getDynamicObjectCollection("entryentity");
			if (dimObjCol != null && dimObjCol.size() != 0) {
				// Only the first dimension row of an assignment is read, so the map always holds a
				// single dimension object.
				String dimTypeNumFromDB = dimObjCol.get(0).getString("dimtypenum");
				String dimTypeFromDB = dimObjCol.get(0).getString("dimtype");
				Long dimObjIdFromDB = dimObjCol.get(0).getLong("dimobj_id");
				Boolean isIncludeSubFromDB = dimObjCol.get(0).getBoolean("isincludesub");
				Map<Long, Boolean> dimObjInfo = new HashMap<>(8);
				dimObjInfo.put(dimObjIdFromDB, isIncludeSubFromDB);
				drdai.setDimObjInfo(dimObjInfo);
				drdai.setDimType(dimTypeFromDB);
				drdai.setDimTypeNum(dimTypeNumFromDB);
			}
		}
		DynamicObject[] arrDataRulesObj = BusinessDataServiceHelper.load("perm_datarules",
				"id,bizapp,entity,datarule,modifier,modifytime,creator,createtime,number,name",
				new QFilter[] { new QFilter("id", "in", forQueryDataRulesObjIds) });
		for (DynamicObject dataRulesObj : arrDataRulesObj) {
			DataRulesDimAssignInfo drdai = null;
			// Linear match by plan id. If the same plan is assigned twice, only the first
			// assignment gets its entries filled, and the other keeps just its id.
			for (DataRulesDimAssignInfo tempDrdai : assignInfoList) {
				Long dataRulesObjId = (Long) dataRulesObj.getPkValue();
				if (dataRulesObjId.equals(tempDrdai.getDataRulesInfo().getId())) {
					drdai = tempDrdai;
					break;
				}
			}
			// Loaded plans with no matching assignment are ignored.
			if (drdai == null) {
				continue;
			}

			DynamicObjectCollection entryDoc = dataRulesObj.getDynamicObjectCollection("entryentity");
			// A plan with no entries leaves its DataRulesInfo holding only the id set during the
			// assignment loop.
			if (CollectionUtils.isEmpty(entryDoc)) {
				continue;
			}

			DataRulesInfo dri = drdai.getDataRulesInfo();

			dri.setId((Long) dataRulesObj.getPkValue());

			dri.setNumber(dataRulesObj.getString("number"));
			dri.setName(dataRulesObj.getLocaleString("name"));

			List<DataRulesInfo.DataRulesEntryInfo> entryInfos = new ArrayList<>(8);
			for (DynamicObject rowObj : entryDoc) {
				DataRulesInfo.DataRulesEntryInfo drei = new DataRulesInfo.DataRulesEntryInfo();

				String appId = rowObj.getString("bizapp.id");
				String entityNum = rowObj.getString("entity.id");
				// An entry is kept when either filter is empty or when either value matches. So if
				// only one of pAppId and pEntityNum is given, the other is empty and every entry
				// passes. With both given, matching either one is enough.
				if (!StringUtils.isNotEmpty(pAppId) || pAppId.equals(appId)
						|| !StringUtils.isNotEmpty(pEntityNum) || pEntityNum.equals(entityNum)) {
					drei.setAppId(appId);
					drei.setEntityNum(entityNum);
				} else {
					continue;
				}

				Long dataRuleId = rowObj.getLong("datarule.id");
				if (dataRuleId == null || dataRuleId.longValue() == 0L) {
					continue;
				}
				DataRuleInfo[] queryDataRule = queryDataRule(new QFilter[] { new QFilter("id", "=", dataRuleId) });

				if (queryDataRule != null && queryDataRule.length > 0) {
					drei.setDataRule(queryDataRule[0]);
				}

				entryInfos.add(drei);
			}
			dri.setEntryInfos(entryInfos);
		}
		return adri;
	}

	/**
	 * 获取用户关联的授权的数据规则信息
	 * 
	 * @return list领域模型封装的权限方案与数据规则分配关系信息
	 */
	public static AssignDataRulesInfo queryUserDataRules(Long userId) {
		// Empty strings turn off both the application and the entity filter.
		return queryUserDataRules(userId, "", "");
	}

	/**
	 * 获取用户关联的授权的数据规则信息
	 * 
	 * @return 领域模型封装的权限方案与数据规则分配关系信息
	 */
	public static DataRulesInfo queryUserDataRules(Long userId, Long dimObjId, String dimType) {
		return queryUserDataRules(userId, dimObjId, dimType, false);
	}

	/**
	 * <p>
	 * 获取用户关联的授权的数据规则信息,若有多条的话，则返回第一条，其余忽略掉
	 * </p>
	 * 
	 */
	public static DataRulesInfo queryUserDataRules(Long userId, Long dimObjId, String dimType,
			boolean isIncludeSub) {
		// 根据userId查找用户分配的规则方案
		DynamicObject[] arrUserDataRulesObj = BusinessDataServiceHelper.load("perm_userdatarules",
				"datarules, entryentity.dimtypenum, entryentity.dimtype, entryentity.dimobj, entryentity.isincludesub ",
				new QFilter[] { new QFilter("user", "=", userId),
						new QFilter("entryentity.dimtype", "=", dimType),
						new QFilter("entryentity.dimobj", "=", dimObjId) });
		DataRulesInfo drsi = null;
		if (ArrayUtils.isEmpty(arrUserDataRulesObj)) {
			return null;
		}
		drsi = new DataRulesInfo();
		List<Long> forQueryDataRulesObjIds = new ArrayList<>(8);
		for (DynamicObject userDataRulesObj : arrUserDataRulesObj) {
			if (userDataRulesObj == null) {
				continue;
			}
			DynamicObject dataRulesObj = userDataRulesObj.getDynamicObject("datarules");
			if (dataRulesObj == null || dataRulesObj.getPkValue() == null) {
				continue;
			}
			// 规则方案业务数据ID
			Long dataRulesObjId = (Long) dataRulesObj.getPkValue();
			forQueryDataRulesObjIds.add(dataRulesObjId);
			// Overwritten on each pass, so this keeps the last assignment's plan id until the
			// loaded plan replaces it.
			drsi.setId(dataRulesObjId);
		}
		DynamicObject[] arrDataRulesObj = BusinessDataServiceHelper.load("perm_datarules",
				"id,bizapp,entity,datarule,modifier,modifytime,creator,createtime,number,name",
				new QFilter[] { new QFilter("id", "in", forQueryDataRulesObjIds) });
		if (ArrayUtils.isEmpty(arrDataRulesObj)) {
			// If no plan loads, the result holds only the id of the last assignment seen in the
			// loop above.
			return drsi;
		}
		// Only the first loaded plan is used, in the order the loader returns them. Any other
		// plans assigned to the user for this dimension are ignored.
		DynamicObject dataRulesObj = arrDataRulesObj[0];
		DynamicObjectCollection entryDoc = dataRulesObj.getDynamicObjectCollection("entryentity");
		if (CollectionUtils.isEmpty(entryDoc)) {
			// A plan with no entries gives null, not the id-only result returned just above.
			return null;
		}
		drsi.setId((Long) dataRulesObj.getPkValue());
		drsi.setNumber(dataRulesObj.getString("number"));
		drsi.setName(dataRulesObj.getLocaleString("name"));
		List<DataRulesInfo.DataRulesEntryInfo> entryInfos = new ArrayList<>(8);
		// 一次性查询所有数据规则，并按ID建立映射
		List<Long> forQueryDataRuleInfoIds = new ArrayList<>(8);
		for (DynamicObject rowObj : entryDoc) {
			Long dataRuleId = rowObj.getLong("datarule.id");
			if (dataRuleId == null || dataRuleId.longValue() == 0L) {
				continue;
			}
			forQueryDataRuleInfoIds.add(dataRuleId);
		}
		// One batched lookup for all entry rules, matched back by id below, instead of one query
		// per entry.
		DataRuleInfo[] queryDataRuleInfos = queryDataRule(new QFilter[] { new QFilter("id", "in", forQueryDataRuleInfoIds) });
		if (ArrayUtils.isEmpty(queryDataRuleInfos)) {
			// If none of the rules come back, the whole result is null, not a plan with rule-less
			// entries.
			return null;
		}
		Map<Long, DataRuleInfo> dataRuleIdAndInfoMap = new HashMap<>(8);
		for (int i = 0; i < queryDataRuleInfos.length; i++) {
			if (queryDataRuleInfos[i] == null) {
				continue;
			}
			Long dataRuleId = queryDataRuleInfos[i].getId();
			if (dataRuleId == null || dataRuleId.longValue() == 0L) {
				continue;
			}
			dataRuleIdAndInfoMap.put(dataRuleId, queryDataRuleInfos[i]);
		}
		for (DynamicObject rowObj : entryDoc) {
			DataRulesInfo.DataRulesEntryInfo drei = new DataRulesInfo.DataRulesEntryInfo();

			String appId = rowObj.getString("bizapp.id");
			String entityNum = rowObj.getString("entity.id");

			drei.setAppId(appId);
			drei.setEntityNum(entityNum);

			Long dataRuleId = rowObj.getLong("datarule.id");

			if (dataRuleId == null || dataRuleId.longValue() == 0L) {
				continue;
			}
			DataRuleInfo dataRuleInfo = dataRuleIdAndInfoMap.get(dataRuleId);
			// An entry whose rule id was not returned by the lookup is still listed, just without
			// a rule.
			if (dataRuleInfo != null) {
				drei.setDataRule(dataRuleInfo);
			}
			entryInfos.add(drei);
		}
		drsi.setEntryInfos(entryInfos);
		return drsi;
	}

	/**
	 * 查询给定角色的数据规则分配关系信息
	 * 
	 * @param roleId 角色标识
	 * @return 领域模型封装的权限方案与数据规则分配关系信息
	 */
	@Deprecated
	public static DataRulesInfo queryRoleDatatRules(String roleId) {
		return queryCommonRoleDataRules(roleId);
	}

	/**
	 * 查询给定角色集合的数据规则分配关系信息，不包含禁用的
	 * 
	 * @param pComRoleIds 角色标识集合
	 * @return 领域模型封装的权限方案与数据规则分配关系信息集合
	 */
	public static Map<String, DataRulesInfo> queryCommonRoleDataRules(Collection<String> pComRoleIds) {
		return queryCommonRoleDataRules(pComRoleIds, false);
	}

}
