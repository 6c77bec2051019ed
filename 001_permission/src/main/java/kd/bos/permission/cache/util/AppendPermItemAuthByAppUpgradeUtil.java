/*
 * Adds a newly introduced entity permission item to existing authorizations, app by app, as an
 * upgrade step. For each input item it finds the entity's own app and a set of base apps, then
 * copies the grants held under those base apps in six permission tables, rebinding each copy to
 * the entity's app, the entity number and the new permission item. It can also add rows to the
 * scheme detail table for the given scheme entry ids. Every item runs in its own new transaction
 * under one lock, and the caches are cleared once the run ends. Before each table insert, the rows
 * that already exist are loaded into a key set, so running the step twice does not add duplicates.
 */
package kd.bos.permission.cache.util;

import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.model.PermResult;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * 按应用追加权限项授权
 */
public class AppendPermItemAuthByAppUpgradeUtil {

	private static final Log logger = LogFactory.getLog(AppendPermItemAuthByAppUpgradeUtil.class);

	/**
	 * @param needAppendAppEntPermItemMapList 格式为：
	 *                     0 String[] 需追加授权的基础应用id
	 *                     1 String 新增的实体标识
	 *                     2 String 新增的权限项标识
	 *                     3 Long[]:分级管理方案数据id，
	 */
	public static PermResult upgrade(List<Object[]> needAppendAppEntPermItemMapList, StringBuilder pProcessInfo){

		// Declared outside the try so the finally block can release it; it stays null if creating
		// the lock throws, and then there is nothing to unlock.
		DLock lock = null;
		try {
			// A single fixed lock key, so concurrent calls to this upgrade run one after another
			// rather than copying the same rows twice.
			lock = DLock.create("bos/permissinon/AppendPermItemAuthByAppUpgradeUtil");
			lock.lock();
			// A null buffer is replaced only locally, so in that case the caller never sees the
			// error text appended in the catch block.
			if (null == pProcessInfo) {
				pProcessInfo = new StringBuilder();
			}
			// An empty input still passes through the finally block, so the caches are cleared
			// even when there is nothing to do.
			if (null == needAppendAppEntPermItemMapList || needAppendAppEntPermItemMapList.isEmpty()) {
				logger.info("AppendPermItemAuthByAppUpgradeUtil.upgrade, needAppendAppEntPermItemMapList is empty.");
				return PermResult.ok();
			}
			// Items are independent: any malformed item is logged by its index and skipped, and
			// each valid item gets its own transaction further down.
			for (int i = 0; i < needAppendAppEntPermItemMapList.size(); i++) {
				Object[] needAppendAppEntPermItemMap = needAppendAppEntPermItemMapList.get(i);

				// An empty array and an array with a length other than 4 are both skipped; the
				// position-based reads below need exactly the four slots the Javadoc describes.
				if (null == needAppendAppEntPermItemMap
						|| Objects.equals(0, needAppendAppEntPermItemMap.length)) {
					logger.info("AppendPermItemAuthByAppUpgradeUtil.upgrade, needAppendAppEntPermItemMap is empty, i: {}",
							i);
					continue;
				}

				if (!Objects.equals(4, needAppendAppEntPermItemMap.length)) {
					logger.info("AppendPermItemAuthByAppUpgradeUtil.upgrade, needAppendAppEntPermItemMap illegal, i: {}",
							i);
					continue;
				}

				Object appIdArrObj = needAppendAppEntPermItemMap[0];

				Object newEntNumObj = needAppendAppEntPermItemMap[1];
				Object newPermItemIdObj = needAppendAppEntPermItemMap[2];
				if (Objects.isNull(newEntNumObj) || Objects.isNull(newPermItemIdObj)) {
					logger.info("AppendPermItemAuthByAppUpgradeUtil.upgrade, newEntNumObj: {}, newPermItemIdObj: {}, i: {}",
							newEntNumObj, newPermItemIdObj, i);
					continue;
				}
				// Slots 1 and 2 are cast straight to String, so the caller must put strings there;
				// the empty check after this catches "" values.
				String newEntNum = (String) newEntNumObj;
				String newPermItemId = (String) newPermItemIdObj;
				if (StringUtils.isEmpty(newEntNum) || StringUtils.isEmpty(newPermItemId)) {
					logger.info(
							"AppendPermItemAuthByAppUpgradeUtil.upgrade, newEntNum or newPermItemId is empty, newEntNum: {}, newPermItemId: {}, i: {}",
							new Object[] { newEntNum, newPermItemId, i });
					continue;
				}

				//获取 新增实体的所属原应用id
				String needAuthorizeOriAppId = getOriAppId(newEntNum);
				// getOriAppId returns "" when no entity design row matches, so an unknown entity
				// number ends up here and is skipped before any transaction opens.
				if (StringUtils.isEmpty(needAuthorizeOriAppId)) {
					logger.info("AppendPermItemAuthByAppUpgradeUtil.upgrade, newEntNum: {}, needAuthorizeOriAppId is empty, i: {}",
							newEntNum, i);
					continue;
				}


				Object threeStrategyEntryIdObj = needAppendAppEntPermItemMap[3];


				Long[] threeStrategyEntryIdArr;

				// A null slot 3 becomes an empty array, which only turns off the scheme detail
				// step; the six table copies still run.
				if (Objects.isNull(threeStrategyEntryIdObj)) {
					threeStrategyEntryIdArr = new Long[0];
				} else {
					threeStrategyEntryIdArr = (Long[]) threeStrategyEntryIdObj;
				}



				// requiresNew gives each item its own transaction, so items processed before a
				// failing one keep their rows, and only the failing item is rolled back.
				try (TXHandle h = TX.requiresNew()) {
					try {
						// 追加分级管理方案权限项
						if (null != threeStrategyEntryIdArr
								&& threeStrategyEntryIdArr.length > 0
								&& StringUtils.isNotEmpty(newEntNum)
								&& StringUtils.isNotEmpty(newPermItemId)) {
								appendAdminSchemeDetail(threeStrategyEntryIdArr, newEntNum, newPermItemId);
						}


						// Slot 0 is read as String[] only inside the transaction; a null or empty
						// array skips the copies via continue, which leaves the try-with-resources
						// block.
						String[] authorizeBasisAppIdArr = (String[]) appIdArrObj;

						if (null == authorizeBasisAppIdArr
								|| Objects.equals(0, authorizeBasisAppIdArr.length)) {
							logger.info("AppendPermItemAuthByAppUpgradeUtil.upgrade, authorizeBasisAppIdArr is empty, i:{}",
									i);
							continue;
						}

						// 获取授权基础应用id Set
						Set<String> authorizeBasisAppIdSet = getAuthorizeBasisAppIdSet(authorizeBasisAppIdArr);
						// If none of the given ids exists in t_meta_bizapp, the set is empty and
						// the item is skipped.
						if (null == authorizeBasisAppIdSet || authorizeBasisAppIdSet.isEmpty()) {
							logger.info("AppendPermItemAuthByAppUpgradeUtil.upgrade, authorizeBasisAppIdSet is empty, i:{}",
									i);
							continue;
						}

						// The six copies share the same source app set and target values, and each
						// one first loads what already exists before it inserts; the order among
						// them carries no dependency.
						if (StringUtils.isNotEmpty(newEntNum) && StringUtils.isNotEmpty(newPermItemId)) {
							copyPermForAdmingroupFunperm(needAuthorizeOriAppId, authorizeBasisAppIdSet, newEntNum,
									newPermItemId);
							copyPermForUserPermDetail(needAuthorizeOriAppId, authorizeBasisAppIdSet, newEntNum,
									newPermItemId);
							copyPermForDisFunPerm(needAuthorizeOriAppId, authorizeBasisAppIdSet, newEntNum, newPermItemId);
							copyPermForRolePermDetail(needAuthorizeOriAppId, authorizeBasisAppIdSet, newEntNum,
									newPermItemId);
							copyPermForBizRolePerm(needAuthorizeOriAppId, authorizeBasisAppIdSet, newEntNum, newPermItemId);
							copyPermForBizRoleDisPerm(needAuthorizeOriAppId, authorizeBasisAppIdSet, newEntNum,
									newPermItemId);
						}
					} catch (Exception e) {
						String errInfo = String.format(ResManager.loadKDString("【按应用追加权限项授权】升级异常，newEntNum：%1$s，newPermItemId：%2$s，threeStrategyEntryIdArr：%3$s，%4$s", "AppendPermItemAuthByAppUpgradeUtil_0", "bos-permission-cache", new Object[0]), newEntNum, newPermItemId, Arrays.toString(threeStrategyEntryIdArr), e.getMessage());
						logger.error(errInfo, e);
						h.markRollback();
						pProcessInfo.append(errInfo);
						addOperLog(errInfo);
						throw e;
					}
				}
			}
		} finally {
			// 清除缓存
			CacheMrg.clearAllCache();
			CacheMrg.clearHasEnableOldAdmin();
			if (null != lock) {
				lock.unlock();
			}
		}

		// Reached only when every item was either skipped or copied; failures leave by the rethrow
		// and never return a failed result.
		return PermResult.ok();
	}

