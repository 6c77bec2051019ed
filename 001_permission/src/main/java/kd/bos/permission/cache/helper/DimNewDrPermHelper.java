/*
 * Loads a user's dimension data-rule permissions from t_perm_userdatarule, diffs a before and
 * after set of them into deleted, added and updated records, and writes those diffs as rows of
 * t_perm_log_diff_dimnewdr. A caller reads the current rules with getUserIdDimNewDrPermSetMap,
 * passes the before and after sets to compareMutiThread, which splits the work by dimension id
 * into tasks on a one-thread pool that each call compare, then hands the merged lists to
 * saveLogDiff2DB. compare sets the pre/after rule ids, names and change type on each record, and
 * saveLogDiff2DB reads those fields when it builds each row.
 */
package kd.bos.permission.cache.helper;

import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.model.Dim;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.cache.enums.EnumsDataChangeType;
import kd.bos.permission.model.perm.DimNewDrPerm;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * 维度数据规则权限数据处理器
 */
public class DimNewDrPermHelper {

	/**
	 * 日志类
	 */
	private static Log log = LogFactory.getLog(DimNewDrPermHelper.class);

	/**
	 * 工作线程池
	 */
	private static ThreadPool pool = ThreadPools.newFixedThreadPool("Permission_DimNewDrPermHelper_Pool", 1);

	/**
	 * 根据用户ID集合获取该用户下的新维度数据规则权限
	 * @param paraMap 参数
	 * @return 用户Id和维度数据规则set集合映射map
	 */
	public static Map<String, Set<DimNewDrPerm>> getUserIdDimNewDrPermSetMap(Map<String, Object> paraMap) {
		// paraMap must carry "userIdSet" and "allDrDetailMap"; an empty or absent user set returns
		// an empty immutable map without touching the database.
		Set<String> userIdSet = (Set<String>) paraMap.get("userIdSet");
		if (null == userIdSet || userIdSet.isEmpty()) {
			return Collections.emptyMap();
		}
		
		Map<Long, Map<String, Object>> allDrDetailMap = (Map<Long, Map<String, Object>>) paraMap.get("allDrDetailMap");
		
		// The ids are joined verbatim into the IN list, so each must already be a literal SQL can
		// read as a user id.
		String userIdSetStr = String.join(",", userIdSet);
		StringBuilder sb = new StringBuilder();
		sb.append(" select fid, fuserid, fappid, fentitynum, fpermitemid, fdataruleid, fdimid, fisincludesub, fdimtype ");
		sb.append(" from t_perm_userdatarule ");
		sb.append(" where fuserid in (").append(userIdSetStr).append(") ");
		return DB.query(DBRoute.base, sb.toString(), null, new ResultSetHandler<Map<String, Set<DimNewDrPerm>>>() {

			@Override
			public Map<String, Set<DimNewDrPerm>> handle(ResultSet rs) throws Exception {
				Map<String, Set<DimNewDrPerm>> map = new HashMap<>(8);
				DimNewDrPerm one = null;
				while (rs.next()) {
					one = new DimNewDrPerm();
					one.setAppId(rs.getString("fappid"));
					one.setEntityId(rs.getString("fentitynum"));
					one.setPermItemId(rs.getString("fpermitemid"));
					
					long fdataruleid = rs.getLong("fdataruleid");
					one.setDataRuleId(fdataruleid);
					// The rule name comes from the caller's allDrDetailMap keyed by data-rule id;
					// a rule missing from that map falls back to an empty map, so its name is
					// null.
					Map<String, Object> drDetailMap = allDrDetailMap.get(fdataruleid);
					if(null == drDetailMap) {
						drDetailMap = new HashMap<>(1);
					}
					one.setDataRuleName(null == drDetailMap ? " " : (String) drDetailMap.get("fname"));
					
					one.setDimId(rs.getLong("fdimid"));
					one.setIncludesuborg(rs.getString("fisincludesub"));
					one.setDimType(rs.getString("fdimtype"));
					// Rows are grouped by fuserid, so a user with no rows is simply absent from
					// the result.
					map.computeIfAbsent(rs.getString("fuserid"), k -> new HashSet<>()).add(one);
				}
				
				return map;
			}
		});
	}
	
