/*
 * Holds one dimension-level field permission record for the permission change log. It works out
 * which records were removed or added between a before list and an after list, and writes those
 * differences to t_perm_log_diff_dimfield. logCompareMutiThread groups the work by dimType and
 * then by pairs of dimension ids, hands each batch to logCompare through a shared single-thread
 * pool, and merges the "del" and "add" lists that come back. logCompare stamps each difference
 * with its change type and operation text, and save2DB needs that change type. save2DB fills in
 * cloud, app, entity, field and dimension names from lookup maps and inserts one row per record.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.model.Dim;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.cache.enums.EnumsDataChangeType;
import kd.bos.permission.log.model.common.EntityField;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

/**
 * 持久化对象
 */
public class LogDimField extends EntityField implements Serializable {

	private static final long serialVersionUID = -9115790724798537540L;

	private static final Log log = LogFactory.getLog(LogDimField.class);

	/**
	 * 多线程线程池
	 */
	private static ThreadPool pool = ThreadPools.newFixedThreadPool("Permission_LogDimField_Pool", 1);

	/**
	 * 维度ID
	 **/
	private Long dimId;

	/**
	 * 维度编码
	 **/
	private String dimNumber;

	/**
	 * 维度名称
	 **/
	private String dimName;

	/**
	 * 包含下级
	 **/
	private String includesuborg;

	/**
	 * 包含下级描述
	 **/
	private String includesuborgDesc;

	/**
	 * 控制生效的维度类型
	 **/
	private String dimType;

	/**
	 * 控制生效的维度类型描述
	 **/
	private String dimTypeDesc;

