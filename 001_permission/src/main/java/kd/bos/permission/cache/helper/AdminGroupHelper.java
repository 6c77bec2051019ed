/*
 * Reads administrator-group data for the permission module and checks whether the current user may
 * view or edit a given group. The query methods share no state: each runs one SQL statement
 * through DB.query on a fixed route, or one BusinessDataServiceHelper load, and collects the rows
 * into a new set or map. getAdmGroupMap gives only id, parent and level, while getAdmGroupInfoMap
 * gives number and name, so the full data of a group needs both maps joined by id.
 * checkUserAdminGroupPerm reads group id lists from the page cache of the parent form view.
 */
package kd.bos.permission.cache.helper;

import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.perm.AdmGroup;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class AdminGroupHelper {
	private static Log logger = LogFactory.getLog(AdminGroupHelper.class);

	/**
	 * 根据管理组获取允许的用户
	 * 
	 * @param adminGroupId
	 * @return
	 */
	public static Set<Long> getAdmOrgAddUserIds(Long adminGroupId) {
		// Rows land in a set, so repeated user ids collapse, and no match gives an empty set
		// rather than null. JDBC getLong turns a NULL fuserid into 0.
		final Set<Long> userIdSet = new HashSet<>(8);
		StringBuilder sql = new StringBuilder("select fuserid from t_perm_admingroupadduser where fusergroupid=?");
		Object[] params = { adminGroupId };
		// This query uses the basedata route, the next two use base, and getBizunitOrOrgRangeMap
		// uses permission.
		DB.query(DBRoute.basedata, sql.toString(), params, new ResultSetHandler<Void>() {
			@Override
			public Void handle(ResultSet rs) throws SQLException {
				while (rs.next()) {
					userIdSet.add(rs.getLong("fuserid"));
				}
				return null;
			}
		});

		return userIdSet;
	}

	/**
	 * 根据管理组获取管理员
	 */
	public static Set<Long> getAdminUserIds(Long adminGroupId) {
		StringBuilder sb = new StringBuilder();
		sb.append("select fuserid from t_perm_useradmingroup");
		sb.append(" where fadmingroupid = ? ");
		Object[] params = { adminGroupId };
		final Set<Long> userIdSet = new HashSet<>(8);
		DB.query(DBRoute.base, sb.toString(), params, new ResultSetHandler<Void>() {
			@Override
			public Void handle(ResultSet rs) throws Exception {
				while (rs.next()) {
					userIdSet.add(rs.getLong("fuserid"));
				}
				return null;
			}
		});
		return userIdSet;
	}

	/**
	 * 获取所有管理组id列表
	 * 
	 * @return
	 */
	public static Set<Long> getAllAdminGrpIdSet() {
		StringBuilder sb = new StringBuilder();
		sb.append("select fid from t_perm_admingroup");

		// There is no parameter and no filter, so every group id in the table comes back.
		return DB.query(DBRoute.base, sb.toString(), null, new ResultSetHandler<Set<Long>>() {
			@Override
			public Set<Long> handle(ResultSet rs) throws Exception {
				Set<Long> result = new HashSet<>(8);
				while (rs.next()) {
					result.add(rs.getLong("fid"));
				}
				return result;
			}
		});
	}

	/**
	 * 获取管理组的id, parentid, level
	 * 
	 * @return
	 */
	public static Map<Long, AdmGroup> getAdmGroupMap() {
		StringBuilder sb = new StringBuilder();
		sb.append("select fid, fparentid, flevel from t_perm_admingroup ");
		// Each row becomes one AdmGroup holding id, parent id and level only, with name and number
		// left unset.
		return DB.query(DBRoute.base, sb.toString(), null, new ResultSetHandler<Map<Long, AdmGroup>>() {
			@Override
			public Map<Long, AdmGroup> handle(ResultSet rs) throws Exception {
				Map<Long, AdmGroup> map = new HashMap<>(8);
				AdmGroup one = null;
				while (rs.next()) {
					one = new AdmGroup();
					long fid = rs.getLong("fid");
					one.setId(fid);
					one.setParent(rs.getLong("fparentid"));
					one.setLevel(rs.getInt("flevel"));
					map.put(fid, one);
				}
				return map;
			}
		});
	}

	/**
	 * 获取管理组的详细信息.(从b_db中读取，管理组的name可能会进行多语言处理。)
	 * 
	 * @return
	 */
	public static Map<Long, AdmGroup> getAdmGroupInfoMap(Set<Long> admGrpIdSet) {
		// A null or empty id set adds no filter, so the load then covers every perm_admingroup
		// record rather than none.
		List<QFilter> qFilterList = new ArrayList<>(10);
		if (null != admGrpIdSet && !admGrpIdSet.isEmpty()) {
			qFilterList.add(new QFilter("id", "in", admGrpIdSet));
		}
		DynamicObject[] perm_admingroups = BusinessDataServiceHelper.load("perm_admingroup",
				"id, number, name", qFilterList.toArray(new QFilter[qFilterList.size()]));
		// The Objects.equals test amounts to length != 0. A null or empty load result falls
		// through to a new empty map.
		if (null != perm_admingroups && !Objects.equals(Integer.valueOf(0), Integer.valueOf(perm_admingroups.length))) {
			Map<Long, AdmGroup> map = new HashMap<>(perm_admingroups.length);
			AdmGroup admGrp = null;
			for (DynamicObject one : perm_admingroups) {
				admGrp = new AdmGroup();
				long id = one.getLong("id");
				admGrp.setId(id);
				admGrp.setName(one.getString("name"));
				admGrp.setNumber(one.getString("number"));
				map.put(id, admGrp);
			}
			return map;
		} else {
			return new HashMap<>(1);
		}
	}

	/**
	 * 获取管理组管控的业务单元和组织
	 * 
	 * @param viewType
	 *            数据来源 01 组织视图 02 业务单元视图
	 * @param admGroupIdSet
	 * @return
	 */
	public static Map<Long, Set<Long>> getBizunitOrOrgRangeMap(String viewType, Set<Long> admGroupIdSet) {
		// "01" selects the organization table, and any other value, null included, selects the
		// business unit table.
		String table = null;
		if ("01".equals(viewType)) {
			table = "t_perm_admingrouporg";
		} else {
			table = "t_perm_admingroupbizunit";
		}
		StringBuilder sb = new StringBuilder();
		sb.append("select forgid, fusergroupid from ").append(table);
		// The always-true 1=1 lets the optional clause begin with " and" whether or not it is
		// added.
		sb.append(" where 1=1 ");
		if (null != admGroupIdSet && !admGroupIdSet.isEmpty()) {
			// Ids are joined as text into the SQL, so {5, 7} gives "and fusergroupid in (5,7)" in
			// set order. A null or empty set adds nothing, so every row is read.
			List<String> admGroupIdList = admGroupIdSet.stream().map(String::valueOf).collect(Collectors.toList());
			String admGroupIdListStr = String.join(",", admGroupIdList);
			sb.append(" and fusergroupid in (").append(admGroupIdListStr).append(")");
		}
		return DB.query(DBRoute.permission, sb.toString(), new ResultSetHandler<Map<Long, Set<Long>>>() {
			@Override
			public Map<Long, Set<Long>> handle(ResultSet rs) throws Exception {
				Map<Long, Set<Long>> map = new HashMap<>(8);
				while (rs.next()) {
					Long orgId = rs.getLong("forgid");
					Long fusergroupid = rs.getLong("fusergroupid");
					// Org ids are grouped by group id, and a group with no rows is absent from the
					// map rather than mapped to an empty set.
					map.computeIfAbsent(fusergroupid, k -> new HashSet<>(8)).add(orgId);
				}
				return map;
			}
		});
	}

	/**
	 * 检查：1.上级管理组权限；2.给定管理组权限
	 * 
	 * @param parentPageId
	 * @param adminGroupId
	 * @param msg
	 * @param operationStatus
	 */
	@SuppressWarnings("unchecked")
	public static void checkUserAdminGroupPerm(String parentPageId, Long adminGroupId, String msg,
			OperationStatus operationStatus) {
		// A blank page id, a null or zero group id, or a null status is refused straight away by
		// the final else branch.
		if (!StringUtils.isEmpty(parentPageId) && null != adminGroupId && !Long.valueOf(0).equals(adminGroupId)
				&& null != operationStatus) {
			IPageCache pageCache;
			// The parent view is fetched without plugins, and a missing view or page cache refuses
			// the call.
			IFormView view = SessionManager.getCurrent().getViewNoPlugin(parentPageId);
			if (null == view) {
				throw new KDBizException(msg);
			}
			pageCache = view.getPageCache();
			if (null == pageCache) {
				throw new KDBizException(msg);
			}

			// Both entries are JSON lists of group ids. If either is absent or empty the call is
			// refused, even for VIEW, which uses only adminGroupCanSee.
			String superiorGroupIds = pageCache.get("superiorGroupIds");
			String adminGroupCanSee = pageCache.get("adminGroupCanSee");
			if (StringUtils.isEmpty(superiorGroupIds) || StringUtils.isEmpty(adminGroupCanSee)) {
				throw new KDBizException(msg);
			}
			List<Long> superiorGroupId = SerializationUtils.fromJsonString(superiorGroupIds, List.class);
			List<Long> adminGroupIdCanSee = SerializationUtils.fromJsonString(adminGroupCanSee, List.class);
			if (null == superiorGroupId || superiorGroupId.isEmpty() || null == adminGroupIdCanSee
					|| adminGroupIdCanSee.isEmpty()) {
				throw new KDBizException(msg);
			}
			Set<Long> canGroupIdSet = new HashSet<>(8);// 管理员拥有可以查看的管理组
			// VIEW allows every visible group, and EDIT allows the visible groups minus the
			// superior ones: visible [1,2,3] with superior [2] gives {1,3}. Any other status keeps
			// the empty set and is refused below.
			if (OperationStatus.VIEW == operationStatus) {// 查看权限
				// 将管理组id List转换成Set
				canGroupIdSet = new HashSet<>(adminGroupIdCanSee);
			} else if (OperationStatus.EDIT == operationStatus) {// 编辑权限
				// 可操作权限：A(用户可看到的管理组)-B(用户的上级在用户权限管控范围内的管理组)
				// 管理组id in adminGroupIdCanSee && 管理组id in superiorGroupId
				// 则不能进行操作
				canGroupIdSet = Sets.difference(new HashSet<>(adminGroupIdCanSee), new HashSet<>(superiorGroupId));
			}
			// The method passes by returning normally; every refusal throws KDBizException
			// carrying the caller's msg.
			if (null == canGroupIdSet || canGroupIdSet.isEmpty()) {
				throw new KDBizException(msg);
			} else if (!canGroupIdSet.contains(adminGroupId)) {
				throw new KDBizException(msg);
			}
		} else {
			throw new KDBizException(msg);
		}
	}
}