	/**
	 * 根据新增实体标识，拿到实体所属原应用id
	 * 
	 * @param newEntNum
	 * @return
	 */
	private static String getOriAppId(String newEntNum) {
		// Reads the entity's app from the metadata route; the ftype = '0' filter limits the match
		// to one kind of design row, and only the first matching row is used.
		StringBuilder sb = new StringBuilder();

		sb.append("select fbizappid from t_meta_entitydesign where fnumber = ? ");
		sb.append(" and ftype = '0'");

		return DB.query(DBRoute.meta, sb.toString(), new Object[] { newEntNum }, new ResultSetHandler<String>() {

			@Override
			public String handle(ResultSet rs) throws Exception {
				if (rs.next()) {
					return rs.getString("fbizappid");
				}

				return "";
			}
		});
	}

	/**
	 * 获取授权基础应用id Set
	 * 
	 * @param addIdArr
	 * @return
	 */
	private static Set<String> getAuthorizeBasisAppIdSet(String[] addIdArr) {
		// Stays empty for a null or empty input, or when none of the ids is found; callers treat
		// empty as "skip".
		final Set<String> resultSet = new HashSet<String>(8);

		if (null == addIdArr || Objects.equals(0, addIdArr.length)) {
			return resultSet;
		}

		// Collecting into a set removes duplicate ids, so the IN list gets one placeholder per
		// distinct id.
		Set<String> addIdSet = Arrays.stream(addIdArr).collect(Collectors.toSet());

		if (null == addIdSet || addIdSet.isEmpty()) {
			return resultSet;
		}

		StringBuilder sb = new StringBuilder();

		sb.append("select fid, fmasterid from t_meta_bizapp ");

		// One "?" per id, joined with commas; for example, 3 ids give "?,?,?", and the ids are
		// bound as parameters.
		String placeholders = String.join(",", Collections.nCopies(addIdSet.size(), "?"));

		sb.append(" where fid in (").append(placeholders).append(")");
		DB.query(DBRoute.meta, sb.toString(), addIdSet.toArray(), new ResultSetHandler<Void>() {

			@Override
			public Void handle(ResultSet rs) throws Exception {
				while (rs.next()) {
					String fid = rs.getString("fid"); // 应用id
					// Each app is replaced by its master app when it has one. For example, the
					// input {A, B}, where A has master M and B's master is blank, gives {M, B}.
					// Two apps that share a master collapse into one entry.
					String fmasterid = rs.getString("fmasterid").trim(); // 主应用id
					if (StringUtils.isEmpty(fmasterid)) {
						resultSet.add(fid);
					} else {
						resultSet.add(fmasterid);
					}

				}

				return null;
			}
		});

		return resultSet;
	}