	/**
	 * Equality adds only dimId, includesuborg and dimType to the inherited fields, so two records
	 * that differ just in dimNumber, dimName or the description fields count as equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;
		LogDimField that = (LogDimField) o;
		return Objects.equals(dimId, that.dimId) &&
				Objects.equals(includesuborg, that.includesuborg) &&
				Objects.equals(dimType, that.dimType);
	}

	/**
	 * Hashes exactly the fields equals compares, which keeps equal records consistent in
	 * hash-based collections.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), dimId, includesuborg, dimType);
	}

	/**
	 * 用于高效处理大批量数据比较
	 *
	 * @param preldfList   变更前的维度字段权限列表
	 * @param afterldfList 变更后的维度字段权限列表
	 */
	public static Map<String, Object> logCompareMutiThread(List<LogDimField> preldfList, List<LogDimField> afterldfList) {
		// Both keys are filled before any work, so an early return for empty inputs still hands
		// back two empty lists. The values are typed as Object, which is why they are cast back
		// below.
		Map<String, Object> map = new HashMap<>(3);
		map.put("del", new LinkedList<LogDimField>());
		map.put("add", new LinkedList<LogDimField>());
		try {
			/*
			preldfList 与 afterldfList 根据 dimType 的类型分组；
			每组内再按维度id分批，提交到线程池处理变更；
			全部变更处理完成之后，再合并结果返回
			 */
			// 根据dimType对 ldf的List进行拆分
			Map<String, Set<Long>> dimTypeDimIdSetMap = new HashMap<>(8);
			// Ids from both lists are merged per dimType, so a dimension present only before or
			// only after still gets compared.
			for (LogDimField one : preldfList) {
				dimTypeDimIdSetMap.computeIfAbsent(one.getDimType(), k -> new HashSet<>(8))
						.add(one.getDimId());
			}

			for (LogDimField one : afterldfList) {
				dimTypeDimIdSetMap.computeIfAbsent(one.getDimType(), k -> new HashSet<>(8))
						.add(one.getDimId());
			}

			// 前后均无数据时直接返回
			if (null == dimTypeDimIdSetMap || dimTypeDimIdSetMap.isEmpty()) {
				return map;
			}

			// These are the very lists stored in map, so appending to them fills the returned
			// result.
			final List<LogDimField> del = (List<LogDimField>) map.get("del");
			final List<LogDimField> add = (List<LogDimField>) map.get("add");

			for (Map.Entry<String, Set<Long>> dimTypeDimIdSet : dimTypeDimIdSetMap.entrySet()) {
				Set<Long> ldfdimIdSet = dimTypeDimIdSet.getValue();
				Iterator<Long> ldfiterator = ldfdimIdSet.iterator();
				// i counts the ids taken so far. A batch is submitted when i is odd, that is after
				// the 2nd, 4th and later ids. Example: for ids a, b, c: at i=0 a is added, at i=1
				// b is added and [a, b] is submitted, at i=2 c is added with no submit, and the
				// leftover block below submits [c].
				int i = 0;
				// 每个线程处理 2个维度 id
				int ldfoneThreadDeal = 2;
				List<Long> list = new ArrayList<>(ldfoneThreadDeal);
				// 每一个 dimType 中，多线程处理，再合并日志
				List<Future> ldffutureList = new ArrayList<>(ldfdimIdSet.size());
				while (ldfiterator.hasNext()) {
					Long dimId = ldfiterator.next();
					list.add(dimId);
					// 每两个维度id提交一个线程进行处理
					if (i % ldfoneThreadDeal != 0) {
						List<Long> oneThreadList = list;
						// Records are picked by dimId alone. The streams are collected at once, so
						// clearing list afterwards does not change the lists already handed to the
						// task.
						List<LogDimField> oneThreadPreList =
								preldfList.stream()
										.filter(ldf -> oneThreadList.contains(ldf.getDimId()))
										.collect(Collectors.toList());
						List<LogDimField> oneThreadAfterList =
								afterldfList.stream()
										.filter(ldf -> oneThreadList.contains(ldf.getDimId()))
										.collect(Collectors.toList());
						// The pool has one thread, so submitted batches run one at a time in
						// submission order.
						ldffutureList.add(pool.submit(diff(oneThreadPreList, oneThreadAfterList)));
						list.clear();
					}
					i++;
				}
				// 剩余不足一批的数据也提交到线程池
				if (!CollectionUtils.isEmpty(list)) {
					List<Long> oneThreadList = list;
					List<LogDimField> oneThreadPreList =
							preldfList.stream()
									.filter(ldd -> oneThreadList.contains(ldd.getDimId()))
									.collect(Collectors.toList());
					List<LogDimField> oneThreadAfterList =
							afterldfList.stream()
									.filter(ldd -> oneThreadList.contains(ldd.getDimId()))
									.collect(Collectors.toList());
					ldffutureList.add(pool.submit(diff(oneThreadPreList, oneThreadAfterList)));
				}

				// 等待所有线程完成后合并结果
				if (!CollectionUtils.isEmpty(ldffutureList)) {
					// Each get blocks until its task ends, so every batch of this dimType is
					// merged before the next dimType starts. A failed task surfaces here as an
					// exception from get, and its message goes into the KDBizException.
					for (Future<Map<String, List<LogDimField>>> future : ldffutureList) {
						try {
							Map<String, List<LogDimField>> futureMap = future.get();
							List<LogDimField> futureDel = futureMap.get("del");
							List<LogDimField> futureAdd = futureMap.get("add");
							del.addAll(futureDel);
							add.addAll(futureAdd);
						} catch (Exception e) {
							log.error("LogDimField.logCompareMutiThread --> error, preldfList:{}, afterldfList:{}",
									preldfList, afterldfList, e);
							throw new KDBizException(new ErrorCode("0", e.getMessage()));
						}
					}
				}

			}

		} catch (Exception e) {
			// This catch also receives the KDBizException thrown by the inner catch, so such a
			// failure is logged twice and wrapped again with its message.
			log.error("LogDimField.logCompareMutiThread --> error, preldfList:{}, afterldfList:{}",
					preldfList, afterldfList, e);
			throw new KDBizException(new ErrorCode("0", e.getMessage()));
		}
		return map;
	}

