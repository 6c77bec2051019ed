/*
 * Before the upgrade SQL runs, usernames in t_sec_user_u are made unique and then protected with a
 * unique index. First it deletes rows with no matching t_sec_user record. Then it renames bos_user
 * records whose username is duplicated, blank or null, using the pinyin-based generator in
 * UserUtils. Finally it adds the index only if no duplicates remain. The instance field
 * exitsUsernameSet collects names across both dedup passes, so later renames avoid earlier ones.
 * Exceptions are logged and turn the result into a failure.
 */
package kd.bos.permission.servicehelper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.base.utils.user.UserUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * description: 用户表 用户名（USERNAME） 重复数据改造升级程序
 */
public class UserUserNameUpgradeServiceImpl implements IUpgradeService {

	private static Log logger = LogFactory.getLog(UserUserNameUpgradeServiceImpl.class);

	/**
	 * 用户重复名sql
	 */
	private static final String querySQL = "select fusername from t_Sec_user_u group by fusername having count(fusername)>1";

	/**
	 * Finds users whose username is empty, a single space or null, so that they are renamed as
	 * well.
	 */
	private static final String queryIDSQL = "select fid,fusername from t_sec_user_u where fusername = '' or fusername =' ' or fusername is null ";
	private static final String USERNAME = "username";

	/**
	 * Holds every name kept or assigned during this run; it is never cleared between the two
	 * dealUserName passes.
	 */
	private Set<String> exitsUsernameSet = new HashSet<>();
	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		// Success is preset and only the catch block clears it.
		result.setSuccess(true);
		result.setLog(ResManager.loadKDString("开始执行人员用户名重复性检查，并对重复的用户名执行添加后缀操作。", "UserUserNameUpgradeServiceImpl_0", "bos-mservice-permission"));

