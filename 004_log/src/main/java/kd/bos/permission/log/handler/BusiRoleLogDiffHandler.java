/*
 * Turns a before and after JSON snapshot of a business role save into difference rows in the log
 * database, split by category. genLogDiff parses both images and passes them to saveDiffDetail.
 * That method compares common roles, business-control permissions, forbid entries and org ranges,
 * and each helper inserts its own rows keyed by the log id. If no category yields a difference,
 * the log record is deleted. Otherwise the affected users are saved and the generation status is
 * set to "success". Any failure is logged, and its message is stored as the status instead.
 */
package kd.bos.permission.log.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.log.model.LogBusiRoleSave;
import kd.bos.permission.log.model.LogCommonRole;
import kd.bos.permission.log.model.LogDimRange;
import kd.bos.permission.log.model.LogPermBc;
import kd.bos.permission.log.model.LogPermDis;
import kd.bos.permission.log.service.GenDiffService;
import kd.bos.permission.log.service.PermLogService;

public class BusiRoleLogDiffHandler implements PermLogDiffHandler {

	private static Log log = LogFactory.getLog(BusiRoleLogDiffHandler.class);

	@Override
	public void genLogDiff(Long fid, String preImage, String afterImage) {
		try {
			ObjectMapper preObjMapper = new ObjectMapper();
			LogBusiRoleSave pre = preObjMapper.readValue(preImage, LogBusiRoleSave.class);
			ObjectMapper afterObjMapper = new ObjectMapper();
			LogBusiRoleSave after = afterObjMapper.readValue(afterImage, LogBusiRoleSave.class);

			// This must run before saveInfluenceUser: when nothing changed, the log record is
			// deleted and the method returns early, so no affected users or status are written for
			// it.
			boolean existsDiff = saveDiffDetail(fid, pre, after);
			if (!existsDiff) {
				PermLogService.del(Sets.newHashSet(fid));
				return;
			}

			// Affected users are taken from the after image only; the before image's list is not
			// used.
			saveInfluenceUser(fid, after.getAffectUserList());

			GenDiffService.updateHasGenDiff(fid, "success");
		} catch (Exception e) {
			log.error("BusiRoleLogDiffHandler.genLogDiff error", e);
			GenDiffService.updateHasGenDiff(fid, e.getMessage());
		}
	}

	@Override
	public void saveLogDiff(Long fid, String diffContent) {
		// diffs are generated from the images in genLogDiff
	}

	/**
	 * All four comparisons run regardless of earlier results, because the flags are combined only
	 * at the end. For example, if only a forbid entry changed, rows go into that one table and the
	 * method still returns true.
	 */
	private boolean saveDiffDetail(Long fid, LogBusiRoleSave pre, LogBusiRoleSave after) {
		try {
			List<LogCommonRole> preCommonRoleList = pre.getCommonRoleDiffList();
			List<LogCommonRole> afterCommonRoleList = after.getCommonRoleDiffList();
			boolean commonRoleDiff = saveDiffDetail_commonRole(fid, preCommonRoleList, afterCommonRoleList);

			List<LogPermBc> prePermBcList = pre.getBcDiffList();
			List<LogPermBc> afterPermBcList = after.getBcDiffList();
			boolean permBcDiff = saveDiffDetail_permBc(fid, prePermBcList, afterPermBcList);

			List<LogPermDis> preForbidList = pre.getForbidDiffList();
			List<LogPermDis> afterForbidList = after.getForbidDiffList();
			boolean permForbidDiff = saveDiffDetail_forbid(fid, preForbidList, afterForbidList);

			List<LogDimRange> preOrgRangeList = pre.getOrgRangeDiffList();
			List<LogDimRange> afterOrgRangeList = after.getOrgRangeDiffList();
			// Org ranges are compared and handled by LogDimRange with the log id; only its boolean
			// result is used here.
			boolean orgRangeDiff = LogDimRange.logCompareMutiThreadReturn(fid, preOrgRangeList, afterOrgRangeList);

			return commonRoleDiff || permBcDiff || permForbidDiff || orgRangeDiff;
		} catch (Exception ex) {
			log.error("BusiRoleLogDiffHandler.saveDiffDetail error,", ex);
			throw new KDBizException(new ErrorCode("0", ex.getMessage()));
		}
	}