	/**
	 * @param preList   变更前的维度字段权限列表
	 * @param afterList 变更后的维度字段权限列表
	 * @return 比较变更的任务
	 */
	private static Callable<Map<String, List<LogDimField>>> diff(List<LogDimField> preList,
			List<LogDimField> afterList) {
		// The task only runs logCompare on its batch. Any exception is logged with both batch
		// lists and rethrown as KDBizException, which the waiting future.get then reports.
		return new Callable<Map<String, List<LogDimField>>>() {
			@Override
			public Map<String, List<LogDimField>> call() throws Exception {
				try {
					return LogDimField.logCompare(preList, afterList);
				} catch (Exception ex) {
					log.error("LogDimField.diff --> error, preList:{}, afterList:{}", preList, afterList, ex);
					throw new KDBizException(new ErrorCode("0", ex.getMessage()));
				}
			}
		};
	}

	/**
	 * 日志数据对比分类
	 **/
	public static Map<String, List<LogDimField>> logCompare(List<LogDimField> preldfList,
			List<LogDimField> afterldfList) {

		Map<String, List<LogDimField>> map = new HashMap<>(2);
		// Records with an empty control mode or mode "0" are left out on both sides. Example: a
		// field whose mode goes from "0" to "1" has no counterpart on the before side, so it can
		// appear only as an add.
		List<LogDimField> preList_ =
				preldfList.stream()
						.filter(x -> StringUtils.isNotEmpty(x.getControlMode()) && !x.getControlMode().equals("0"))
						.collect(Collectors.toList());
		List<LogDimField> afterList_ =
				afterldfList.stream()
						.filter(x -> StringUtils.isNotEmpty(x.getControlMode()) && !x.getControlMode().equals("0"))
						.collect(Collectors.toList());
		// The two calls swap arguments. The first keeps the before records that remain once the
		// after list is taken out (deletions), and the second keeps the after records that remain
		// once the before list is taken out (additions).
		List<LogDimField> delList = ListUtil.removeAll(preList_, afterList_);
		List<LogDimField> addList = ListUtil.removeAll(afterList_, preList_);

		delList
				.stream()
				.forEach(
						ldf -> {
							// save2DB writes these three values into fop_desc, fdatachange_type
							// and fdatachange_type_desc.
							ldf.setOpDesc(ConstantsHelper.getDel() + ConstantsHelper.getFieldPerm());
							ldf.setDataChangeType(EnumsDataChangeType.DEL);
							ldf.setDataChangeTypeDesc(ConstantsHelper.getDel());
						});
		addList
				.stream()
				.forEach(
						ldf -> {
							ldf.setOpDesc(ConstantsHelper.getAdd() + ConstantsHelper.getFieldPerm());
							ldf.setDataChangeType(EnumsDataChangeType.ADD);
							ldf.setDataChangeTypeDesc(ConstantsHelper.getAdd());
						});
		map.put("del", delList);
		map.put("add", addList);
		return map;
	}

	/**
	 * Passing null makes the full overload load every lookup map itself.
	 */
	public static void save2DB(List<LogDimField> diffList, Long fid) {
		save2DB(diffList, fid, null);
	}