	/**
	 * 多线程返回差异对象
	 * @param preRuleList          修改前List集合
	 * @param afterRuleList    修改后List集合
	 * @return  差异对象
	 */
	public static Map<String, Object> compareMutiThread(Set<DimNewDrPerm> preRuleList,
			Set<DimNewDrPerm> afterRuleList) {
		// The three lists exist before any work, so every return path, including early and error
		// ones, yields all three keys, possibly empty.
		Map<String, Object> map = new HashMap<>(3);
		map.put("delDr", new LinkedList<DimNewDrPerm>());
		map.put("addDr", new LinkedList<DimNewDrPerm>());
		map.put("updateDr", new LinkedList<DimNewDrPerm>());
		try {
			// Gathers, per dimension type, every dimension id seen in either set, so a dimension
			// present on only one side is still compared.
			Map<String, Set<Long>> dimTypeDimIdSetMap = new HashMap<>(8);
			for (DimNewDrPerm one : preRuleList) {
				dimTypeDimIdSetMap.computeIfAbsent(one.getDimType(), k -> new HashSet<>(8)).add(one.getDimId());
			}
			
			for (DimNewDrPerm one : afterRuleList) {
				dimTypeDimIdSetMap.computeIfAbsent(one.getDimType(), k -> new HashSet<>(8)).add(one.getDimId());
			}
			
			if(null==dimTypeDimIdSetMap || dimTypeDimIdSetMap.isEmpty()) {
				return map;
			}
			
			List<DimNewDrPerm> del = (List<DimNewDrPerm>) map.get("delDr");
			List<DimNewDrPerm> add = (List<DimNewDrPerm>) map.get("addDr");
			List<DimNewDrPerm> update = (List<DimNewDrPerm>) map.get("updateDr");
			for (Entry<String, Set<Long>> dimTypeDimIdSet : dimTypeDimIdSetMap.entrySet()) {
				Set<Long> preDimIdSet = dimTypeDimIdSet.getValue();
				int size = preDimIdSet.size();
				// The id set of one dimension type is split into m chunks; each chunk becomes one
				// task, and the latch is sized to the same count.
				int m = SqlUtil.getBatchCount(2, size);
				CountDownLatch countDownLatch = new CountDownLatch(m);
				List<Future<Map<String, List<DimNewDrPerm>>>> futureList = new ArrayList<>(m);
				List<List<Long>> listAvg = ListUtil.averageAssign(new ArrayList<>(preDimIdSet), m);
				for (int i = 0; i < listAvg.size(); i++) {
					List<Long> dimIds = listAvg.get(i);
					// Each task gets only the before and after records whose dimension id is in
					// its chunk, so a matching delete/add pair always lands in the same task.
					List<DimNewDrPerm> oneThreadPreList = preRuleList.stream()
							.filter(x -> dimIds.contains(x.getDimId())).collect(Collectors.toList());
					List<DimNewDrPerm> oneThreadAfterList = afterRuleList.stream()
							.filter(x -> dimIds.contains(x.getDimId())).collect(Collectors.toList());
					futureList.add(pool.submit(diff(oneThreadPreList, oneThreadAfterList, countDownLatch)));
				}
				
				// Blocks until every task of this dimension type has counted down; diff counts
				// down in finally, so a failing compare cannot leave this waiting.
				countDownLatch.await();
				if (!CollectionUtils.isEmpty(futureList)) {
					for (Future<Map<String, List<DimNewDrPerm>>> future : futureList) {
						try {
							Map<String, List<DimNewDrPerm>> futureMap = future.get();
							List<DimNewDrPerm> futureDel = futureMap.get("del");
							List<DimNewDrPerm> futureAdd = futureMap.get("add");
							List<DimNewDrPerm> futureUpdate = futureMap.get("update");
							del.addAll(futureDel);
							add.addAll(futureAdd);
							update.addAll(futureUpdate);
						} catch (Exception e) {
							log.error("DimNewDrPermHelper.compareMutiThread --> error, preRuleList:{}, afterRuleList:{}", preRuleList, afterRuleList, e);
							// A failed future stops the merge and returns what was gathered so
							// far, including results of earlier dimension types.
							return map;
						}
					}
				}
			}
		} catch (Exception e) {
			// Also catches an interrupt during await, again returning whatever lists were filled
			// before the failure.
			log.error("DimNewDrPermHelper.compareMutiThread --> error, preRuleList:{}, afterRuleList:{}", preRuleList, afterRuleList, e);
		}
		
		return map;
	}