	/**
	 * 插入分级管理方案权限项
	 * @param threeStrategyEntryIdArr
	 * @param newEntNum
	 * @param newPermItemId
	 */
	private static void appendAdminSchemeDetail(Long[] threeStrategyEntryIdArr,String newEntNum, String... newPermItemId){
		// Keyed by app id, so if the entity number shows up under several apps each app keeps one
		// entry, and an app can map to only one entity.
		final Map<String/*应用id*/, String/*实体标识*/> appEntMap = new HashMap<>(8);
		StringBuilder sb = new StringBuilder();
		sb.append( "select distinct a.fnumber, a.fbizappid");
		sb.append(" from t_meta_entitydesign a ");
		sb.append(" inner join t_meta_bizapp b on a.fbizappid = b.fid");
		// Only apps that belong to these two fixed cloud ids are used; the ids are written into
		// the SQL text, and the entity number is bound as a parameter.
		HashSet<String> cloudSet = Sets.newHashSet("0QLCSO6KKZC9", "83bfebc800000bac");
		String cloudSetStr = String.join("','", cloudSet);
		sb.append(" where b.fbizcloudid in ('").append(cloudSetStr).append("')");
		sb.append(" and a.fnumber = ? ");

		DB.query(DBRoute.meta, sb.toString(), new Object[] { newEntNum }, new ResultSetHandler<Void>() {

			@Override
			public Void handle(ResultSet rs) throws Exception {

				while (rs.next()){
					String fbizappid = rs.getString("fbizappid");
					String fnumber = rs.getString("fnumber");
					if (!StringUtils.isEmpty(fbizappid) && !StringUtils.isEmpty(fnumber)){
						appEntMap.put(fbizappid, fnumber);
					}
				}

				return null;
			}
		});

		// If the entity is not in any app of those clouds, no scheme detail rows are written.
		if (null == appEntMap || appEntMap.isEmpty()){
			return;
		}

		// 详细数据
		Set<String> exist = queryForAdminSchemeDetail(threeStrategyEntryIdArr, appEntMap, newPermItemId);

		// Ids needed equals entries × apps × items minus rows already present. For example, 2
		// entries × 1 app × 1 item with 1 existing row gives 1 id. This assumes each existing key
		// matches one of the combinations generated here.
		int size = threeStrategyEntryIdArr.length * appEntMap.size() * newPermItemId.length - exist.size();
		long[] detailIds = DB.genLongIds("t_perm_adminschemedetail", size);

		List<Object[]> paramList = new ArrayList<>(size);
		int idx = 0;

		// idx advances only when a row is added, so generated ids are used in order and skipped
		// combinations use none.
		for (Long threeStrategyEntryId : threeStrategyEntryIdArr){
			for (String newPermItemId1 : newPermItemId){
				for (Map.Entry<String, String> appEnt : appEntMap.entrySet()){
					String appId = appEnt.getKey();
					String entNum = appEnt.getValue();
					String unique = threeStrategyEntryId + "_" + appId + "_" + entNum + "_" + newPermItemId1;
					if (exist.contains(unique)){
						continue;
					}
					// Each new scheme detail row is written with sequence 0.
					paramList.add(new Object[]{
							threeStrategyEntryId,
							detailIds[idx],
							0,
							appId,
							entNum,
							newPermItemId1
					});
					idx++;
				}
			}
		}

		String sql = "insert into t_perm_adminschemedetail"
				+ " (fentryid, fdetailid, fseq, fbizappid, fentitynum, fpermitemid)"
				+ " values(?, ?, ?, ?, ?, ?)";

		// Inserts in batches of 5000 rows through the base route; an empty paramList still reaches
		// this call.
		SqlUtil.syncInsert(paramList, sql, PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.base, true);

	}

	/**
	 * The IN filters on app ids and entity numbers are separate, so rows from any mix of the
	 * listed apps and entities match; the caller checks membership with the exact combined key.
	 */
	private static Set<String> queryForAdminSchemeDetail(Long[] threeStrategyEntryIdArr, Map<String, String> appEntMap, String[] newPermItemIds){
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("select fentryid, fdetailid, fseq, fbizappid, fentitynum, fpermitemid from t_perm_adminschemedetail where 1=1 ");
		sqlBuilder.appendIn(" and fentryid", threeStrategyEntryIdArr);
		sqlBuilder.appendIn(" and fbizappid", appEntMap.keySet().toArray(new String[appEntMap.size()]));
		sqlBuilder.appendIn(" and fentitynum", appEntMap.values().toArray(new String[appEntMap.size()]));
		sqlBuilder.appendIn(" and fpermitemid", newPermItemIds);

		// The existing rows are read through the basedata route, while the insert above goes
		// through the base route.
		Set<String> exist = DB.query(DBRoute.basedata, sqlBuilder, new ResultSetHandler<Set<String>>() {
			@Override
			public Set<String> handle(ResultSet rs) throws SQLException {
				Set<String> exist = new HashSet<>(8);

				while (rs.next()){
					exist.add(rs.getObject("fentryid") + "_" + rs.getObject("fbizappid") + "_" +
							rs.getObject("fentitynum") + "_" + rs.getObject("fpermitemid"));
				}

				return exist;
			}
		});

		return exist;
	}

	/**
	 * 业务角色禁用权限 t_perm_bizroledisperm
	 */
	private static void copyPermForBizRoleDisPerm(String needAuthorizeOriAppId,
			Set<String> authorizeBasisAppIdSet, String newEntityTypeId, String... newPermItemIds) {

		// Same three steps as the other copy methods: query the source rows in the base apps, load
		// the existing target keys from a copy of the data set, then insert the missing rows from
		// the original data set.
		DataSet dataSet = queryForBizRoleDisPerm(authorizeBasisAppIdSet);
		Set<String> exist = new HashSet<>(8);
		// The copy is used up by the counting loop, so the original can still be iterated for the
		// insert.
		int count = existForBizRoleDisPerm(needAuthorizeOriAppId, exist, dataSet.copy(), newEntityTypeId, newPermItemIds);

		insertForBizRoleDisPerm(needAuthorizeOriAppId, exist, dataSet, count, newEntityTypeId, newPermItemIds);

	}

	private static void insertForBizRoleDisPerm(String needAuthorizeOriAppId, Set<String> exist, DataSet dataSet, int count, String newEntityTypeId, String[] newPermItemIds) {
		StringBuilder insertSql = new StringBuilder();
		insertSql.append("INSERT INTO t_perm_bizroledisperm");
		insertSql.append(" (fentryid, fid, fseq, fpermitemid, fentitytypeid, fbizappid)");
		insertSql.append(" VALUES(?,?,?,?,?,?);");

		// count × items ids are an upper bound on the rows to insert; ids for combinations that
		// already exist are generated but not used.
		long[] entryIds = DB.genLongIds("t_perm_bizroledisperm", count * newPermItemIds.length);
		int index = 0;

		List<Object[]> insertParams = new ArrayList<>(10);
		for (Row row : dataSet){
			for (String newPermItemId : newPermItemIds){
				// The key order fid_item_entity_app must match the order built in
				// existForBizRoleDisPerm, or existing rows would not be recognized.
				String unique = row.get("fid") + "_" + newPermItemId + "_" + newEntityTypeId + "_" + needAuthorizeOriAppId;
				if (exist.contains(unique)){
					continue;
				}

				Object[] params = new Object[6];
				params[0] = entryIds[index++];
				params[1] = row.get("fid");
				params[2] = row.get("fseq");
				params[3] = newPermItemId;
				params[4] = newEntityTypeId;
				params[5] = needAuthorizeOriAppId;

				insertParams.add(params);
				// Adding the key right after queuing the row stops a repeated fid in the source
				// data (one per source permission item) from being inserted twice for the same new
				// item.
				exist.add(unique);
			}
		}

		// Nothing is inserted when every combination exists or the base apps have no rows.
		if (insertParams.size() <= 0){
			return;
		}

		DB.executeBatch(DBRoute.basedata, insertSql.toString(), insertParams);
	}

