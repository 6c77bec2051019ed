/*
 * Moves old data permissions into the new data rule model, then turns on a one-record switch that
 * marks the new rules as in use. Old permissions are user and role links to t_perm_dataperm heads,
 * whose entries hold JSON filter rules. forceUpgrade and upgrade read the switch through
 * hasEnableOldDataRule and delete orphan permission rows. They then load localized app and entity
 * names and, in one transaction, may reset pending flags and empty the new-rule tables before
 * calling upgradeUserDataPerm and then upgradeRoleDataPerm. The fisupdate column in both old link
 * tables is a progress marker: only rows at '0' are migrated, and migrated rows are set to '1'.
 * Once the try block is entered, the finally block enables the new rules only if the result is
 * true, and it always clears permission caches.
 */
package kd.bos.permission.cache.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.newfeature.TenantService;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.enums.AssignModEnum;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.permission.model.DataRulesInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Holds only static members. Callers use forceUpgrade or upgrade; the private methods are steps
 * those two call in a fixed order.
 */
public class UpgradeDataRuleUtil {

	// logger
	private static final Log logger = LogFactory.getLog(UpgradeDataRuleUtil.class);

	// 实体编码与应用id（以及角色id与时间串）之间的分隔符
	private static final String SPLIT_STR = "!!";
	// 升级方式：0,全新升级数据规则 1,继续上次的升级方式 2,自动升级
	public static final int UPGRADE_MODE_NEW = 0;
	/**
	 * upgrade treats any mode value other than UPGRADE_MODE_NEW and UPGRADE_MODE_AUTO like this
	 * one: no table wipe, and both user and role pending rows are migrated.
	 */
	public static final int UPGRADE_MODE_CONTINUE = 1;
	/**
	 * In upgrade this mode can return before the try block, so those exits skip the orphan cleanup
	 * and the cache clear. When it goes on, only user data permissions are migrated.
	 */
	public static final int UPGRADE_MODE_AUTO = 2;
	// 此实体中只存储了一条数据，id=1
	private static final String PROP_ENABLE_OLDDATARULE = "enable_olddatarule";
	/**
	 * Entity whose single record, id 1, holds the enable_olddatarule switch. hasEnableOldDataRule
	 * reads it and enableNewDataRule clears it.
	 */
	private static final String PERM_OLDDATARULEENABLE_ENTITY = "perm_olddataruleenable";

	private static final String SYSTEM_TYPE = "bos-permission-cache";