	/**
	 * Wraps compare in a task that turns any exception into three empty lists and always releases
	 * one latch count.
	 */
	private static Callable<Map<String, List<DimNewDrPerm>>> diff(List<DimNewDrPerm> preList,
                                                                  List<DimNewDrPerm> afterList, CountDownLatch countDownLatch) {
		return new Callable<Map<String, List<DimNewDrPerm>>>() {
			@Override
			public Map<String, List<DimNewDrPerm>> call() throws Exception {
				try {
					return DimNewDrPermHelper.compare(preList, afterList);
				} catch (Exception ex) {
					log.error("DimNewDrPermHelper.diff --> error, preList:{}, afterList:{}", preList, afterList, ex);
					Map<String, List<DimNewDrPerm>> map = new HashMap<>(3);
					map.put("del", Collections.emptyList());
					map.put("add", Collections.emptyList());
					map.put("update", Collections.emptyList());
					return map;
				} finally {
					if(null != countDownLatch) {
						countDownLatch.countDown();
					}
				}
			}
		};
	}

	/**
	 * 返回差异对象
	 * @param ldndpreList    修改前list集合
	 * @param ldndafterList  修改后list集合
	 * @return               差异对象
	 */
	public static Map<String, List<DimNewDrPerm>> compare(List<DimNewDrPerm> ldndpreList,
			List<DimNewDrPerm> ldndafterList) {
		Map<String, List<DimNewDrPerm>> map = new HashMap<>(3);
		// 求差异集: 删除的数据规则
		List<DimNewDrPerm> delList_ = ListUtil.removeAll(ldndpreList, ldndafterList);
		// Copy-on-write lists let the loop below remove elements while streaming, because each
		// stream reads a snapshot and never throws a concurrent modification error.
		CopyOnWriteArrayList<DimNewDrPerm> delList = new CopyOnWriteArrayList<>(delList_);
		
		// 求差异集: 增加的数据规则
		List<DimNewDrPerm> addList_ = ListUtil.removeAll(ldndafterList, ldndpreList);
		CopyOnWriteArrayList<DimNewDrPerm> addList = new CopyOnWriteArrayList<>(addList_);
		
		List<DimNewDrPerm> updateList = new ArrayList<>(8);
		
		// A deleted and an added record that agree on cloud, app, entity, permission item,
		// dimension type, dimension id and include-sub flag are the same slot with a changed data
		// rule. For example, before {dim 10, rule 1} and after {dim 10, rule 2} become one update
		// with pre rule 1 and after rule 2, leaving delete and add empty.
		delList.stream().forEach(x -> {
			Optional<DimNewDrPerm> first = addList.stream()
					.filter(y -> Objects.equals(x.getCloudId(), y.getCloudId())
							&& Objects.equals(x.getAppId(), y.getAppId())
							&& Objects.equals(x.getEntityId(), y.getEntityId())
							&& Objects.equals(x.getPermItemId(), y.getPermItemId())
							&& Objects.equals(x.getDimType(), y.getDimType())
							&& Objects.equals(x.getDimId(), y.getDimId())
							&& Objects.equals(x.getIncludesuborg(), y.getIncludesuborg()))
					.findFirst();
			// 改为更新操作
			if (first.isPresent()) {
				// The update is recorded on the after-side object, which keeps its own rule as the
				// after value and takes the before rule from x.
				DimNewDrPerm ldnd = first.get();
				ldnd.setPreDataRuleId(x.getDataRuleId());
				ldnd.setPreDataRuleName(x.getDataRuleName());
				ldnd.setAfterDataRuleId(ldnd.getDataRuleId());
				ldnd.setAfterDataRuleName(ldnd.getDataRuleName());
				ldnd.setDataChangeType(EnumsDataChangeType.UPDATE);
				ldnd.setDataChangeTypeDesc(ConstantsHelper.getUpdate());
				ldnd.setOpDesc(ConstantsHelper.getUpdate() + ConstantsHelper.getDataRule());
				updateList.add(ldnd);
				// 将从del 和 add中移除
				delList.remove(x);
				// Removing the matched added record keeps it from pairing with a second deleted
				// record, so each added record yields at most one update.
				addList.remove(ldnd);
			}
		});

		// What remains here had no counterpart: its current rule becomes the pre value and the
		// after value is 0 with a blank name.
		delList.stream().forEach(ldnd -> {
			ldnd.setPreDataRuleId(ldnd.getDataRuleId());
			ldnd.setPreDataRuleName(ldnd.getDataRuleName());
			ldnd.setAfterDataRuleId(0L);
			ldnd.setAfterDataRuleName(" ");
			ldnd.setDataChangeType(EnumsDataChangeType.DEL);
			ldnd.setDataChangeTypeDesc(ConstantsHelper.getDel());
			ldnd.setOpDesc(ConstantsHelper.getDel() + ConstantsHelper.getDataRule());
		});

		// Added records mirror deletions, with 0 and a blank name on the pre side.
		addList.stream().forEach(ldnd -> {
			ldnd.setPreDataRuleId(0L);
			ldnd.setPreDataRuleName(" ");
			ldnd.setAfterDataRuleId(ldnd.getDataRuleId());
			ldnd.setAfterDataRuleName(ldnd.getDataRuleName());
			ldnd.setDataChangeType(EnumsDataChangeType.ADD);
			ldnd.setDataChangeTypeDesc(ConstantsHelper.getAdd());
			ldnd.setOpDesc(ConstantsHelper.getAdd() + ConstantsHelper.getDataRule());
		});
		
		map.put("del", delList);
		map.put("add", addList);
		map.put("update", updateList);

		return map;
	}
	