	/**
	 * Fills exist with the keys already stored for the target app, entity and items, limited to
	 * the source fids, and returns the number of source rows for id sizing.
	 */
	private static int existForBizRoleDisPerm(String needAuthorizeOriAppId, Set<String> exist, DataSet dataSet, String newEntityTypeId, String[] newPermItemIds) {
		Set<Object> ids = new HashSet<>(8);
		Set<Object> bizAppIds = new HashSet<>(8);
		bizAppIds.add(needAuthorizeOriAppId);
		int count = 0;
		for (Row row : dataSet){
			ids.add(row.get("fid"));
			count++;
		}

		SqlBuilder existSql = new SqlBuilder();
		existSql.append("select fentryid, fid, fseq, fpermitemid, fentitytypeid, fbizappid from t_perm_bizroledisperm");

		// Scoped to the new entity and items; the fid filter is dropped when the source is empty,
		// which leaves only these conditions.
		existSql.append(" where fentitytypeid = ?", newEntityTypeId);
		existSql.appendIn(" and fpermitemid", newPermItemIds);
		if (!CollectionUtils.isEmpty(ids)){
			existSql.appendIn(" and  fid ", ids.toArray());
		}
		if (!CollectionUtils.isEmpty(bizAppIds)){
			existSql.appendIn(" and fbizappid ", bizAppIds.toArray());
		}

		DB.query(DBRoute.basedata, existSql, new ResultSetHandler<Set<String>>() {
			@Override
			public Set<String> handle(ResultSet rs) throws SQLException {
				while (rs.next()){
					exist.add(rs.getObject("fid") + "_" + rs.getObject("fpermitemid") + "_" +
							rs.getObject("fentitytypeid") + "_" + rs.getObject("fbizappid"));
				}
				return exist;
			}
		});

		return count;
	}

	/**
	 * Returns every disabled-permission row under the base apps, whatever its entity or item; only
	 * fid and fseq are used when copying.
	 */
	private static DataSet queryForBizRoleDisPerm(Set<String> authorizeBasisAppIdSet) {
		String placeholders = String.join(",", Collections.nCopies(authorizeBasisAppIdSet.size(), "?"));

		StringBuilder querySql = new StringBuilder();
		querySql.append("select fentryid, fid, fseq, fpermitemid, fentitytypeid from t_perm_bizroledisperm ");
		querySql.append(" where fbizappid in (").append(placeholders).append(")");

		DataSet dataSet = DB.queryDataSet("AppendPermItemAuthByAppUpgradeUtil#queryForBizRoleDisPerm", DBRoute.basedata, querySql.toString(), authorizeBasisAppIdSet.toArray());
		return dataSet;
	}

	/**
	 * 业务角色权限 t_perm_bizroleperm
	 */
	private static void copyPermForBizRolePerm(String needAuthorizeOriAppId,
			Set<String> authorizeBasisAppIdSet, String newEntityTypeId, String... newPermItemIds) {

		// Same flow as the disabled-permission copy, but for t_perm_bizroleperm, and with the same
		// fid_item_entity_app key.
		DataSet dataSet = queryForBizRolePerm(authorizeBasisAppIdSet);

		Set<String> exist = new HashSet<>(8);
		int count = existForBizRolePerm(needAuthorizeOriAppId, exist, dataSet.copy(), newEntityTypeId, newPermItemIds);

		insertForBizRolePerm(needAuthorizeOriAppId, exist, dataSet, count, newEntityTypeId, newPermItemIds);
	}

	private static void insertForBizRolePerm(String needAuthorizeOriAppId, Set<String> exist, DataSet dataSet, int count, String newEntityTypeId, String[] newPermItemIds) {
		StringBuilder insertSql = new StringBuilder();
		insertSql.append("INSERT INTO t_perm_bizroleperm");
		insertSql.append(" (fentryid, fid, fseq, fpermitemid, fentitytypeid, fbizappid)");
		insertSql.append(" VALUES(?,?,?,?,?,?);");

		// 获取t_perm_bizroleperm表的id
		long[] entryIds = DB.genLongIds("t_perm_bizroleperm", count * newPermItemIds.length);
		int index = 0;

		List<Object[]> insertParams = new ArrayList<>(10);
		for (Row row : dataSet){
			for (String newPermItemId : newPermItemIds){
				// Several source rows with the same fid collapse into one new row per item,
				// because the key ignores the source row's item and entity.
				String unique = row.get("fid") + "_" + newPermItemId + "_" + newEntityTypeId + "_" + needAuthorizeOriAppId;
				if (exist.contains(unique)){
					continue;
				}

				Object[] params = new Object[6];
				params[0] = entryIds[index++];
				params[1] = row.get("fid");
				params[2] = row.get("fseq");
				params[3] = newPermItemId;
				params[4] = newEntityTypeId;
				params[5] = needAuthorizeOriAppId;

				insertParams.add(params);
				exist.add(unique);
			}
		}

		if (insertParams.size() <= 0){
			return;
		}

		DB.executeBatch(DBRoute.basedata, insertSql.toString(), insertParams);
	}