	/**
	 * 针对环境已经设置enable_olddatarule为true的情况，手工触发单据的升级。
	 * 
	 * @param pProcessInfo
	 *            升级过程中的提示信息
	 * @return 是否升级成功
	 * @throws Exception
	 */
	public static boolean forceUpgrade(StringBuilder pProcessInfo) throws Exception {

		// A null argument is replaced by a local builder, so appends never fail, but the caller
		// cannot see those messages.
		if (pProcessInfo == null) {

			pProcessInfo = new StringBuilder();
		}

		// On the first call the switch record does not exist yet; it is created here and the
		// result is true, so the forced upgrade goes ahead.
		boolean oldDataRuleEnable = hasEnableOldDataRule();

		if (!oldDataRuleEnable) {

			logger.info("There's no need to upgrade.It's new dataRule now.");
			String procInfo = ResManager.loadKDString("新数据规则升级: 在新规则已启用的情况下，不进行强制升级。",
					"UpgradeDataRuleUtil_0", "bos-permission-cache");
			pProcessInfo.append(procInfo);

			// This return comes before the try, so the finally block does not run and caches are
			// not cleared.
			return true;
		}

		// 获取语言名称
		String langName = RequestContext.get().getLang().name();

		// 是否升级成功
		boolean upgradeState = false;
		// 旧单据应用信息，key：appId，value：appName
		Map<String, String> appInfo = null;
		// 旧单据实体信息，key：entityNum，value：entityName
		Map<String, String> entInfo = null;

		// upgradeState stays false on any exception, and the finally block looks only at that flag
		// when it decides whether to flip the switch.
		try {

			// 清理冗余权限数据
			clearRedundantData();

			// 查询所有应用信息：应用id,应用名称
			StringBuilder sbQueryAllAppSql = new StringBuilder("select ar.fid appId, arl.fname appname")
					.append(" from t_meta_appruntime ar inner join t_meta_appruntime_l arl")
					.append(" on (ar.fappid = arl.fappid and arl.flocaleid = ?) ");
			// The orphan cleanup just above and both name queries run outside the inner try that
			// marks rollback. Names are read for the request's language, so an app or entity with
			// no row in that locale is absent from its map.
			appInfo = DB.query(DBRoute.meta, sbQueryAllAppSql.toString(), new Object[] { langName },
					new ResultSetHandler<Map<String, String>>() {
						@Override
						public Map<String, String> handle(ResultSet rs) throws SQLException {
							// The initial capacity only sizes the map and does not limit how many
							// apps are read. If an app id repeats, its last name wins.
							Map<String, String> result = new HashMap<>(256);
							while (rs.next()) {
								String appId = rs.getString("appId");
								String appname = rs.getString("appname");
								result.put(appId, appname);
							}
							return result;
						}
					});

			// 查询所有实体信息：实体编码,实体name
			StringBuilder sbQueryAllEntSql = new StringBuilder("select m.fid entnum, ml.fname entname")
					.append(" from t_meta_mainentityinfo m inner join t_meta_mainentityinfo_l ml")
					.append(" on (m.fid = ml.fid and ml.flocaleid = ?) ");
			// Keyed by the main entity fid, which the query returns as entnum and which the later
			// lookups match against fentitytypeid values.
			entInfo = DB.query(DBRoute.meta, sbQueryAllEntSql.toString(), new Object[] { langName },
					new ResultSetHandler<Map<String, String>>() {
						@Override
						public Map<String, String> handle(ResultSet rs) throws SQLException {
							Map<String, String> result = new HashMap<>(10000);
							while (rs.next()) {
								String entnum = rs.getString("entnum");
								String entname = rs.getString("entname");
								result.put(entnum, entname);
							}
							return result;
						}
					});

			// A single required transaction covers the flag reset, the table wipe and both upgrade
			// steps. An exception in any of them marks that whole transaction for rollback, not
			// just the failing step.
			try (TXHandle txHandle = TX.required()) {
				try {

					// 将全部数据权限的更新状态重置为0
					String userDataPermUpdateSql = "UPDATE t_perm_userdataperm SET fisupdate = '0' WHERE 1=1 ";
					// Resetting every row to '0' makes both upgrade steps treat every old
					// assignment as pending, whatever earlier runs marked.
					int updateUserDataPermCount = DB.update(DBRoute.permission, userDataPermUpdateSql);
					String roleDataPermUpdateSql = "UPDATE t_perm_roledataperm SET fisupdate = '0' WHERE 1=1 ";
					int updateRoleDataPermCount = DB.update(DBRoute.permission, roleDataPermUpdateSql);
					// Both counts are zero only when both link tables are empty. Returning true
					// here still lets the finally block enable the new rules, since nothing needs
					// migrating.
					if (updateUserDataPermCount == 0 && updateRoleDataPermCount == 0) {
						String procInfo = ResManager.loadKDString("新数据规则升级: 没有发现可以更新的数据。",
								"UpgradeDataRuleUtil_1", "bos-permission-cache");
						pProcessInfo.append(procInfo);
						logger.info(procInfo);
						upgradeState = true;
						return upgradeState;
					}

					// 清空新权限数据规则相关表
					String deleteDataRuleSql1 = "delete from t_perm_datarule where fid not in(-1)";
					// In t_perm_datarule and its _l table, rows with fid -1 survive the wipe.
					// Every other new-rule table listed here is emptied completely.
					String deleteDataRuleSql2 = "delete from t_perm_datarule_l where fid not in(-1)";
					String deleteDataRuleSql3 = "delete from t_perm_datarule_entry";
					String deleteDataRuleSql4 = "delete from t_perm_datarule_prop";
					String deleteDataRuleSql5 = "delete from t_perm_datarules";
					String deleteDataRuleSql6 = "delete from t_perm_datarules_l";
					String deleteDataRuleSql7 = "delete from t_perm_datarules_entry";
					String deleteDataRuleSql8 = "delete from t_perm_roledatarules";
					String deleteDataRuleSql9 = "delete from t_perm_userdatarule";
					String deleteDataRuleSql10 = "delete from t_perm_userdatarule_prop";
					// The wipe runs before the two upgrade steps, so the rules they create are not
					// mixed with rows left over from earlier new-rule data.
					DB.execute(DBRoute.permission, deleteDataRuleSql1);
					DB.execute(DBRoute.permission, deleteDataRuleSql2);
					DB.execute(DBRoute.permission, deleteDataRuleSql3);
					DB.execute(DBRoute.permission, deleteDataRuleSql4);
					DB.execute(DBRoute.permission, deleteDataRuleSql5);
					DB.execute(DBRoute.permission, deleteDataRuleSql6);
					DB.execute(DBRoute.permission, deleteDataRuleSql7);
					DB.execute(DBRoute.permission, deleteDataRuleSql8);
					DB.execute(DBRoute.permission, deleteDataRuleSql9);
					DB.execute(DBRoute.permission, deleteDataRuleSql10);

					// upgradeUserDataPerm only ever returns true or throws, so the role step is
					// always reached when no exception occurred.
					boolean upgradeUserDataPermState = upgradeUserDataPerm(pProcessInfo, appInfo, entInfo);

					boolean upgradeRoleDataPermState = upgradeRoleDataPerm(pProcessInfo, appInfo, entInfo);

					// upgradeRoleDataPerm also returns true unless it throws, so in practice this
					// value is true whenever execution gets here.
					upgradeState = upgradeUserDataPermState && upgradeRoleDataPermState;

					return upgradeState;

				} catch (Exception e) {
					logger.error("升级异常", e);
					// The rollback is marked before the rethrow, so closing the handle undoes the
					// transaction. The message is appended so the caller can see the cause.
					txHandle.markRollback();
					pProcessInfo.append(e.getMessage());
					throw e;
				}
			}
		} finally {
			// 如果新的数据规则升级成功，则设置系统已启用新的数据规则
			if (upgradeState) {

				// Reached with true only after both steps finished, or when the early return found
				// nothing to update.
				enableNewDataRule();
			}

			// Runs on success, on the early returns inside the try and when an exception
			// propagates, so cached permissions are dropped in each of these cases.
			PermissionServiceHelper.clearAllCache();
		}
	}