	@SuppressWarnings("unchecked")
	public static void save2DB(List<LogDimField> diffList, Long fid, Map<String, Object> paraMap) {

		// Collectors.groupingBy throws NullPointerException if a record's dimType is null. An
		// empty diffList gives an empty map, so the method returns without inserting anything.
		final Map<String, List<LogDimField>> dimTypeRecordMap =
				diffList.stream().collect(Collectors.groupingBy(LogDimField::getDimType));

		if (null == dimTypeRecordMap || dimTypeRecordMap.isEmpty()) {
			return;
		}

		// Callers saving several lists can build paraMap once and pass it in. A supplied map must
		// hold allCloudMap, allAppIdNameMap, entityNameMap, entPermCtrlTypeMap, includeDesc and
		// notIncludeDesc, because the maps are read below without null checks.
		if (null == paraMap) {
			paraMap = new HashMap<>(8);

			paraMap.put("allCloudMap", AppHelper.getAllCloudMap());
			paraMap.put("allAppIdNameMap", AppHelper.getAllAppIdNameMap());
			paraMap.put("entityNameMap", FormHelper.getAllEntityNameMap(RequestContext.get().getLang().name()));
			paraMap.put("allPermItemMap", PermItemHelper.getAllPermItemIdNameMap());
			paraMap.put("includeDesc", ConstantsHelper.getInclude());
			paraMap.put("notIncludeDesc", ConstantsHelper.getNotInclude());
			paraMap.put("entPermCtrlTypeMap", IsoDimHelper.getEntPermCtrlTypeMap(null));
		}

		Map<String, DynamicObject> allCloudMap = (Map<String, DynamicObject>) paraMap.get("allCloudMap");
		Map<String, String> allAppIdNameMap = (Map<String, String>) paraMap.get("allAppIdNameMap");
		Map<String, String> entityNameMap = (Map<String, String>) paraMap.get("entityNameMap");
		Map<String, PermCtrlType> entPermCtrlTypeMap = (Map<String, PermCtrlType>) paraMap.get("entPermCtrlTypeMap");
		String includeDesc = (String) paraMap.get("includeDesc");
		String notIncludeDesc = (String) paraMap.get("notIncludeDesc");

		final StringBuilder sb = new StringBuilder();
		// Each row array must list its 23 values in this column order. The fid column gets a newly
		// generated id, while the fid parameter goes into fperm_logid.
		sb.append("insert into ").append("t_perm_log_diff_dimfield");
		sb.append(
				"(fid, fperm_logid, fcloud_id, fcloud_name, fapp_id, fapp_name, fentity_id, fentity_name, ffield_name, ffield_comment, fcontrol_mode, fcontrol_modedesc, fdim_id, fdim_number, fdim_name, finclude_suborg, finclude_suborg_desc, fdimtype, fdimtypedesc, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
		sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

		// 生成此次全部操作日志的id
		final int size = diffList.size();
		// There is one id per input record. i advances only for rows actually built, and skipped
		// groups leave their ids unused, so the index never goes past size.
		final long[] ids = ID.genLongIds(size);

		final List<Object[]> paramList = new ArrayList<>(size);
		// Every row of one call shares this creation time.
		final LocalDateTime curTime = LocalDateTime.now();
		Object[] obj = null;
		String cloudId = "";
		String cloudName = "";
		String appName = "";
		String entityName = "";
		String includesuborgDesc = "";
		String dimTypeDesc = "";
		String dimName = "";
		String dimNumber = "";
		String fieldComment = "";

		// 已加载的实体字段信息，确保不用重复加载实体下的字段元数据
		Map<String, Map<String, Object>> hasLoadMap = new HashMap<>(8);

		int i = 0;
		Map<String, String> pctMap = IsoDimHelper.permCtrlTypeMap();
		for (Map.Entry<String, List<LogDimField>> dimTypeRecord : dimTypeRecordMap.entrySet()) {
			String dimType = dimTypeRecord.getKey();
			// The grouping key is translated through permCtrlTypeMap. A key that translates to
			// nothing skips the whole group, so its records are not written. The translated value
			// drives the dimension lookup, the control-type lookup and the fdimtype column.
			dimType = pctMap.get(dimType); // 还原

			List<LogDimField> recordList = dimTypeRecord.getValue();

			if (StringUtils.isEmpty(dimType) || null == recordList || recordList.isEmpty()) {
				continue;
			}

			final Set<Long> dimIdSet =
					recordList.stream().map(LogDimField::getDimId).collect(Collectors.toSet());

			// Dimensions are looked up once per group, using that group's distinct ids, rather
			// than once per record.
			Map<Long, Dim> dimMap = IsoDimHelper.getDimMap(new ArrayList<>(dimIdSet), dimType);

			for (LogDimField one : recordList) {
				String appId = StrUtil.nullAbleStr(one.getAppId());
				String entityId = StrUtil.nullAbleStr(one.getEntityId());

				// These variables live outside the loop, so they are reset here to stop a record
				// with no cloud entry from inheriting the previous record's cloud values.
				cloudId = "";
				cloudName = "";
				DynamicObject cloudObj = allCloudMap.get(appId);
				if (null != cloudObj) {
					cloudId = StrUtil.nullAbleStr(cloudObj.getString("bizcloud.id"));
					cloudName = StrUtil.nullAbleStr(cloudObj.getString("bizcloud.name"));
				}

				appName = StrUtil.nullAbleStr(allAppIdNameMap.get(appId));
				entityName = StrUtil.nullAbleStr(entityNameMap.get(entityId));

				String fieldName = StrUtil.nullAbleStr(one.getFieldName());
				fieldComment = FormHelper.getEntityFieldNameMultiEnt(hasLoadMap, entityId, fieldName);

				String controlMode = StrUtil.nullAbleStr(one.getControlMode());
				String controlModeDesc = ConstantsHelper.getControlModelDesc(controlMode);

				String includesuborg = StrUtil.nullAbleStr(one.getIncludesuborg());
				// Example: empty gives "", "1" gives includeDesc, and "0" or any other value gives
				// notIncludeDesc.
				includesuborgDesc =
						StringUtils.isEmpty(includesuborg)
								? ""
								: "1".equals(includesuborg) ? includeDesc : notIncludeDesc;

				PermCtrlType permCtrlType = entPermCtrlTypeMap.get(dimType);

				// A dimType with no control-type entry gets a single space as its description.
				dimTypeDesc = null == permCtrlType ? " " : permCtrlType.getName();

				Long dimId = one.getDimId();
				// Reset for the same reason as the cloud values, since dimMap may have no entry
				// for this id.
				dimName = "";
				dimNumber = "";
				Dim dim = dimMap.get(dimId);
				if (null != dim) {
					dimName = StrUtil.nullAbleStr(dim.getDimName());
					dimNumber = StrUtil.nullAbleStr(dim.getDimNumber());
				}

				String opDesc = StrUtil.nullAbleStr(one.getOpDesc());

				// getDataChangeType must be non-null here. logCompare sets it on the records it
				// returns, while a record that never passed through it would throw
				// NullPointerException.
				obj =
						new Object[] {
							ids[i],
							fid,
							cloudId,
							cloudName,
							appId,
							appName,
							entityId,
							entityName,
							fieldName,
							fieldComment,
							controlMode,
							controlModeDesc,
							one.getDimId(),
							dimNumber,
							dimName,
							includesuborg,
							includesuborgDesc,
							dimType,
							dimTypeDesc,
							opDesc,
							curTime,
							one.getDataChangeType().getType(),
							one.getDataChangeTypeDesc()
						};
				paramList.add(obj);
				i++;
			}
		}
		// All rows of the call are inserted together through SqlUtil on the log database route,
		// with the batch size taken from PermHelperConst.
		SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log, true);
	}