	private static int existForBizRolePerm(String needAuthorizeOriAppId, Set<String> exist, DataSet dataSet, String newEntityTypeId, String[] newPermItemIds) {
		Set<Object> ids = new HashSet<>(8);
		Set<Object> bizAppIds = new HashSet<>(8);
		bizAppIds.add(needAuthorizeOriAppId);
		int count = 0;
		for (Row row : dataSet){
			ids.add(row.get("fid"));
			count++;
		}

		SqlBuilder existSql = new SqlBuilder();
		existSql.append("select fentryid, fid, fseq, fpermitemid, fentitytypeid, fbizappid from t_perm_bizroleperm");

		existSql.append(" where fentitytypeid = ?", newEntityTypeId);
		existSql.appendIn(" and fpermitemid", newPermItemIds);
		if (!CollectionUtils.isEmpty(ids)){
			existSql.appendIn(" and  fid ", ids.toArray());
		}
		if (!CollectionUtils.isEmpty(bizAppIds)){
			existSql.appendIn(" and fbizappid ", bizAppIds.toArray());
		}

		DB.query(DBRoute.basedata, existSql, new ResultSetHandler<Set<String>>() {
			@Override
			public Set<String> handle(ResultSet rs) throws SQLException {
				while (rs.next()){
					exist.add(rs.getObject("fid") + "_" + rs.getObject("fpermitemid") + "_" +
							rs.getObject("fentitytypeid") + "_" + rs.getObject("fbizappid"));
				}
				return exist;
			}
		});

		return count;
	}

	private static DataSet queryForBizRolePerm(Set<String> authorizeBasisAppIdSet) {
		String placeholders = String.join(",", Collections.nCopies(authorizeBasisAppIdSet.size(), "?"));

		StringBuilder querySql = new StringBuilder();
		querySql.append("select fentryid, fid, fseq, fpermitemid, fentitytypeid from t_perm_bizroleperm ");
		querySql.append(" where fbizappid in (").append(placeholders).append(")");

		// The same query pattern as the other query methods, but the data set is opened with an
		// empty name.
		DataSet dataSet = DB.queryDataSet("", DBRoute.basedata, querySql.toString(), authorizeBasisAppIdSet.toArray());
		return dataSet;
	}

	/**
	 * 拷贝用户角色独立权限数据（禁用功能权限） t_perm_disfunperm
	 * 
	 * @param needAuthorizeOriAppId
	 * @param authorizeBasisAppIdSet
	 * @param newEntityTypeId
	 * @param newPermItemIds
	 */
	private static void copyPermForDisFunPerm(String needAuthorizeOriAppId,
			Set<String> authorizeBasisAppIdSet, String newEntityTypeId, String... newPermItemIds) {

		// Copies the user- or role-specific disabled function grants; the key also includes org,
		// dimension type and the sub-org flag.
		DataSet dataSet = queryForDisFunPerm(authorizeBasisAppIdSet);

		Set<String> exist = new HashSet<>(8);
		int count = existForDisFunPerm(needAuthorizeOriAppId, exist, dataSet.copy(), newEntityTypeId, newPermItemIds);
		insertForUserRoleDisFunPerm(needAuthorizeOriAppId, exist, dataSet, count, newEntityTypeId, newPermItemIds);
	}

	private static void insertForUserRoleDisFunPerm(String needAuthorizeOriAppId, Set<String> exist, DataSet copy, int count, String newEntityTypeId, String... newPermItemIds) {
		StringBuilder insertSql = new StringBuilder();
		insertSql.append("INSERT INTO t_perm_disfunperm");
		insertSql.append(" (fid, fuserid, forgid, fpermitemid, fentitytypeid, fentryid, ffrom, fbizappid, fsource, fbizroleid, fdimtype, fisincludesuborg)");
		insertSql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?);");

		List<Object[]> insertParams = new ArrayList<>(10);
		// 获取t_perm_disfunperm表的id
		String[] ids = DB.genStringIds("t_perm_disfunperm", count * newPermItemIds.length);
		int index = 0;
		for (Row row : copy){
			for (String newPermItemId : newPermItemIds){
				// Key order user_org_app_entity_item_dimtype_includesub must match the one built
				// in existForDisFunPerm.
				String unique = row.get("fuserid") + "_" + row.get("forgid") + "_" + needAuthorizeOriAppId + "_" + newEntityTypeId
						+ "_" + newPermItemId + "_" + row.get("fdimtype") + "_" + row.get("fisincludesuborg");
				if (exist.contains(unique)){
					continue;
				}

				Object[] params = new Object[12];
				params[0] = ids[index++];
				params[1] = row.get("fuserid");
				params[2] = row.get("forgid");
				params[3] = newPermItemId;
				params[4] = newEntityTypeId;
				// The source entry id, origin, source, business role, dimension type and sub-org
				// flag are copied unchanged; only the id, item, entity and app change.
				params[5] = row.get("fentryid");
				params[6] = row.get("ffrom");
				params[7] = needAuthorizeOriAppId;
				params[8] = row.get("fsource");
				params[9] = row.get("fbizroleid");
				params[10] = row.get("fdimtype");
				params[11] = row.get("fisincludesuborg");

				insertParams.add(params);
				exist.add(unique);
			}
		}
		if (insertParams.size() <= 0){
			return;
		}

