/*
 * Switches off system-app authorization for tenants that TenantService reports as new under the
 * given feature cutoff, then removes the permission rows already granted for system apps. upgrade
 * sets the sysauthority flag in the base parameter's JSON and writes it back, then calls
 * notAllowSysAuthority. That method turns the system app ids into one quoted IN list and runs
 * every delete inside a new transaction. Only after the transaction closes without error does it
 * clear the permission caches and write an operation log. The process-info builder collects a
 * finish marker or the failure message.
 */
package kd.bos.permission.cache.util;

import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.newfeature.TenantService;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;

public class SysAuthorityUpgradeUtil {

	private static final Log logger = LogFactory.getLog(SysAuthorityUpgradeUtil.class);
	/**
	 * Resource project name passed to ResManager when loading the localized log texts.
	 */
	private static final String SYSTEM_TYPE = "bos-permission-cache";

	/**
	 * 系统授权升级操作
	 * 客户不允许继续授权系统服务应用时，对现有权限清理
	 *
	 * @param pProcessInfo 升级过程日志
	 */
	public static boolean upgrade(StringBuilder pProcessInfo) throws Exception {
		// A null argument is replaced by a local builder so the appends below work, but the caller
		// then receives none of the text.
		if (pProcessInfo == null) {
			pProcessInfo = new StringBuilder();
		}
		String versionDateString = "2022-12-15";
		String versionNumber = "5.0.011";
		// Nothing is changed unless the tenant counts as new; on every path that does not throw,
		// the method returns true.
		boolean isNewTenant = TenantService.isNewTenantByFeatureOFCosmic(versionDateString,versionNumber);

		if(isNewTenant){
			String sql = "SELECT fid, fdata from t_bas_sysparameter where forgid = 100000 and fviewtypeid = '15' and fparamid = (SELECT fid from t_bas_sysparaconsole where fformid = 'bos_base_parameter')";
			String algoKey = "SysAuthorityUpgradeUtil.upgrade().query_t_bas_sysparameter";
			DataSet dataSet = DB.queryDataSet(algoKey, DBRoute.basedata, sql);
			String fid = "";
			String fdata = "";
			// Only the first row is read; with no row, fid and fdata stay empty and the update
			// below is skipped.
			if (dataSet.hasNext()) {
				Row row = dataSet.next();
				fid = row.getString(0);
				fdata = row.getString(1);
			}
			if (StringUtils.isNotEmpty(fid) && StringUtils.isNotEmpty(fdata)) {
				// The stored JSON is parsed and written back whole, so keys other than
				// sysauthority are kept and only that flag is overwritten.
				JSONObject json = JSONObject.parseObject(fdata);
				json.put("sysauthority", false);
				fdata = json.toJSONString();
				String updateSql = "update t_bas_sysparameter set fdata = ? where fid = ? ";
				DB.execute(DBRoute.basedata, updateSql, new Object[]{fdata, fid});
			}
			// 不允许系统服务云授权
			notAllowSysAuthority(pProcessInfo);
			pProcessInfo.append("SysAuthorityUpgradeUtil.upgrade() finish");
		}
		return true;
	}