	/**
	 * 根据传入的更新方式，对数据权限和新数据规则相关表进行数据清理工作。 对用户和角色的数据权限进行升级，适配数据规则。 同时在升级过程中记录升级信息。
	 * 
	 * @param upgradeMode
	 *            升级方式
	 *            <ol>
	 *            <li>参数为UPGRADE_MODE_NEW时：若已启用新数据规则，操作不会成功。
	 *            否则，会清空全部数据规则相关表并开始完全升级。</li>
	 *            <li>参数为UPGRADE_MODE_AUTO时：全新租户直接启用新数据规则；仍启用旧数据规则的租户不做升级；
	 *            其它情况不清空已有的新权限数据规则相关表，只升级用户数据权限。</li>
	 *            <li>其它参数：不清空已有的新权限数据规则相关表，继续升级用户和角色数据权限。</li>
	 *            </ol>
	 * @param pProcessInfo
	 *            升级过程中的提示信息
	 * @return 是否升级成功
	 * @throws Exception
	 */
	public static boolean upgrade(int upgradeMode, StringBuilder pProcessInfo) throws Exception {

		// A null builder is handled the same way as in forceUpgrade.
		if (pProcessInfo == null) {

			pProcessInfo = new StringBuilder();
		}

		// Read once here. The value drives both the AUTO branch and the UPGRADE_MODE_NEW guard
		// below, and reading it creates the switch record if it is missing.
		boolean oldDataRuleEnable = hasEnableOldDataRule();
		// 自动升级时，先根据租户的新特性版本判断是否需要升级
		if (upgradeMode == UPGRADE_MODE_AUTO) {
			String versionDateString = "2022-12-15";
			String versionNumber = "5.0.011";
			// The tenant check gets a fixed version date and version number. A tenant judged new
			// has the new rules enabled without migrating any data.
			boolean isNewTenant = TenantService.isNewTenantByFeatureOFCosmic(versionDateString, versionNumber);
			if (isNewTenant) { // 全新租户，直接启用新数据规则
				enableNewDataRule();
				String upgradeInfo = String.format(
						"UpgradeDataRuleUtil.upgrade(): versionDateString:%s, versionNumber:%s, isNewTenant:%s",
						versionDateString, versionNumber, isNewTenant);
				logger.info(upgradeInfo);
				pProcessInfo.append(upgradeInfo);
				// This return, like the next one, comes before the try block, so clearAllCache is
				// not called on these paths.
				return true;
			} else if (oldDataRuleEnable) { // 仍启用旧数据规则且不符合新特性要求，不自动升级
				// In AUTO mode, an existing tenant still on old rules is left untouched and
				// reported as a success. The switch is not changed.
				String notSuitInfo = String.format(ResManager.loadKDString(
						"当前租户不符合“新数据规则”的新特性要求：版本日期（%1$s），苍穹版本（%2$s）。", "UpgradeDataRuleUtil_2",
						"bos-permission-cache"), versionDateString, versionNumber);
				logger.info(notSuitInfo);
				pProcessInfo.append(notSuitInfo);
				return true;
			}
			// 其它情况仍可升级
		}

		// 获取语言名称
		String langName = RequestContext.get().getLang().name();

		// 是否升级成功
		boolean upgradeState = false;
		// 旧单据应用信息，key：appId，value：appName
		Map<String, String> appInfo = null;
		// 旧单据实体信息，key：entityNum，value：entityName
		Map<String, String> entInfo = null;

		// From here on the flow matches forceUpgrade, except that the flag reset and wipe happen
		// only in UPGRADE_MODE_NEW and the role step is skipped in AUTO.
		try {

			// 清理冗余权限数据
			clearRedundantData();

			// 查询所有应用信息：应用id,应用名称
			StringBuilder sbQueryAllAppSql = new StringBuilder("select ar.fid appId, arl.fname appname")
					.append(" from t_meta_appruntime ar inner join t_meta_appruntime_l arl")
					.append(" on (ar.fappid = arl.fappid and arl.flocaleid = ?) ");
			appInfo = DB.query(DBRoute.meta, sbQueryAllAppSql.toString(), new Object[] { langName },
					new ResultSetHandler<Map<String, String>>() {
						@Override
						public Map<String, String> handle(ResultSet rs) throws SQLException {
							Map<String, String> result = new HashMap<>(256);
							while (rs.next()) {
								String appId = rs.getString("appId");
								String appname = rs.getString("appname");
								result.put(appId, appname);
							}
							return result;
						}
					});

			// 查询所有实体信息：实体编码,实体name
			StringBuilder sbQueryAllEntSql = new StringBuilder("select m.fid entnum, ml.fname entname")
					.append(" from t_meta_mainentityinfo m inner join t_meta_mainentityinfo_l ml")
					.append(" on (m.fid = ml.fid and ml.flocaleid = ?) ");
			entInfo = DB.query(DBRoute.meta, sbQueryAllEntSql.toString(), new Object[] { langName },
					new ResultSetHandler<Map<String, String>>() {
						@Override
						public Map<String, String> handle(ResultSet rs) throws SQLException {
							Map<String, String> result = new HashMap<>(10000);
							while (rs.next()) {
								String entnum = rs.getString("entnum");
								String entname = rs.getString("entname");
								result.put(entnum, entname);
							}
							return result;
						}
					});

			// Examples: mode 1 with old rules still on skips the wipe and migrates only rows still
			// at '0'. Mode 0 with old rules on resets all rows to '0' and wipes first. Mode 0 with
			// the new rules already on returns false below.
			try (TXHandle txHandle = TX.required()) {
				try {
					// 根据升级方式进行数据清理
					if (upgradeMode == UPGRADE_MODE_NEW) {
						// 如果开启新规则了就不可以全新方式升级（防止误操作出现新数据和旧数据混合的情况）
						if (oldDataRuleEnable) {
							// 将全部数据权限的更新状态重置为0
							String userDataPermUpdateSql = "UPDATE t_perm_userdataperm SET fisupdate = '0' WHERE 1=1 ";
							int updateUserDataPermCount = DB.update(DBRoute.permission, userDataPermUpdateSql);
							String roleDataPermUpdateSql = "UPDATE t_perm_roledataperm SET fisupdate = '0' WHERE 1=1 ";
							int updateRoleDataPermCount = DB.update(DBRoute.permission, roleDataPermUpdateSql);
							// Zero rows in both tables counts as a success, which lets the finally
							// block enable the new rules.
							if (updateUserDataPermCount == 0 && updateRoleDataPermCount == 0) {
								String procInfo = ResManager.loadKDString("新数据规则升级: 没有发现可以更新的数据。",
										"UpgradeDataRuleUtil_1", "bos-permission-cache");
								pProcessInfo.append(procInfo);
								logger.info(procInfo);
								upgradeState = true;
								return upgradeState;
							}

							// 清空新权限数据规则相关表
							String deleteDataRuleSql1 = "delete from t_perm_datarule where fid not in(-1)";
							String deleteDataRuleSql2 = "delete from t_perm_datarule_l where fid not in(-1)";
							String deleteDataRuleSql3 = "delete from t_perm_datarule_entry";
							String deleteDataRuleSql4 = "delete from t_perm_datarule_prop";
							String deleteDataRuleSql5 = "delete from t_perm_datarules";
							String deleteDataRuleSql6 = "delete from t_perm_datarules_l";
							String deleteDataRuleSql7 = "delete from t_perm_datarules_entry";
							String deleteDataRuleSql8 = "delete from t_perm_roledatarules";
							String deleteDataRuleSql9 = "delete from t_perm_userdatarule";
							String deleteDataRuleSql10 = "delete from t_perm_userdatarule_prop";
							// Same wipe as in forceUpgrade, including keeping the fid -1 rows of
							// the two rule tables.
							DB.execute(DBRoute.permission, deleteDataRuleSql1);
							DB.execute(DBRoute.permission, deleteDataRuleSql2);
							DB.execute(DBRoute.permission, deleteDataRuleSql3);
							DB.execute(DBRoute.permission, deleteDataRuleSql4);
							DB.execute(DBRoute.permission, deleteDataRuleSql5);
							DB.execute(DBRoute.permission, deleteDataRuleSql6);
							DB.execute(DBRoute.permission, deleteDataRuleSql7);
							DB.execute(DBRoute.permission, deleteDataRuleSql8);
							DB.execute(DBRoute.permission, deleteDataRuleSql9);
							DB.execute(DBRoute.permission, deleteDataRuleSql10);
						} else {
							String procInfo = ResManager.loadKDString(
									"新数据规则升级: 为避免用户误操作，在启用新规则的情况下，不可以触发全新升级。",
									"UpgradeDataRuleUtil_3", "bos-permission-cache");
							pProcessInfo.append(procInfo);
							// Returns false without touching any data. The finally block then
							// skips enableNewDataRule but still clears caches.
							return false;
						}
					}

					// In AUTO and continue modes nothing was reset, so only rows already at '0'
					// are picked up. Rows set to '1' by an earlier run are not migrated again.
					boolean upgradeUserDataPermState = upgradeUserDataPerm(pProcessInfo, appInfo, entInfo);

					// 自动升级不需要执行角色数据规则升级
					boolean upgradeRoleDataPermState = true;
					// In AUTO the role step is replaced by a constant true. Role rows therefore
					// stay at '0', and a later continue run can migrate them.
					if (upgradeMode != UPGRADE_MODE_AUTO) {
						upgradeRoleDataPermState = upgradeRoleDataPerm(pProcessInfo, appInfo, entInfo);
					}

					// Example: mode 1 with a true user step and a true role step gives true, and
					// the finally block then sets enable_olddatarule to false.
					upgradeState = upgradeUserDataPermState && upgradeRoleDataPermState;

					return upgradeState;

				} catch (Exception e) {
					logger.error("升级异常", e);
					txHandle.markRollback();
					pProcessInfo.append(e.getMessage());
					throw e;
				}
			}
		} finally {
			// 如果新的数据规则升级成功，则设置系统已启用新的数据规则
			if (upgradeState) {

				enableNewDataRule();
			}

			// Also runs after the false return of a blocked UPGRADE_MODE_NEW call.
			PermissionServiceHelper.clearAllCache();
		}
	}