		DB.executeBatch(DBRoute.basedata, insertSql.toString(), insertParams);
	}

	private static DataSet queryForDisFunPerm(Set<String> authorizeBasisAppIdSet) {
		String placeholders = String.join(",", Collections.nCopies(authorizeBasisAppIdSet.size(), "?"));

		StringBuilder querySql = new StringBuilder();
		querySql.append("select fid, fuserid, forgid, fpermitemid, fentitytypeid, fentryid, ffrom, fsource, fbizroleid, fdimtype, fisincludesuborg from t_perm_disfunperm ");
		querySql.append(" where fbizappid in (").append(placeholders).append(")");

		DataSet dataSet = DB.queryDataSet("AppendPermItemAuthByAppUpgradeUtil#queryForDisFunPerm", DBRoute.basedata, querySql.toString(), authorizeBasisAppIdSet.toArray());
		return dataSet;
	}

	private static int existForDisFunPerm(String needAuthorizeOriAppId, Set<String> exist, DataSet dataSet,
										   String newEntityTypeId, String... newPermItemIds) {
		// The user and org filters are separate IN lists, so the exist set may also hold keys for
		// user–org pairs that are not in the source; the exact key check keeps that harmless.
		Set<Object> userIds = new HashSet<>(8);
		Set<Object> orgIds = new HashSet<>(8);
		Set<Object> bizAppIds = new HashSet<>(8);
		bizAppIds.add(needAuthorizeOriAppId);

		int count = 0;

		for (Row row : dataSet){
			userIds.add(row.get("fuserid"));
			orgIds.add(row.get("forgid"));
			count++;
		}

		SqlBuilder existSql = new SqlBuilder();
		existSql.append("select fuserid,forgid,fbizappid,fentitytypeid,fpermitemid,fdimtype,fisincludesuborg from t_perm_disfunperm");

		existSql.append(" where fentitytypeid = ?", newEntityTypeId);
		existSql.appendIn(" and fpermitemid", newPermItemIds);
		if (!CollectionUtils.isEmpty(userIds)){
			existSql.appendIn(" and fuserid ", userIds.toArray());
		}
		if (!CollectionUtils.isEmpty(orgIds)){
			existSql.appendIn(" and forgid ", orgIds.toArray());
		}
		if (!CollectionUtils.isEmpty(bizAppIds)){
			existSql.appendIn(" and fbizappid", bizAppIds.toArray());
		}

		DB.query(DBRoute.basedata, existSql, new ResultSetHandler<Set<String>>() {
			@Override
			public Set<String> handle(ResultSet rs) throws SQLException {
				while (rs.next()){
					exist.add(rs.getObject("fuserid") + "_" + rs.getObject("forgid") + "_" +
							rs.getObject("fbizappid") + "_" + rs.getObject("fentitytypeid") + "_"
							+ rs.getObject("fpermitemid") + "_" + rs.getObject("fdimtype") + "_" + rs.getObject("fisincludesuborg"));
				}
				return exist;
			}
		});

		return count;
	}

	/**
	 * 角色权限明细 t_perm_rolepermdetial
	 */
	private static void copyPermForRolePermDetail(String needAuthorizeOriAppId,
			Set<String> authorizeBasisAppIdSet, String newEntityTypeId, String... newPermItemIds) {

		// Copies role grants; each role gets at most one new row per item, because the key does
		// not include the source row's other columns.
		DataSet dataSet = queryForRolePermDetail(authorizeBasisAppIdSet);
		// 判断该条数据是否已存在
		// 拷贝一份，避免 dataSet 游标变化
		Set<String> exist = new HashSet<>(8);
		int count = existForRolePermDetail(needAuthorizeOriAppId, exist, dataSet.copy(), newEntityTypeId, newPermItemIds);

		// 数据不存在，则需追加，存入待插入的数据列表（insertParams）
		// 插入待插入 t_perm_rolepermdetial
		insertForUserRolePermDetail(needAuthorizeOriAppId, exist, dataSet, count, newEntityTypeId, newPermItemIds);
	}

	/**
	 * Also reads fcontrolmode and finheritmode, which the insert copies unchanged from the first
	 * matching source row of each role.
	 */
	private static DataSet queryForRolePermDetail(Set<String> authorizeBasisAppIdSet) {
		String placeholders = String.join(",", Collections.nCopies(authorizeBasisAppIdSet.size(), "?"));

		StringBuilder querySql = new StringBuilder();
		querySql.append("select fid, fentryid, fseq, fcontrolmode, fpermitemid, finheritmode, fentitytypeid, froleid from t_perm_rolepermdetial ");
		querySql.append(" where fbizappid in (").append(placeholders).append(")");

		DataSet dataSet = DB.queryDataSet("AppendPermItemAuthByAppUpgradeUtil#queryForRolePermDetail", DBRoute.basedata, querySql.toString(), authorizeBasisAppIdSet.toArray());
		return dataSet;
	}

	private static int existForRolePermDetail(String needAuthorizeOriAppId, Set<String> exist, DataSet dataSet, String
			newEntityTypeId, String... newPermItemIds) {
		Set<Object> bizAppIds = new HashSet<>(8);
		bizAppIds.add(needAuthorizeOriAppId);
		Set<Object> roleIds = new HashSet<>(8);
		int count = 0;

		// Collects the roles and counts the source rows; when there are no roles, the existing-row
		// query is filtered only by entity, item and app.
		for (Row row : dataSet){
			roleIds.add(row.get("froleid"));
			count++;
		}

		SqlBuilder existSql = new SqlBuilder();
		existSql.append("select fbizappid,fentitytypeid,fpermitemid,froleid from t_perm_rolepermdetial");

		existSql.append(" where fentitytypeid = ?", newEntityTypeId);
		existSql.appendIn(" and fpermitemid", newPermItemIds);
		if (!CollectionUtils.isEmpty(bizAppIds)){
			existSql.appendIn(" and fbizappid ", bizAppIds.toArray());
		}
		if (!CollectionUtils.isEmpty(roleIds)){
			existSql.appendIn(" and froleid", roleIds.toArray());
		}

		DB.query(DBRoute.basedata, existSql, new ResultSetHandler<Set<String>>() {
			@Override
			public Set<String> handle(ResultSet rs) throws SQLException {
				while (rs.next()){
					exist.add(rs.getObject("fbizappid") + "_" + rs.getObject("fentitytypeid") + "_"
							+ rs.getObject("fpermitemid") + "_" + rs.getObject("froleid"));
				}

				return exist;
			}
		});
		return count;
	}

	private static void insertForUserRolePermDetail(String needAuthorizeOriAppId, Set<String> exist, DataSet dataSet, int count, String newEntityTypeId, String... newPermItemIds) {
		StringBuilder insertSql = new StringBuilder();
		insertSql.append("INSERT INTO t_perm_rolepermdetial");
		insertSql.append(" (fid, fentryid, fseq, fcontrolmode, fpermitemid, finheritmode, fentitytypeid, " +
				"fbizappid, froleid)");
		insertSql.append(" VALUES(?,?,?,?,?,?,?,?,?);");

		// 获取t_perm_rolepermdetial表的id
		String[] entryIds = DB.genStringIds("t_perm_rolepermdetial", count * newPermItemIds.length);

		// index advances only for inserted rows, so it stays within the count × items ids
		// allocated just above.
		int index = 0;
		List<Object[]> insertParams = new ArrayList<>(10);
		for (Row row : dataSet){
			for (String newPermItemId : newPermItemIds){
				// Key order app_entity_item_role must match the one built in
				// existForRolePermDetail.
				String unique = needAuthorizeOriAppId + "_" + newEntityTypeId + "_" + newPermItemId
						+ "_" + row.get("froleid");
				if (exist.contains(unique)){
					continue;
				}

				Object[] params = new Object[9];
				// The source fid is kept as the row's header id and a fresh entry id is generated,
				// so the new item is added under the same role record.
				params[0] = row.get("fid");

				params[1] = entryIds[index++];

				params[2] = row.get("fseq");
				params[3] = row.get("fcontrolmode");
				params[4] = newPermItemId;
				params[5] = row.get("finheritmode");
				params[6] = newEntityTypeId;
				params[7] = needAuthorizeOriAppId;
				params[8] = row.get("froleid");

				insertParams.add(params);
				exist.add(unique);
			}
		}

		if (insertParams.size() <= 0){
			return;
		}

		DB.executeBatch(DBRoute.basedata, insertSql.toString(), insertParams);
	}

	/**
	 * 用户权限明细 t_perm_userpermdetail
	 */
	private static void copyPermForUserPermDetail(String needAuthorizeOriAppId,
			Set<String> authorizeBasisAppIdSet, String newEntNum, String... newPermItemIds) {
		// Copies user grants; the key covers user, app, entity, item, dimension id, dimension type
		// and the sub-level flag.
		DataSet dataSet = queryForUserPermDetail(authorizeBasisAppIdSet);

		// 判断该条数据是否已存在
		Set<String> exist = new HashSet<>(8);
		int count = existForUserPermDetail(needAuthorizeOriAppId, exist, dataSet.copy(), newEntNum, newPermItemIds);

		// 数据不存在，则需追加，存入待插入的数据列表（insertParams）
		// 插入待插入 t_perm_userpermdetail
		insertForUserPermDetail(needAuthorizeOriAppId, exist, dataSet, count, newEntNum, newPermItemIds);
	}

	private static DataSet queryForUserPermDetail(Set<String> authorizeBasisAppIdSet) {
		String placeholders = String.join(",", Collections.nCopies(authorizeBasisAppIdSet.size(), "?"));

		StringBuilder querySql = new StringBuilder();
		querySql.append("select fid, fuserid, fdimtype, fdimid, fisincludesub, fentryid, fseq, " +
				"fcontrolmode, fpermitemid, fentitytypeid, fsource, fbizroleid from t_perm_userpermdetail ");
		querySql.append(" where fbizappid in (").append(placeholders).append(")");

		DataSet dataSet = DB.queryDataSet("AppendPermItemAuthByAppUpgradeUtil#queryForUserPermDetail", DBRoute.basedata, querySql.toString(), authorizeBasisAppIdSet.toArray());
		return dataSet;
	}

	private static int existForUserPermDetail(String needAuthorizeOriAppId, Set<String> exist, DataSet dataSet, String newEntNum, String... newPermItemIds) {

		Set<Object> userIds = new HashSet<>(8);
		Set<Object> bizAppIds = new HashSet<>(8);
		bizAppIds.add(needAuthorizeOriAppId);

		Set<Object> dimIds = new HashSet<>(8);

		int count = 0;
		// Collects the user and dimension ids for the IN filters and counts the source rows for id
		// sizing.
		for (Row row : dataSet){
			userIds.add(row.get("fuserid"));
			dimIds.add(row.get("fdimid"));
			count++;
		}

		SqlBuilder existSql = new SqlBuilder();
		existSql.append("select fuserid,fbizappid,fentitytypeid,fpermitemid,fdimid,fdimtype,fisincludesub from t_perm_userpermdetail");

		// Existing rows are matched on fentitytypeid, the column this method fills with the entity
		// number.
		existSql.append(" where fentitytypeid = ?", newEntNum);
		existSql.appendIn(" and fpermitemid", newPermItemIds);
		if (!CollectionUtils.isEmpty(userIds)){
			existSql.appendIn(" and  fuserid ", userIds.toArray());
		}
		if (!CollectionUtils.isEmpty(bizAppIds)){
			existSql.appendIn(" and fbizappid ", bizAppIds.toArray());
		}
		if (!CollectionUtils.isEmpty(dimIds)){
			existSql.appendIn(" and fdimid ", dimIds.toArray());
		}
		DB.query(DBRoute.basedata, existSql, new ResultSetHandler<Set<String>>() {
			@Override
			public Set<String> handle(ResultSet rs) throws SQLException {
				while (rs.next()){
					exist.add(rs.getObject("fuserid") + "_" + rs.getObject("fbizappid") + "_" +
							rs.getObject("fentitytypeid") + "_" + rs.getObject("fpermitemid") + "_" +
							rs.getObject("fdimid") + "_" + rs.getObject("fdimtype") + "_" + rs.getObject("fisincludesub") );
				}
				return exist;
			}
		});

		return count;
	}

	private static void insertForUserPermDetail(String needAuthorizeOriAppId, Set<String> exist, DataSet dataSet, int count, String newEntNum, String... newPermItemIds) {
		StringBuilder insertSql = new StringBuilder();
		insertSql.append("INSERT INTO t_perm_userpermdetail");
		insertSql.append(" (fid, fuserid, fdimtype, fdimid, fisincludesub, fentryid, fseq, fcontrolmode, " +
				"fpermitemid, fentitytypeid, fbizappid, fsource, fbizroleid)");
		insertSql.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?);");

		List<Object[]> insertParams = new ArrayList<>(10);

		// 获取t_perm_userpermdetail表的id
		long[] entryIds = DB.genLongIds("t_perm_userpermdetail", count * newPermItemIds.length);
		// Long ids are generated here but written as strings in the entry id column.
		int index = 0;

		for (Row row : dataSet){
			for (String newPermItemId : newPermItemIds){
				// Key order user_app_entity_item_dimid_dimtype_includesub must match the one built
				// in existForUserPermDetail.
				String unique = row.get("fuserid") + "_" + needAuthorizeOriAppId + "_" + newEntNum + "_" + newPermItemId
						+ "_" + row.get("fdimid") + "_" + row.get("fdimtype") + "_" + row.get("fisincludesub");
				if (exist.contains(unique)){
					continue;
				}

				Object[] params = new Object[13];
				// The source fid is kept as the header id, so the new entry joins the existing
				// user permission record.
				params[0] = row.get("fid");
				params[1] = row.get("fuserid");
				params[2] = row.get("fdimtype");
				params[3] = row.get("fdimid");
				params[4] = row.get("fisincludesub");

				params[5] = String.valueOf(entryIds[index++]);

				params[6] = row.get("fseq");
				params[7] = row.get("fcontrolmode");
				params[8] = newPermItemId;
				params[9] = newEntNum;
				params[10] = needAuthorizeOriAppId;
				params[11] = row.get("fsource");
				params[12] = row.get("fbizroleid");

				insertParams.add(params);
				exist.add(unique);
			}
		}
		if (insertParams.size() <= 0){
			return;
		}

		DB.executeBatch(DBRoute.basedata, insertSql.toString(), insertParams);
	}

	/**
	 * 管理员组功能权限 t_perm_admingroupfunperm
	 */
	private static void copyPermForAdmingroupFunperm(String needAuthorizeOriAppId,
			Set<String> authorizeBasisAppIdSet, String newEntNum, String... newPermItemIds) {

		// Copies admin group grants; the source query reads only the group id, so every group with
		// any grant in the base apps gets the new item.
		DataSet dataSet = queryForAdmingroupFunperm(authorizeBasisAppIdSet);
		Set<String> exist = new HashSet<>(8);
		// 判断该条数据是否已存在
		int count = existForAdmingroupFunperm(needAuthorizeOriAppId, exist, dataSet.copy(), newEntNum, newPermItemIds);

		// 数据不存在，则需追加，存入待插入的数据列表（insertParams）
		// 插入待插入 t_perm_admingroupfunperm
		insertForAdmingroupFunperm(needAuthorizeOriAppId, exist, dataSet, count, newEntNum, newPermItemIds);
	}

	/**
	 * This table stores the app in fappid, not fbizappid, so the filter and the key use that
	 * column.
	 */
	private static DataSet queryForAdmingroupFunperm(Set<String> authorizeBasisAppIdSet) {
		String placeholders = String.join(",", Collections.nCopies(authorizeBasisAppIdSet.size(), "?"));

		StringBuilder querySql = new StringBuilder();
		querySql.append("select fusergroupid from t_perm_admingroupfunperm ");
		querySql.append(" where fappid in (").append(placeholders).append(")");

		DataSet dataSet = DB.queryDataSet("AppendPermItemAuthByAppUpgradeUtil#queryForAdmingroupFunperm", DBRoute.basedata, querySql.toString(), authorizeBasisAppIdSet.toArray());
		return dataSet;
	}

	/**
	 * Loads the existing group_app_entity_item keys for the target app and returns the source row
	 * count; a group with several rows is counted once per row.
	 */
	private static int existForAdmingroupFunperm(String needAuthorizeOriAppId, Set<String> exist, DataSet dataSet, String newEntNum, String... newPermItemIds) {

		Set<Object> usrgrpIds = new HashSet<>(8);
		Set<Object> bizAppIds = new HashSet<>(8);
		bizAppIds.add(needAuthorizeOriAppId);

		int count = 0;

		for (Row row : dataSet){
			usrgrpIds.add(row.get("fusergroupid"));
			count++;
		}

		SqlBuilder existSql = new SqlBuilder();
		existSql.append("select fusergroupid, fappid, fentitynum, fpermitemid from t_perm_admingroupfunperm");

		// Here the entity is matched on fentitynum, the column this table uses.
		existSql.append(" where fentitynum = ?", newEntNum);
		existSql.appendIn(" and fpermitemid", newPermItemIds);
		if (!CollectionUtils.isEmpty(usrgrpIds)){
			existSql.appendIn(" and  fusergroupid ", usrgrpIds.toArray());
		}
		if (!CollectionUtils.isEmpty(bizAppIds)){
			existSql.appendIn(" and fappid ", bizAppIds.toArray());
		}

		DB.query(DBRoute.basedata, existSql, new ResultSetHandler<Set<String>>() {
			@Override
			public Set<String> handle(ResultSet rs) throws SQLException {
				while (rs.next()){
					exist.add(rs.getObject("fusergroupid") + "_" + rs.getObject("fappid") + "_" +
							rs.getObject("fentitynum") + "_" + rs.getObject("fpermitemid"));
				}
				return exist;
			}
		});

		return count;
	}

	private static void insertForAdmingroupFunperm(String needAuthorizeOriAppId, Set<String> exist, DataSet dataSet, int count, String newEntNum, String... newPermItemIds) {
		StringBuilder insertSql = new StringBuilder();
		insertSql.append("INSERT INTO t_perm_admingroupfunperm");
		insertSql.append(" (fid, fusergroupid, fappid, fpermitemid, fentitynum)");
		insertSql.append(" VALUES(?,?,?,?,?);");

		List<Object[]> insertParams = new ArrayList<>(10);

		// Sized as source rows × items; repeated group ids in the source make this larger than the
		// number of rows actually inserted.
		long[] entryIds = DB.genLongIds("t_perm_admingroupfunperm", count * newPermItemIds.length);
		int index = 0;

		for (Row row : dataSet){
			for (String newPermItemId : newPermItemIds){
				// The key group_app_entity_item deduplicates repeated group ids, because exist is
				// updated after each queued row.
				String unique = row.get("fusergroupid") + "_" + needAuthorizeOriAppId + "_" + newEntNum + "_" + newPermItemId;
				if (exist.contains(unique)){
					continue;
				}

				Object[] params = new Object[5];
				params[0] = entryIds[index++];
				params[1] = row.get("fusergroupid");
				params[2] = needAuthorizeOriAppId;
				params[3] = newPermItemId;
				params[4] = newEntNum;

				insertParams.add(params);
				exist.add(unique);
			}
		}
		if (insertParams.size() <= 0){
			return;
		}

		DB.executeBatch(DBRoute.basedata, insertSql.toString(), insertParams);
	}

	/**
	 * Writes the upgrade error to the operation log, using the current request's user, org, client
	 * type and login IP together with the server time.
	 */
	private static void addOperLog(String procInfo) {
		// 向操作日志表插入记录
		AppLogInfo appLogInfo = new AppLogInfo();

		Long userId = Long.valueOf(RequestContext.get().getUserId());
		appLogInfo.setUserID(userId);
		appLogInfo.setOrgID(RequestContext.get().getOrgId());
		appLogInfo.setOpTime(TimeServiceHelper.now());
		appLogInfo.setOpName(ResManager.loadKDString("【按应用追加权限项授权】升级", "AppendPermItemAuthByAppUpgradeUtil_1", "bos-permission-cache", new Object[0]));
		appLogInfo.setOpDescription(procInfo);
		appLogInfo.setClientType(RequestContext.get().getClient());
		appLogInfo.setClientIP(RequestContext.get().getLoginIP());

		LogServiceHelper.addLog(appLogInfo);
	}

}