		try {
			// The order matters. Removing orphan rows first stops them from counting as duplicates
			// and from blocking the index. The second dealUserName call re-queries, so duplicates
			// left after the first save are renamed again. The index step then checks again before
			// creating anything.
			deleteOldData();
			dealUserName();
			dealUserName();
			addUserUniqueIndex();
		} catch (Exception exception) {
			String errorInfo = ResManager.loadKDString("更新用户名重复的人员失败。", "UserUserNameUpgradeServiceImpl_1", "bos-mservice-permission");
			logger.error(errorInfo, exception);
			// On error the result is marked as failed and the log records the cause.
			result.setSuccess(false);
		}
		return result;
	}


	/**
	 * 处理用户名
	 */
	public void dealUserName() {
		Set<String> userNameList = getRepeatUserName();
		// Adding " " makes the IN filter also match usernames that are a single space.
		userNameList.add(" ");
		modifyUserName(userNameList);

	}

	private Set<String> getRepeatUserName() {

		Set<String> usernameList = DB.query(DBRoute.basedata, querySQL, new ResultSetHandler<Set<String>>() {
			Set<String> usernameList = new HashSet<>();
			@Override
			public Set<String> handle(ResultSet resultSet) throws Exception {
				while (resultSet.next()) {
					String value = resultSet.getString("fusername");
					this.usernameList.add(value);
				}
				return this.usernameList;
			}
		});
		return usernameList;
	}

	private void modifyUserName(Set<String> usernameList) {

		QFilter usernameQFilter = new QFilter(USERNAME, "in", usernameList);

		// Blank-username ids are OR'd into the filter because an IN list cannot match null
		// usernames.
		List<Long> ids = getSpecialUser();
		if (!CollectionUtils.isEmpty(ids)) {
			usernameQFilter.or(new QFilter("id", "in", ids));
		}

		QFilter[] qFilters = new QFilter[]{usernameQFilter};
		DynamicObject[] users = BusinessDataServiceHelper.load(
				"bos_user",
				"id,username,name,fullpinyin,simplepinyin,enable",
				qFilters);
		// 用户名
		String userNameOld;
		String userNameNew;
		String existUsername;
		HashMap<String, Integer> usernameMap = new HashMap<>();
		for (DynamicObject user : users) {

			userNameOld = user.getString(USERNAME);

			// Only enabled users with a non-blank name are counted, so the first enabled holder of
			// a name keeps it. For example, with enabled, enabled and disabled users all named
			// "li", the first reaches count 1 and keeps the name. The second reaches 2 and the
			// disabled one stays at 2, so both are renamed. A disabled user met before any enabled
			// holder sees count 0 and is renamed too.
			if (user.getBoolean("enable") && StringUtils.isNotBlank(userNameOld)) {
				int count = usernameMap.getOrDefault(userNameOld, 0);
				usernameMap.put(userNameOld, count + 1);
			}

			if (usernameMap.getOrDefault(userNameOld, 0) == 1) {
				// 如果不重复直接跳出，并将用户名放入exitsUsernameSet集合保存下来
				exitsUsernameSet.add(userNameOld);
				continue;
			}

			// The base for a new name is fullpinyin, or else the spelling generated from name, or
			// else the old username.
			existUsername = user.getString("fullpinyin");
			// 获取用户名和全拼
			if (StringUtils.isBlank(existUsername) && StringUtils.isNotBlank(user.getString("name"))) {
				existUsername = UserUtils.getFullSpellByName(user.getString("name"));
			}

			if (StringUtils.isBlank(existUsername)){
				existUsername = userNameOld;
			}
			// Names already in the database are merged with names used in this run, so the
			// generated name clashes with neither.
			Set<String> existsUserNames = UserUtils.getExistsUserNames(0L, existUsername);
			existsUserNames.addAll(exitsUsernameSet);
			exitsUsernameSet.addAll(existsUserNames);
			userNameNew = UserUtils.getUserNameByFullPinyin(0L, existUsername,existsUserNames);
			exitsUsernameSet.add(userNameNew);
			user.set(USERNAME, userNameNew);
		}

		// 保存
		SaveServiceHelper.save(users);
	}

	/**
	 * 查询用户名为空的用户
	 *
	 * @return 用户名为空的用户ID
	 */
	private ArrayList<Long> getSpecialUser() {

		ArrayList<Long> ids = DB.query(DBRoute.basedata, queryIDSQL, new ResultSetHandler<ArrayList<Long>>() {
			ArrayList<Long> ids = new ArrayList<>();
			@Override
			public ArrayList<Long> handle(ResultSet resultSet) throws Exception {
				while (resultSet.next()) {
					this.ids.add(resultSet.getLong("fid"));
				}
				return this.ids;
			}
		});

		return ids;

	}

	/**
	 * 添加用户名唯一索引
	 */
	private void addUserUniqueIndex() {

		// Re-runs the duplicate query; any row found means the unique index cannot be built.
		if (DB.query(DBRoute.basedata, "select fusername from t_Sec_user_u group by fusername having count(fusername)>1", resultSet -> {
			return resultSet.next();
		})) {
			logger.error("人员表（T_SEC_USER_U）添加唯一索引失败：存在重复的编码（FUSERNAME），需要手工修复后才能加上唯一索引。");
		} else {
			/************执行SQL脚本************/
			String deleteOldIndexSql = "EXEC p_DropIdx 'IDX_T_SEC_User_U_UserName', 'T_SEC_User_U';";
			execute(deleteOldIndexSql);
			String createUniqueIndexSql = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'UX_T_SEC_User_U_UserName') CREATE UNIQUE INDEX UX_T_SEC_User_U_UserName ON T_SEC_User_U ( FUserName );";
			execute(createUniqueIndexSql);
		}
	}

	/**
	 * 删除脏数据
	 */
	private void deleteOldData(){
		// Removes t_sec_user_u rows whose fid has no matching row in t_sec_user.
		String deleteOldSql = "delete from t_sec_user_u u where not exists (select 1 from t_sec_user t where u.fid = t.fid );";
		execute(deleteOldSql);
	}

	/**
	 * Every statement in this class runs on the basedata route.
	 */
	private void execute(String sql) {
		DB.execute(DBRoute.basedata, sql);
	}

}