	public Long getDimId() {
		return dimId;
	}

	public void setDimId(Long dimId) {
		this.dimId = dimId;
	}

	public String getDimNumber() {
		return dimNumber;
	}

	public void setDimNumber(String dimNumber) {
		this.dimNumber = dimNumber;
	}

	public String getDimName() {
		return dimName;
	}

	public void setDimName(String dimName) {
		this.dimName = dimName;
	}

	/**
	 * save2DB reads "1" as include, an empty value as having no description, and any other value
	 * as not include.
	 */
	public String getIncludesuborg() {
		return includesuborg;
	}

	public void setIncludesuborg(String includesuborg) {
		this.includesuborg = includesuborg;
	}

	public String getIncludesuborgDesc() {
		return includesuborgDesc;
	}

	public void setIncludesuborgDesc(String includesuborgDesc) {
		this.includesuborgDesc = includesuborgDesc;
	}

	/**
	 * dimType is the grouping key for both the comparison and save2DB, where it is translated
	 * through permCtrlTypeMap before being stored.
	 */
	public String getDimType() {
		return dimType;
	}

	public void setDimType(String dimType) {
		this.dimType = dimType;
	}

	public String getDimTypeDesc() {
		return dimTypeDesc;
	}

	public void setDimTypeDesc(String dimTypeDesc) {
		this.dimTypeDesc = dimTypeDesc;
	}
}