	/**
	 * 权限取消历史系统授权，清理系统服务应用的权限底表相关权限关系
	 */
	public static void notAllowSysAuthority(StringBuilder pProcessInfo) {
		// With a null or empty id list, nothing is deleted, no cache is cleared and no log is
		// written.
		List<String> bizAppIds = AdminSchemeHelper.queryAllSysApp(false, false);
		if (!CollectionUtils.isEmpty(bizAppIds)) {
			// Example: ids A and B build " ('A','B', ", then deleteCharAt drops the trailing comma
			// and ") " closes it, giving " ('A','B') ".
			StringBuilder appIds = new StringBuilder(" (");
			for (String bizAppId : bizAppIds) {
				appIds.append("'").append(bizAppId).append("',");
			}
			appIds.deleteCharAt(appIds.length() - 1).append(") ");
			// requiresNew opens a separate transaction, so all the deletes below commit or roll
			// back together, apart from any transaction the caller holds.
			TXHandle txHandle = TX.requiresNew();
			try {
				// 个人授权相关
				DB.execute(DBRoute.permission, " DELETE FROM t_perm_userpermdetail WHERE fbizappid IN " + appIds);
				// Runs after the detail delete above, so it finds user permission headers left
				// with no detail rows; run earlier, it would miss headers emptied by that delete.
				String delUserPerm = " SELECT a.fid FROM t_perm_userperm a WHERE not exists(SELECT 1 FROM t_perm_userpermdetail b WHERE b.fid = a.fid) ";
				Set<String> delUserPermList = DB.query(DBRoute.permission, delUserPerm, null,
						new ResultSetHandler<Set<String>>() {
							@Override
							public Set<String> handle(ResultSet rs) throws SQLException {
								Set<String> result = new HashSet<>(16);
								while (rs.next()) {
									result.add(rs.getString(1));
								}
								return result;
							}
						});
				// The orphaned headers are removed through DeleteServiceHelper by id rather than
				// by raw SQL.
				DeleteServiceHelper.delete("perm_userperm", new QFilter[]{new QFilter("id", "in", delUserPermList)});

				// 个人字段授权相关
				StringBuilder deleteUserFieldPerm = new StringBuilder()
						.append(" DELETE FROM t_perm_fieldpermdetail WHERE fentryid IN ( ")
						.append(" SELECT a.fentryid FROM t_perm_fieldpermdetail a INNER JOIN t_perm_userfieldperm b ON a.fid = b.ffieldpermid WHERE a.fbizappid IN ")
						.append(appIds).append(" ) ");
				// Limited to field-permission details whose header is a user field permission; the
				// role variant below does the same for role headers.
				DB.execute(DBRoute.permission, deleteUserFieldPerm.toString());

				// 个人行列授权相关
				DB.execute(DBRoute.permission, " DELETE FROM t_perm_datapermentry WHERE fbizappid IN " + appIds);

				// 个人禁用授权相关
				DB.execute(DBRoute.permission, " DELETE FROM t_perm_disfunperm WHERE fbizappid IN " + appIds);

				// 角色授权相关
				DB.execute(DBRoute.permission, " DELETE FROM t_perm_rolepermdetial WHERE fbizappid IN " + appIds);

				// 角色字段授权相关
				StringBuilder deleteRoleFieldPerm = new StringBuilder()
						.append(" DELETE FROM t_perm_fieldpermdetail WHERE fentryid IN ( ")
						.append(" SELECT a.fentryid FROM t_perm_fieldpermdetail a INNER JOIN t_perm_rolefieldperm b ON a.fid = b.ffieldpermid WHERE a.fbizappid IN ")
						.append(appIds).append(" ) ");
				DB.execute(DBRoute.permission, deleteRoleFieldPerm.toString());

				// 数据规则相关
				StringBuilder deleteDataRulePro = new StringBuilder()
						.append(" DELETE FROM t_perm_datarule_prop WHERE fid IN ( ")
						.append(" SELECT fdataruleid FROM t_perm_datarules_entry WHERE fbizappid IN ").append(appIds)
						.append(" ) ");
				// The property, rule-entry and rule deletes each take their ids from
				// t_perm_datarules_entry, so that table is cleared last; clearing it first would
				// leave these subqueries empty.
				DB.execute(DBRoute.permission, deleteDataRulePro.toString());
				StringBuilder deleteDataRuleEntry = new StringBuilder()
						.append(" DELETE FROM t_perm_datarule_entry WHERE fid IN ( ")
						.append(" SELECT fdataruleid FROM t_perm_datarules_entry WHERE fbizappid IN ").append(appIds)
						.append(" ) ");
				DB.execute(DBRoute.permission, deleteDataRuleEntry.toString());
				StringBuilder deleteDataRule = new StringBuilder()
						.append(" DELETE FROM t_perm_datarule WHERE fid IN ( ")
						.append(" SELECT fdataruleid FROM t_perm_datarules_entry WHERE fbizappid IN ").append(appIds)
						.append(" ) ");
				DB.execute(DBRoute.permission, deleteDataRule.toString());
				StringBuilder deleteDataRulesEntry = new StringBuilder()
						.append(" DELETE FROM t_perm_datarules_entry WHERE fentryid IN ( ")
						.append(" SELECT fentryid FROM t_perm_datarules_entry WHERE fbizappid IN ").append(appIds)
						.append(" ) ");
				DB.execute(DBRoute.permission, deleteDataRulesEntry.toString());

				// 角色归属相关
				DB.execute(DBRoute.permission, " DELETE FROM t_perm_bizroleperm WHERE fbizappid IN " + appIds);

				// 角色禁用相关
				DB.execute(DBRoute.permission, " DELETE FROM t_perm_bizroledisperm WHERE fbizappid IN " + appIds);

			} catch (Exception ex) {
				// On any failure the transaction is marked for rollback, the message is added to
				// the process info and the exception is rethrown; finally closes the handle on
				// both paths.
				txHandle.markRollback();
				logger.error(ex);
				pProcessInfo.append(ex.getMessage());
				throw ex;
			} finally {
				txHandle.close();
			}
			// Reached only after the deletes succeed, because a failure rethrows before this
			// point, so caches are never cleared after a rollback.
			CacheMrg.clearAllCache();
			CacheMrg.clearHasEnableOldAdmin();

			String opName = ResManager.loadKDString("权限参数调整", "SysAuthorityUpgradeUtil_0", SYSTEM_TYPE);
			String opDescription = ResManager.loadKDString("清理非管理员授权中的系统应用权限（系统服务云全部应用和基础服务云的部分应用的权限）",
					"SysAuthorityUpgradeUtil_1", SYSTEM_TYPE);
			// Records the cleanup as an operation log against the bos_base_parameter form.
			PermCommonUtil.addLog(opName, opDescription, "bos_base_parameter", null);
		}

	}

}