	/**
	 * The forbid lists are compared with LogPermDis.logCompare. An empty or null result writes no
	 * rows and returns false.
	 */
	private boolean saveDiffDetail_forbid(Long fid, List<LogPermDis> preList, List<LogPermDis> afterList) {
		try {
			List<LogPermDis> list = LogPermDis.logCompare(preList, afterList);
			if (CollectionUtils.isEmpty(list)) {
				return false;
			}
			StringBuilder sb = new StringBuilder();
			sb.append("insert into ").append("t_perm_log_diff_disperm");
			sb.append("(fid, fperm_logid, fcloud_id, fcloud_name, fapp_id, fapp_name, fentity_id, fentity_name, fperm_item_id, "
					+ "fperm_item_name, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
			sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			int size = list.size();
			// One generated id is made per difference row, and ids[i] pairs with list.get(i), so
			// the id count must equal size.
			long[] ids = ID.genLongIds(size);
			List<Object[]> paramList = new ArrayList<>(size);
			LogPermDis one;
			String cloudId;
			String cloudName;
			String appId;
			String appName;
			String entityId;
			String entityName;
			String permItemId;
			String permItemName;
			String opDesc;
			// The timestamp is taken once before the loop, so every row in this batch shares the
			// same create time.
			LocalDateTime curTime = LocalDateTime.now();
			Object[] obj = null;
			for (int i = 0; i < size; i++) {
				one = list.get(i);
				cloudId = StrUtil.nullAbleStr(one.getCloudId());
				cloudName = StrUtil.nullAbleStr(one.getCloudName());
				appId = StrUtil.nullAbleStr(one.getAppId());
				appName = StrUtil.nullAbleStr(one.getAppName());
				entityId = StrUtil.nullAbleStr(one.getEntityId());
				entityName = StrUtil.nullAbleStr(one.getEntityName());
				permItemId = StrUtil.nullAbleStr(one.getPermItemId());
				permItemName = StrUtil.nullAbleStr(one.getPermItemName());
				opDesc = StrUtil.nullAbleStr(one.getOpDesc());

				// The array order must match the 14 columns: id, log id, nine text fields, time,
				// change type code and change type description. getDataChangeType() is called on
				// every compared row.
				obj = new Object[] { ids[i], fid, cloudId, cloudName, appId, appName, entityId, entityName, permItemId,
						permItemName, opDesc, curTime, one.getDataChangeType().getType(),
						one.getDataChangeTypeDesc() };
				paramList.add(obj);
			}
			// Rows go to the log database route in batches of up to 5000.
			SqlUtil.syncInsert(paramList, sb.toString(), 5000, DBRoute.log, true);
			return true;
		} catch (Exception e) {
			log.error("BusiRoleLogDiffHandler.saveDiffDetail_forbid error,", e);
			throw new KDBizException(new ErrorCode("0", e.getMessage()));
		}
	}

	/**
	 * This mirrors the forbid method, with the same columns and row layout, but compares LogPermBc
	 * entries and writes to t_perm_log_diff_bcperm. Keep the two in step when columns change.
	 */
	private boolean saveDiffDetail_permBc(Long fid, List<LogPermBc> preList, List<LogPermBc> afterList) {
		try {
			List<LogPermBc> list = LogPermBc.logCompare(preList, afterList);
			if (CollectionUtils.isEmpty(list)) {
				return false;
			}
			StringBuilder sb = new StringBuilder();
			sb.append("insert into ").append("t_perm_log_diff_bcperm");
			sb.append("(fid, fperm_logid, fcloud_id, fcloud_name, fapp_id, fapp_name, fentity_id, fentity_name, fperm_item_id, "
					+ "fperm_item_name, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
			sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			int size = list.size();
			long[] ids = ID.genLongIds(size);
			List<Object[]> paramList = new ArrayList<>(size);
			LogPermBc one;
			String cloudId;
			String cloudName;
			String appId;
			String appName;
			String entityId;
			String entityName;
			String permItemId;
			String permItemName;
			String opDesc;
			LocalDateTime curTime = LocalDateTime.now();
			Object[] obj = null;
			for (int i = 0; i < size; i++) {
				one = list.get(i);
				cloudId = StrUtil.nullAbleStr(one.getCloudId());
				cloudName = StrUtil.nullAbleStr(one.getCloudName());
				appId = StrUtil.nullAbleStr(one.getAppId());
				appName = StrUtil.nullAbleStr(one.getAppName());
				entityId = StrUtil.nullAbleStr(one.getEntityId());
				entityName = StrUtil.nullAbleStr(one.getEntityName());
				permItemId = StrUtil.nullAbleStr(one.getPermItemId());
				permItemName = StrUtil.nullAbleStr(one.getPermItemName());
				opDesc = StrUtil.nullAbleStr(one.getOpDesc());

				obj = new Object[] { ids[i], fid, cloudId, cloudName, appId, appName, entityId, entityName, permItemId,
						permItemName, opDesc, curTime, one.getDataChangeType().getType(),
						one.getDataChangeTypeDesc() };
				paramList.add(obj);
			}
			SqlUtil.syncInsert(paramList, sb.toString(), 5000, DBRoute.log,true);
			return true;
		} catch (Exception e) {
			log.error("BusiRoleLogDiffHandler.saveDiffDetail_permBc error,", e);
			throw new KDBizException(new ErrorCode("0", e.getMessage()));
		}
	}

	/**
	 * Compares common roles and writes ten values per row: id, log id, role number, role name,
	 * enable flag, enable description, operation description, time, and change type code and
	 * description.
	 */
	private boolean saveDiffDetail_commonRole(Long fid, List<LogCommonRole> preList, List<LogCommonRole> afterList) {
		try {
			List<LogCommonRole> list = LogCommonRole.logCompare(preList, afterList);
			if (CollectionUtils.isEmpty(list)) {
				return false;
			}
			StringBuilder sb = new StringBuilder();
			sb.append("insert into ").append("t_perm_log_diff_commrole");
			sb.append("(fid, fperm_logid, frole_number, frole_name, fenable, fop_enable_desc, fop_desc, "
					+ "fcreate_time, fdatachange_type, fdatachange_type_desc)");
			sb.append(" values(?,?,?,?,?,?,?,?,?,?)");
			int size = list.size();
			long[] ids = ID.genLongIds(size);
			List<Object[]> paramList = new ArrayList<>(size);
			LogCommonRole one;
			String roleNumber;
			String roleName;
			String enable;
			String enableDesc;
			String opDesc;
			LocalDateTime curTime = LocalDateTime.now();
			Object[] obj = null;
			for (int i = 0; i < size; i++) {
				one = list.get(i);
				roleNumber = StrUtil.nullAbleStr(one.getRoleNumber());
				roleName = StrUtil.nullAbleStr(one.getRoleName());
				enable = StrUtil.nullAbleStr(one.getEnable());
				enableDesc = StrUtil.nullAbleStr(one.getEnableDesc());
				opDesc = StrUtil.nullAbleStr(one.getOpDesc());

				// The order must match the ten placeholders in the insert statement.
				obj = new Object[] { ids[i], fid, roleNumber, roleName, enable, enableDesc, opDesc, curTime,
						one.getDataChangeType().getType(), one.getDataChangeTypeDesc() };
				paramList.add(obj);
			}
			// Rows are inserted in batches of up to 5000, like the other two tables.
			SqlUtil.syncInsert(paramList, sb.toString(), 5000, DBRoute.log, true);
			return true;
		} catch (Exception e) {
			log.error("BusiRoleLogDiffHandler.saveDiffDetail_commonRole error,", e);
			throw new KDBizException(new ErrorCode("0", e.getMessage()));
		}
	}
}