	/**
	 * 读取enable_olddatarule属性值，表示是否仍启用旧的数据规则；记录不存在时新建一条id=1的记录。
	 * 
	 * @return 如果enable_olddatarule属性值为true或记录不存在，则返回true，否则返回false。
	 */
	private static boolean hasEnableOldDataRule() {

		// The default of true covers the missing-record case: with no switch record, the system
		// counts as still on old rules.
		boolean oldDataRuleEnable = true;

		// Only the switch property of record id 1 is loaded.
		DynamicObject oldDataRuleEnableDObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(1),
				PERM_OLDDATARULEENABLE_ENTITY, PROP_ENABLE_OLDDATARULE);
		if (oldDataRuleEnableDObj == null) {

			oldDataRuleEnableDObj = BusinessDataServiceHelper.newDynamicObject(PERM_OLDDATARULEENABLE_ENTITY);

			oldDataRuleEnableDObj.set("id", 1L);

			// The new record is saved with only its id set, so its stored switch value is the
			// entity default. This call still returns true for it.
			SaveServiceHelper.save(new DynamicObject[] { oldDataRuleEnableDObj });
		} else {

			oldDataRuleEnable = oldDataRuleEnableDObj.getBoolean(PROP_ENABLE_OLDDATARULE);
		}

		return oldDataRuleEnable;
	}

	/**
	 * 清理冗余数据
	 */
	private static void clearRedundantData() {
		// The first statement removes permission heads that have no entries. The next two remove
		// user and role links whose head no longer exists.
		String delRedundantDataPermSql = "delete from t_perm_dataperm where fid not in (select fid from t_perm_datapermentry) ";
		String delRedundantRoleDataPermSql = "delete from t_perm_roledataperm where fdatapermid not in(select fid from t_perm_dataperm) ";
		String delRedundantUserDataPermSql = "delete from t_perm_userdataperm where fdatapermid not in(select fid from t_perm_dataperm) ";
		// 清理冗余数据
		DB.execute(DBRoute.permission, delRedundantDataPermSql);
		// The order matters. Example: a head with zero entries is deleted by the first statement,
		// and its role and user links go in this same call. In reverse order those links would
		// outlive the head until the next run.
		DB.execute(DBRoute.permission, delRedundantRoleDataPermSql);
		DB.execute(DBRoute.permission, delRedundantUserDataPermSql);
	}

	/**
	 * 对t_perm_userdataperm和t_perm_datapermentry表的数据进行升级，存入t_perm_userdatarule，
	 * 并使用新数据规则引擎的api进行数据规则的保存。
	 * 
	 * @param pProcessInfo
	 *            升级过程中的提示信息
	 * @param appInfo
	 *            应用信息，key：appId，value：appName
	 * @param entInfo
	 *            实体信息，key：entityNum，value：entityName
	 * @return 是否升级成功
	 */
	private static boolean upgradeUserDataPerm(StringBuilder pProcessInfo, Map<String, String> appInfo,
			Map<String, String> entInfo) {

		// Starts as false but is only ever returned as true; every failure surfaces as an
		// exception.
		boolean upgradeState = false;
		// 获取当前操作用户id、语言名称
		Long updatorId = RequestContext.get().getCurrUserId();
		String langName = RequestContext.get().getLang().name();

		// Only pending rows are read. Rows at '1' are ignored, which is how a continue run skips
		// work already done.
		String sql = "SELECT fid, fuserid, fdatapermid, forgid, fdimtype, fisincludesuborg FROM t_perm_userdataperm t1 WHERE fisupdate = '0' ";
		Map<String, Object[]> userDataPermIdAndUserDataPermInfoMap = new HashMap<>();
		DB.query(DBRoute.permission, sql, null, new ResultSetHandler<Void>() {
			@Override
			public Void handle(ResultSet rs) throws SQLException {
				while (rs.next()) {
					// 用户数据权限id
					String userDatapermId = rs.getString("fid");
					// 指派用户id
					Long userId = rs.getLong("fuserid");
					// 旧数据权限的id，即t_perm_dataperm的id
					String datapermId = rs.getString("fdatapermid");
					// 指派组织id
					Long orgId = rs.getLong("forgid");
					// 维度类型
					String dimType = rs.getString("fdimtype");
					// 用户数据权限是否包含子组织
					boolean isincludeSub = rs.getBoolean("fisincludesuborg");
					// 如果数据有问题，不去处理
					if (StringUtils.isEmpty(userDatapermId) || userId == null || userId == 0 || orgId == null
							|| orgId == 0 || StringUtils.isEmpty(datapermId)) {
						// getLong returns 0 for SQL NULL, so the zero tests also catch a missing
						// user or org. Skipped rows stay at '0' and are never marked.
						continue;
					}
					// The array positions are fixed: 0 user id, 1 dimension type, 2 org id, 3
					// include-sub flag, 4 old permission id. The loop below reads them by these
					// indexes.
					userDataPermIdAndUserDataPermInfoMap.put(userDatapermId,
							new Object[] { userId, dimType, orgId, isincludeSub, datapermId });
				}
				return null;
			}
		});

		// Without this check, the IN list built below would be empty and the query would be
		// malformed.
		if (CollectionUtils.isEmpty(userDataPermIdAndUserDataPermInfoMap)) {
			// 没有需要处理的数据时，升级程序将直接结束。
			pProcessInfo.append(ResManager.loadKDString("“用户旧数据规则”没有需要处理的数据。", "UpgradeDataRuleUtil_4",
					"bos-permission-cache"));
			upgradeState = true;
			return upgradeState;
		}
		StringBuilder sbUserDataPermIds = new StringBuilder();
		for (String userDataPermId : userDataPermIdAndUserDataPermInfoMap.keySet()) {
			// The ids are quoted and written into the SQL text rather than bound as parameters, so
			// the statement grows with the number of pending rows.
			sbUserDataPermIds.append('\'').append(userDataPermId).append('\'').append(",");
		}
		// Drops the trailing comma. Example: ids a and b first give 'a','b', and then 'a','b'
		// without the comma.
		if (sbUserDataPermIds.lastIndexOf(",") == sbUserDataPermIds.length() - 1) {
			sbUserDataPermIds.deleteCharAt(sbUserDataPermIds.length() - 1);
		}

		// 查询旧的数据权限规则信息
		StringBuilder sbDataPermEntrySelSql = new StringBuilder(
				"select udp.fid udpid, dpe.fid datapermid, dpe.fentitytypeid entnum, dpe.fbizappid appid, dpe.frule datarule ")
						.append(" from t_perm_datapermentry dpe ")
						.append(" inner join t_perm_userdataperm udp on (udp.fdatapermid = dpe.fid) ")
						.append(" where udp.fid in (").append(sbUserDataPermIds).append(") ")
						.append(" order by udpid, datapermid, entnum, appid ");

		// key：userdatapermId，value：key：entnum!!appid, value：datarule
		Map<String, Map<String, String>> userDataPermInfoMap = new HashMap<>();
		// Results are keyed by user permission id, then by entity number and app id joined with
		// !!. Two entries for the same entity and app under one user permission collapse to one;
		// the later row in the ORDER BY wins.
		DB.query(DBRoute.permission, sbDataPermEntrySelSql.toString(), null, new ResultSetHandler<Void>() {
			@Override
			public Void handle(ResultSet rs) throws SQLException {
				while (rs.next()) {
					String userDataPermId = rs.getString("udpid");
					String entNum = rs.getString("entnum");
					String appId = rs.getString("appid");
					String rule = rs.getString("datarule");
					// 如果datarule或实体或业务应用为空则跳过
					if (StringUtils.isEmpty(entNum) || StringUtils.isEmpty(appId) || StringUtils.isEmpty(rule)) {
						// If every entry of a user permission is skipped, that permission never
						// enters the loop below and stays at '0'.
						continue;
					}
					userDataPermInfoMap.computeIfAbsent(userDataPermId, k -> new HashMap<>())
							.put(entNum + SPLIT_STR + appId, rule);
				}
				return null;
			}
		});

		Map<String, String> dimTypeMap = new HashMap<>(8);
		List<Object[]> updateOldDataPermParamList = new ArrayList<Object[]>(8);
		List<Object[]> newParamList = new ArrayList<Object[]>(8);

		try {
			// Only user permissions with at least one usable entry are iterated, and only these
			// are later marked '1'.
			for (Map.Entry<String, Map<String, String>> userEntry : userDataPermInfoMap.entrySet()) {
				// 用户数据权限id
				String userDataPermId = userEntry.getKey();
				Map<String, String> userDataPermInfo = userEntry.getValue();
				// 行转列得到新的权限规则数据 表t_perm_userdatarule
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
				// One timestamp per user permission is shared by all its rules, so their numbers
				// differ only by app id and entity number.
				String dateStr = sdf.format(new Date());
				// 指派用户id、维度类型、指派组织id、是否包含子组织、数据权限id
				Object[] userPermInfo = userDataPermIdAndUserDataPermInfoMap.get(userDataPermId);
				// 指派用户id
				Long userId = (Long) userPermInfo[0];
				// 维度类型
				String dimType = (String) userPermInfo[1];
				// 指派组织id
				Long dimObjId = (Long) userPermInfo[2];
				// The cast unboxes the value stored from getBoolean; element 3 is never null.
				boolean isIncludeSub = (boolean) userPermInfo[3];
				// dimTypeMap caches, for this call only, element 1 of
				// PermCommonUtil.getSuitableDimType for each dimension type. That element is what
				// goes into fdimtype of the new rows.
				String suitableDimType = dimTypeMap.get(dimType);
				if (StringUtils.isEmpty(suitableDimType)) {
					String[] arrSuitableDimType = PermCommonUtil.getSuitableDimType(dimType);
					// 查表的名称
					suitableDimType = arrSuitableDimType[1];
					dimTypeMap.put(dimType, suitableDimType);
				}

				for (Map.Entry<String, String> ruleEntry : userDataPermInfo.entrySet()) {
					String entityNumAndAppIdStr = ruleEntry.getKey();
					String rule = ruleEntry.getValue();
					// split takes a regex, but !! has no special meaning in one. Index 0 is the
					// entity number and index 1 the app id, in the order the handler above joined
					// them.
					String entityNum = entityNumAndAppIdStr.split(SPLIT_STR)[0];
					String entityName = entInfo.get(entityNum);
					String appId = entityNumAndAppIdStr.split(SPLIT_STR)[1];
					// A name missing from the maps is concatenated as the text null in the rule
					// name below.
					String appName = appInfo.get(appId);
					// 生成明细单据规则，会升级到单据上
					{
						// 生成数据规则
						StringBuilder newDetailDataRuleProcessInfo = new StringBuilder();
						DataRuleInfo detailDataRuleInfo = new DataRuleInfo();
						detailDataRuleInfo.setAppId(appId);
						detailDataRuleInfo.setDescription(dateStr
								+ ResManager.loadKDString("升级时产生的规则", "UpgradeDataRuleUtil_5", "bos-permission-cache"));
						detailDataRuleInfo.setDetail(true);
						detailDataRuleInfo.setEnable(true);
						detailDataRuleInfo.setEntityNum(entityNum);
						// 规则编码：appid_entnum_yyyyMMddHHmmssSSS
						String detailDataRuleNum = appId + "_" + entityNum + "_" + dateStr;
						// 规则名称：appname_entname_yyyyMMddHHmmssSSS
						String detailDataRuleName = appName + "_" + entityName + "_" + dateStr;
						detailDataRuleInfo.setNumber(detailDataRuleNum);
						detailDataRuleInfo.setName(new LocaleString(langName, detailDataRuleName));
						// The old rule text is parsed as JSON into a FilterCondition. A parse
						// failure goes to the catch below and aborts the whole upgrade.
						FilterCondition fc = SerializationUtils.fromJsonString(rule, FilterCondition.class);
						detailDataRuleInfo.setRule(fc);
						// The rule id is read from the same info object after this call. On false,
						// the builder's message becomes the text of the thrown exception.
						boolean newDetailDataRule = DataRuleCache.newDataRule(detailDataRuleInfo,
								newDetailDataRuleProcessInfo);
						if (!newDetailDataRule) {
							throw new KDBizException(new ErrorCode("0", newDetailDataRuleProcessInfo.toString()));
						}
						Long dataRuleId = detailDataRuleInfo.getId();

						// Positions match the insert columns after fid: user, app, entity, the
						// fixed permission item literal, rule id, org id as fdimid, dimension
						// type, include-sub flag, create time and a fixed creator id of 1.
						newParamList.add(new Object[] { userId, appId, entityNum, "47150e89000000ac",
								dataRuleId, dimObjId, suitableDimType, isIncludeSub, new Date(), 1L });
					}
				}
				// Queued only after every rule of this user permission was created, so a partly
				// processed permission is not marked.
				updateOldDataPermParamList.add(new Object[] { new Date(), updatorId, userDataPermId });
			}

			// 生成批量向新表插入用户-数据权限-实体的数据规则的sql语句加入批处理队列
			long[] genLongIds = DB.genLongIds("t_perm_userdatarule", newParamList.size());
			List<Object[]> newUserDataRuleParamList = new ArrayList<Object[]>(8);
			for (int i = 0; i < newParamList.size(); i++) {
				Object[] newParamsArr = newParamList.get(i);
				newUserDataRuleParamList.add(new Object[] { genLongIds[i], newParamsArr[0], newParamsArr[1],
						newParamsArr[2], newParamsArr[3], newParamsArr[4], newParamsArr[5], newParamsArr[6],
						newParamsArr[7], newParamsArr[8], newParamsArr[9] });
			}
			String insertPermItemRuleSql = new StringBuilder().append("insert into t_perm_userdatarule(")
					.append("fid, fuserid, fappid, fentitynum, fpermitemid, fdataruleid, fdimid, ")
					.append("fdimtype, fisincludesub, fcreatetime, fcreatorid) ")
					.append("values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ").toString();
			// The inserts run only after every rule exists. An exception anywhere in the loop
			// skips both batches.
			DB.executeBatch(DBRoute.permission, insertPermItemRuleSql, newUserDataRuleParamList);

			// 将‘用户数据权限表’数据的isupdate状态修改为1
			if (!updateOldDataPermParamList.isEmpty()) {
				// Each migrated row is set to '1' with the current operator and time, so later
				// continue runs leave it out.
				String updateUserDataPermSql = "update t_perm_userdataperm set fisupdate = '1', fupdatetime = ?, fupdatorid = ? where fid = ? ";
				DB.executeBatch(DBRoute.permission, updateUserDataPermSql, updateOldDataPermParamList);
			}
		} catch (Exception e) {
			// The message is appended and the exception rethrown, leaving the rollback to the
			// caller's transaction.
			pProcessInfo.append(e.getMessage());
			logger.error("保存异常 " + pProcessInfo, e);
			upgradeState = false;
			throw e;
		}
		upgradeState = true;
		return upgradeState;
	}

	/**
	 * 对t_perm_roledataperm和t_perm_datapermentry表的数据进行升级，存入t_perm_roledatarules，
	 * 并使用新数据规则引擎的api进行数据规则的保存。
	 * 
	 * @param pProcessInfo
	 *            升级过程中的提示信息
	 * @param appInfo
	 *            应用信息，key：appId，value：appName
	 * @param entInfo
	 *            实体信息，key：entityNum，value：entityName
	 * @return 是否升级成功
	 */
	private static boolean upgradeRoleDataPerm(StringBuilder pProcessInfo, Map<String, String> appInfo,
			Map<String, String> entInfo) throws Exception {

		boolean upgradeState = false;
		// 获取当前操作用户id、语言名称
		Long userId = RequestContext.get().getCurrUserId();
		String langName = RequestContext.get().getLang().name();

		// Every row still at fisupdate '0' is read; a role with several pending rows keeps all of
		// them, so its data permissions are upgraded together on this pass.
		String sql = "SELECT fid, froleid, fdatapermid FROM t_perm_roledataperm t1 WHERE fisupdate = '0' "
				+ " ORDER BY fid ASC ";
		// key：角色id，value：角色数据权限id
		Map<String, List<String>> roleIdAndRoleDataPermIdMap = new HashMap<>();
		// key：角色id，value：数据权限id
		Map<String, List<String>> roleIdAndDataPermIdMap = new HashMap<>();
		DB.query(DBRoute.permission, sql, null, new ResultSetHandler<Void>() {
			@Override
			public Void handle(ResultSet rs) throws SQLException {
				while (rs.next()) {
					// 角色权限id
					String roledatapermId = rs.getString("fid");
					// 指派角色id
					String roleId = rs.getString("froleid");
					// 旧数据权限的id，即t_perm_dataperm的id
					String datapermId = rs.getString("fdatapermid");
					// Rows missing an id, a role or an old permission id are skipped and stay at
					// '0'.
					if (StringUtils.isEmpty(roledatapermId) || StringUtils.isEmpty(roleId)
							|| StringUtils.isEmpty(datapermId)) {
						continue;
					}
					// A role may appear on several rows; each row is added to the role's lists.
					roleIdAndRoleDataPermIdMap.computeIfAbsent(roleId, k -> new ArrayList<>()).add(roledatapermId);
					roleIdAndDataPermIdMap.computeIfAbsent(roleId, k -> new ArrayList<>()).add(datapermId);
				}
				return null;
			}
		});

		// Both maps are filled for the same rows, so they always have the same keys and checking
		// one is enough.
		if (CollectionUtils.isEmpty(roleIdAndDataPermIdMap)) {
			// 没有需要处理的数据时，升级程序将直接结束。
			pProcessInfo.append(ResManager.loadKDString("“角色旧数据规则”没有需要处理的数据。", "UpgradeDataRuleUtil_6",
					"bos-permission-cache"));
			upgradeState = true;
			return true;
		}
		// Every old permission id is listed, including ones repeated across roles; repeated values
		// in an IN list do not change the result.
		StringBuilder sbDataPermIds = new StringBuilder();
		StringBuilder sbRoleIds = new StringBuilder();
		for (Map.Entry<String, List<String>> entry : roleIdAndDataPermIdMap.entrySet()) {
			for (String dataPermId : entry.getValue()) {
				sbDataPermIds.append('\'').append(dataPermId).append('\'').append(',');
			}
			sbRoleIds.append('\'').append(entry.getKey()).append('\'').append(',');
		}
		// Both lists are built from the same map entries; the query filters on both columns.
		if (sbDataPermIds.lastIndexOf(",") == sbDataPermIds.length() - 1) {
			sbDataPermIds.deleteCharAt(sbDataPermIds.length() - 1);
		}
		if (sbRoleIds.lastIndexOf(",") == sbRoleIds.length() - 1) {
			sbRoleIds.deleteCharAt(sbRoleIds.length() - 1);
		}

		// 查询旧的数据权限规则信息
		StringBuilder sbDataPermEntrySelSql = new StringBuilder(
				"select rdp.froleid roleid, dpe.fid datapermid, dpe.fentitytypeid entnum, dpe.fbizappid appid, dpe.frule datarule ")
						.append(" from t_perm_datapermentry dpe ")
						.append(" inner join t_perm_roledataperm rdp on (rdp.fdatapermid = dpe.fid) ")
						.append(" where dpe.fid in (").append(sbDataPermIds).append(") ")
						.append(" and rdp.froleid in (").append(sbRoleIds).append(") ")
						.append(" order by roleid, datapermid, entnum, appid ");

		// key：指派角色id，value：key：entnum!!appid, value：datarule
		Map<String, Map<String, String>> roleDataPermInfoMap = new HashMap<>();
		// The join has no fisupdate filter, so rows are limited only by the two IN lists. Per
		// role, entries are keyed by entity and app, and when two old permissions cover the same
		// pair, the later row in the ORDER BY replaces the earlier rule.
		DB.query(DBRoute.permission, sbDataPermEntrySelSql.toString(), null, new ResultSetHandler<Void>() {
			@Override
			public Void handle(ResultSet rs) throws SQLException {
				while (rs.next()) {
					String roleId = rs.getString("roleid");
					String entNum = rs.getString("entnum");
					String appId = rs.getString("appid");
					String rule = rs.getString("datarule");
					if (StringUtils.isEmpty(entNum) || StringUtils.isEmpty(appId) || StringUtils.isEmpty(rule)) {
						continue;
					}
					roleDataPermInfoMap.computeIfAbsent(roleId, k -> new HashMap<>())
							.put(entNum + SPLIT_STR + appId, rule);
				}
				return null;
			}
		});

		upgradeState = true;
		// 将t_perm_roledataperm表中的角色-appId-实体-数据规则信息 提取出来生成新数据规则，然后再生成规则集合
		for (Map.Entry<String, Map<String, String>> roleEntry : roleDataPermInfoMap.entrySet()) {
			// 角色id
			String roleId = roleEntry.getKey();
			// Only roles with at least one usable entry are processed. A role whose entries were
			// all skipped keeps its rows at '0'.
			Map<String, String> roleDataPermInfo = roleEntry.getValue();
			try {
				// The timestamp formatted here names the rule set; each entry formats its own
				// timestamp for its rule numbers.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
				String roleDataRuleDateStr = sdf.format(new Date());
				DataRulesInfo drsi = new DataRulesInfo();
				// 规则集合编码：roleId!!yyyyMMddHHmmssSSS，以区分不同角色
				String roleDataRuleNum = roleId + SPLIT_STR + roleDataRuleDateStr;
				// The role id in the number keeps the sets of different roles apart when they
				// share a timestamp.
				drsi.setNumber(roleDataRuleNum);
				drsi.setName(new LocaleString(langName, roleDataRuleNum));
				List<DataRulesInfo.DataRulesEntryInfo> entryInfos = new ArrayList<>(roleDataPermInfo.size());
				for (Map.Entry<String, String> ruleEntry : roleDataPermInfo.entrySet()) {
					DataRulesInfo.DataRulesEntryInfo drei = new DataRulesInfo.DataRulesEntryInfo();
					String entityNumAndAppIdStr = ruleEntry.getKey();
					String rule = ruleEntry.getValue();
					String entityNum = entityNumAndAppIdStr.split(SPLIT_STR)[0];
					String entityName = entInfo.get(entityNum);
					String appId = entityNumAndAppIdStr.split(SPLIT_STR)[1];
					String appName = appInfo.get(appId);
					{
						// 生成明细单据规则，仅用于生成临时的表单规则
						// 生成数据规则
						String detailDateStr = sdf.format(new Date());
						StringBuilder newDetailDataRuleProcessInfo = new StringBuilder();
						DataRuleInfo detailDataRuleInfo = new DataRuleInfo();
						detailDataRuleInfo.setAppId(appId);
						detailDataRuleInfo.setDescription(detailDateStr
								+ ResManager.loadKDString("升级时产生的规则", "UpgradeDataRuleUtil_5", "bos-permission-cache"));
						detailDataRuleInfo.setDetail(true);
						detailDataRuleInfo.setEnable(Boolean.TRUE);
						detailDataRuleInfo.setEntityNum(entityNum);
						// 规则编码：appid_entnum_yyyyMMddHHmmssSSS
						String detailDataRuleNum = appId + "_" + entityNum + "_" + detailDateStr;
						// 规则名称：appname_entname_yyyyMMddHHmmssSSS
						String detailDataRuleName = appName + "_" + entityName + "_" + detailDateStr;
						detailDataRuleInfo.setName(new LocaleString(langName, detailDataRuleName));
						detailDataRuleInfo.setNumber(detailDataRuleNum);
						FilterCondition fc = SerializationUtils.fromJsonString(rule, FilterCondition.class);
						detailDataRuleInfo.setRule(fc);
						// The detail rule is created first because the entity-level rule below
						// points to it through its PermItemsDataRule entry.
						boolean newDetailDataRule = DataRuleCache.newDataRule(detailDataRuleInfo,
								newDetailDataRuleProcessInfo);
						if (!newDetailDataRule) {
							throw new KDBizException(new ErrorCode("0", newDetailDataRuleProcessInfo.toString()));
						}

						// 生成实体级数据规则
						DataRuleInfo entDataRuleInfo = new DataRuleInfo();
						entDataRuleInfo.setAppId(appId);
						entDataRuleInfo.setDescription(detailDateStr
								+ ResManager.loadKDString("升级时产生的规则", "UpgradeDataRuleUtil_5", "bos-permission-cache"));
						entDataRuleInfo.setDetail(false);
						entDataRuleInfo.setEnable(Boolean.TRUE);
						entDataRuleInfo.setEntityNum(entityNum);
						// 规则编码：appid_entnum_yyyyMMddHHmmssSSS_ent
						String entDataRuleNum = appId + "_" + entityNum + "_" + detailDateStr + "_ent";
						// 规则名称：appname_entname_yyyyMMddHHmmssSSS_ent
						String entDataRuleName = appName + "_" + entityName + "_" + detailDateStr + "_ent";
						entDataRuleInfo.setName(new LocaleString(langName, entDataRuleName));
						entDataRuleInfo.setNumber(entDataRuleNum);
						List<DataRuleInfo.PermItemsDataRule> pidrList = new ArrayList<>();
						DataRuleInfo.PermItemsDataRule pidr = new DataRuleInfo.PermItemsDataRule();
						// The same fixed permission item literal is used for the user rows, so
						// each detail rule is bound to that one item.
						pidr.setPermItemId("47150e89000000ac");
						pidr.setDataRule(detailDataRuleInfo);
						pidrList.add(pidr);
						entDataRuleInfo.setPermItemsDataRule(pidrList);

						StringBuilder newEntDataRuleProcessInfo = new StringBuilder();
						// The role's rule set refers to this entity-level rule, not to the detail
						// rule.
						boolean newEntDataRule = DataRuleCache.newDataRule(entDataRuleInfo, newEntDataRuleProcessInfo);
						if (!newEntDataRule) {
							throw new KDBizException(new ErrorCode("0", newEntDataRuleProcessInfo.toString()));
						}

						drei.setAppId(appId);
						drei.setEntityNum(entityNum);
						drei.setDataRule(entDataRuleInfo);
						entryInfos.add(drei);
					}
				}
				drsi.setEntryInfos(entryInfos);

				StringBuilder roleAssignNewDataRuleInfo = new StringBuilder();
				// ASSIGNMODE_REPLACE swaps the role's whole rule set for this one rather than
				// merging it, so a role is given only the rules rebuilt from its pending data
				// permissions.
				DataRuleCache.roleAssignDataRules(roleId, drsi, AssignModEnum.ASSIGNMODE_REPLACE.getCode(),
						roleAssignNewDataRuleInfo);

				// 更新表数据状态：数据有效性，数据的更新信息
				for (String roleDataPermPkId : roleIdAndRoleDataPermIdMap.get(roleId)) {
					// The role came from the IN list built from this map's keys, so the lookup
					// finds its pending ids. Each row is loaded and saved through the ORM one at a
					// time rather than in one batch update.
					DynamicObject roldDataPermObj = BusinessDataServiceHelper.loadSingle("perm_roledataperm",
							"id, updator, updatetime, isupdate",
							new QFilter[] { new QFilter("id", "=", roleDataPermPkId) });
					roldDataPermObj.set("updator", userId);
					roldDataPermObj.set("updatetime", new Date());
					roldDataPermObj.set("isupdate", "1");
					SaveServiceHelper.save(new DynamicObject[] { roldDataPermObj });
				}

				upgradeState = true;
			} catch (Exception e) {
				// A failure for one role stops the loop, so later roles are not processed in this
				// call.
				pProcessInfo.append(e.getMessage());
				logger.error("保存异常 " + pProcessInfo, e);
				upgradeState = false;
				// 异常继续抛出，由外层事务回滚
				throw e;
			}
		}
		// This is true when no exception was thrown, including when every entry was dropped as
		// empty and the loop never runs, since such entries carry no rule to upgrade.
		return upgradeState;

	}

	/**
	 * 将perm_olddataruleenable中的enable_olddatarule属性值置为false，即启用新的数据规则
	 */
	private static void enableNewDataRule() {

		// Loads record id 1 with all fields and creates it with id 1 if missing, so the switch
		// ends up false whether or not hasEnableOldDataRule ran first.
		DynamicObject oldDataRuleEnableDObj = BusinessDataServiceHelper
				.loadSingle(Long.valueOf(1), PERM_OLDDATARULEENABLE_ENTITY);
		if (oldDataRuleEnableDObj == null) {

			oldDataRuleEnableDObj = BusinessDataServiceHelper.newDynamicObject(PERM_OLDDATARULEENABLE_ENTITY);

			oldDataRuleEnableDObj.set("id", 1L);
		}

		oldDataRuleEnableDObj.set("modifydate", new Date());
		// After this save hasEnableOldDataRule returns false: forceUpgrade then only reports that
		// no upgrade is needed, and UPGRADE_MODE_NEW in upgrade is refused.
		oldDataRuleEnableDObj.set("enable_olddatarule", false);

		SaveServiceHelper.save(new DynamicObject[] { oldDataRuleEnableDObj });
	}
}