	/**
	 * 将新的差异对象入库
	 * @param diffList  差异
	 * @param fid       日志主表id
	 * @param langStr   语言
	 */
	public static void saveLogDiff2DB(List<DimNewDrPerm> diffList, Long fid, String langStr) {
		saveLogDiff2DB(diffList, fid, langStr, null);
	}
	
	/**
	 * 将新的差异对象入库
	 * @param diffList  差异
	 * @param fid       日志主表id
	 * @param langStr   语言
	 * @param paraMap   参数
	 */
	public static void saveLogDiff2DB(List<DimNewDrPerm> diffList, Long fid, String langStr, Map<String, Object> paraMap) {
		// Records are grouped by dimension type so dimension details can be fetched once per type;
		// groupingBy rejects a null dimension type with a NullPointerException.
		Map<String, List<DimNewDrPerm>> dimTypeRecordMap = diffList.stream().collect(Collectors.groupingBy(DimNewDrPerm::getDimType));
		if(null == dimTypeRecordMap || dimTypeRecordMap.isEmpty()) {
			return;
		}
		
		Map<String, DynamicObject> allCloudMap = null;
		Map<String, String> allAppIdNameMap = null;
		Map<String, String> entityNameMap = null;
		Map<String, String> allPermItemMap = null;
		String includeDesc = null;
		String notIncludeDesc = null;
		Map<String, PermCtrlType> entPermCtrlTypeMap = null;
		// Without a paraMap the cloud, app, entity, permission item, include-text and control-type
		// lookups are all loaded here; passing a prebuilt map skips these lookups.
		if(null == paraMap) {
        	paraMap = new HashMap<>(8);
        	paraMap.put("allCloudMap", AppHelper.getAllCloudMap());
        	paraMap.put("allAppIdNameMap", AppHelper.getAllAppIdNameMap());
        	// Entity names are loaded in the language of the current request context, not in
        	// langStr.
        	paraMap.put("entityNameMap", FormHelper.getAllEntityNameMap(RequestContext.get().getLang().name()));
        	paraMap.put("allPermItemMap", PermItemHelper.getAllPermItemIdNameMap());
        	paraMap.put("includeDesc", ConstantsHelper.getInclude());
        	paraMap.put("notIncludeDesc", ConstantsHelper.getNotInclude());
        	paraMap.put("entPermCtrlTypeMap", IsoDimHelper.getEntPermCtrlTypeMap(null));
        }
        
        allCloudMap = (Map<String, DynamicObject>) paraMap.get("allCloudMap");
        allAppIdNameMap = (Map<String, String>) paraMap.get("allAppIdNameMap");
        entityNameMap = (Map<String, String>) paraMap.get("entityNameMap");
        allPermItemMap = (Map<String, String>) paraMap.get("allPermItemMap");
        entPermCtrlTypeMap = (Map<String, PermCtrlType>) paraMap.get("entPermCtrlTypeMap");
        includeDesc = (String) paraMap.get("includeDesc");
        notIncludeDesc = (String) paraMap.get("notIncludeDesc");
        
		StringBuilder sb = new StringBuilder();
		sb.append("insert into ").append("t_perm_log_diff_dimnewdr");
		sb.append("(fid, fperm_logid, fcloud_id, fcloud_name, fapp_id, fapp_name, fentity_id, fentity_name, ")
		.append("fperm_item_id, fperm_item_name, fdim_id, fdim_number, fdim_name, ")
		.append("finclude_suborg, finclude_suborg_desc, fdimtype, fdimtypedesc, fpre_data_ruleid, fpre_data_rulename, ")
		.append("fafter_data_ruleid, fafter_data_rulename, fop_desc, fcreate_time, ")
		.append("fdatachange_type, fdatachange_type_desc)");
		// Twenty-five placeholders match the twenty-five columns above and the twenty-five values
		// of each row array built below.
		sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		int size = diffList.size();
		// One id is generated per diff record; i advances only for rows actually built, so records
		// in a skipped group leave trailing ids unused.
		long[] ids = ID.genLongIds(size);
		List<Object[]> paramList = new ArrayList<>(size);
		LocalDateTime curTime = LocalDateTime.now();
		Object[] obj = null;
		DynamicObject cloudObj = null;
		String cloudId = "";
		String cloudName = "";
		String appId = "";
		String appName = "";
		String entityNumber = "";
		String entityName = "";
		String permItemId = "";
		String permItemName = "";
		Dim dim = null;
		String dimNumber = "";
		String dimName = "";
		String includesuborg = "";
		String includesuborgDesc = "";
		String dimType = "";
		String dimTypeDesc = "";
		String preDataRuleName = "";
		String afterDataRuleName = "";
		String opDesc = "";
		PermCtrlType permCtrlType = null;
		int i = 0;
		for(Entry<String, List<DimNewDrPerm>> dimTypeRecord : dimTypeRecordMap.entrySet()) {
			dimType = dimTypeRecord.getKey();
			List<DimNewDrPerm> recordList = dimTypeRecord.getValue();
			// Groups with an empty dimension type are skipped and produce no log rows.
			if(StringUtils.isEmpty(dimType) || null == recordList || recordList.isEmpty()) {
				continue;
			}
			
			Set<Long> dimIdSet = recordList.stream().map(DimNewDrPerm::getDimId).collect(Collectors.toSet());
			Map<Long, Dim> dimMap = IsoDimHelper.getDimMap(new ArrayList<>(dimIdSet), dimType);
			
			for(DimNewDrPerm one : recordList) {
				appId = StrUtil.nullAbleStr(one.getAppId());
				// The cloud id and name are reset for each record, so an app with no cloud entry
				// logs empty strings rather than the previous record's values.
				cloudObj = allCloudMap.get(appId);
				cloudId = "";
				cloudName = "";
				if(null != cloudObj) {
					cloudId = cloudObj.getString("bizcloud.id");
					cloudName = cloudObj.getString("bizcloud.name");
				}
				
				appName = allAppIdNameMap.get(appId);
				entityNumber = StrUtil.nullAbleStr(one.getEntityId());
				entityName = entityNameMap.get(entityNumber);
				permItemId = StrUtil.nullAbleStr(one.getPermItemId());
				permItemName = allPermItemMap.get(permItemId);
				
				
				Long dimId = one.getDimId();
				// A dimension id absent from the map fetched for this type is logged with empty
				// number and name.
				dim = dimMap.get(dimId);
				dimNumber = "";
				dimName = "";
				if(null != dim) {
					dimNumber = dim.getDimNumber();
					dimName = dim.getDimName();
				}

				includesuborg = StrUtil.nullAbleStr(one.getIncludesuborg());
				// "1" maps to the include text, any other non-empty flag to the not-include text,
				// and an empty flag to an empty description.
				includesuborgDesc = StringUtils.isEmpty(includesuborg) ? "" :  "1".equals(includesuborg) ? includeDesc:notIncludeDesc;
				preDataRuleName = StrUtil.nullAbleStr(one.getPreDataRuleName());
				afterDataRuleName = StrUtil.nullAbleStr(one.getAfterDataRuleName());
				opDesc = StrUtil.nullAbleStr(one.getOpDesc());
				permCtrlType = entPermCtrlTypeMap.get(dimType);
				// A dimension type with no control-type entry is logged with a single space as its
				// description.
				dimTypeDesc = null == permCtrlType ? " " : permCtrlType.getName();
				
				obj = new Object[] {ids[i], fid, cloudId, cloudName, appId, appName, 
						entityNumber, entityName, permItemId, permItemName, dimId, dimNumber, dimName, includesuborg, 
						includesuborgDesc, dimType, dimTypeDesc, one.getPreDataRuleId(), 
						preDataRuleName, one.getAfterDataRuleId(), afterDataRuleName, 
						opDesc, curTime, one.getDataChangeType().getType(), one.getDataChangeTypeDesc()};
				paramList.add(obj);
				i++;
			}
		}
		
		// All rows go to the log route in one call, which inserts them in batches of up to 5000.
		SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log, true);
	}
}
