/*
 * Records the user-group to business-role relations removed and added in one operation.
 * saveLogDiff decompresses the diff content and reads a language string plus the "del" and "add"
 * lists. It then looks up group and role details once for all ids in both lists. saveDiffDetail
 * fills each relation with those details and a change type, then inserts one row per relation.
 * Users found for the touched groups are saved as affected users, and the status becomes
 * "success", or the error message on failure.
 */
package kd.bos.permission.log.handler;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.PermBusiRoleHelper;
import kd.bos.permission.cache.helper.UserGroupHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.BizRoleUg;
import kd.bos.permission.cache.model.log.UsrGrpUser;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.cache.enums.EnumsDataChangeType;
import kd.bos.permission.log.service.GenDiffService;

public class BusiRoleUgLogDiffHandler implements PermLogDiffHandler {

	private static Log log = LogFactory.getLog(BusiRoleUgLogDiffHandler.class);

	@Override
	public void genLogDiff(Long fid, String preImage, String afterImage) {
		// diffs are saved from the diff content in saveLogDiff
	}

	@Override
	public void saveLogDiff(Long fid, String diffContent) {
		try {
			// The content is compressed, so it must be uncompressed before JSON parsing. The
			// resulting map is read for the keys "langStr", "del" and "add".
			String uncompress = StrUtil.uncompress(diffContent);
			ObjectMapper diffMapper = new ObjectMapper();
			Map<String, Object> diffMap = diffMapper.readValue(uncompress, Map.class);
			String langStr = (String) diffMap.get("langStr");
			ObjectMapper delObjMapper = new ObjectMapper();
			// The untyped "del" value is written back to JSON and read again as List<BizRoleUg>,
			// so each entry becomes a typed object; "add" is handled the same way below.
			List<BizRoleUg> delList = delObjMapper.readValue(delObjMapper.writeValueAsString(diffMap.get("del")),
					delObjMapper.getTypeFactory().constructParametricType(List.class, BizRoleUg.class));
			ObjectMapper addObjMapper = new ObjectMapper();
			List<BizRoleUg> addList = addObjMapper.readValue(addObjMapper.writeValueAsString(diffMap.get("add")),
					addObjMapper.getTypeFactory().constructParametricType(List.class, BizRoleUg.class));
			// Group and role ids from both lists go into sets so each is looked up only once. For
			// example, three relations on the same group cost one group lookup.
			Set<Long> ugIdSet = new HashSet<>(8);
			Set<Long> busiRoleIdSet = new HashSet<>(8);
			for (BizRoleUg bizRoleUser : delList) {
				ugIdSet.add(bizRoleUser.getUsrGrpId());
				busiRoleIdSet.add(bizRoleUser.getBusiRoleId());
			}
			for (BizRoleUg bizRoleUser : addList) {
				ugIdSet.add(bizRoleUser.getUsrGrpId());
				busiRoleIdSet.add(bizRoleUser.getBusiRoleId());
			}
			Map<Long, UsrGrpUser> usrGrpInfoMap = UserGroupHelper.getUsrGrpInfoMapByIds(ugIdSet);
			// Role details are fetched for the language given by langStr.
			Map<Long, Map<String, Object>> roleMap = PermBusiRoleHelper.getRoleMap(new ArrayList<>(busiRoleIdSet),
					langStr);

			saveDiffDetail(fid, delList, addList, usrGrpInfoMap, roleMap);

			// Affected users are the user ids that UserGroupHelper finds for every touched group,
			// resolved into user entries for langStr.
			Set<Long> changeUserIds = UserGroupHelper.getUserListBySet(ugIdSet);
			saveInfluenceUser(fid, UserHelper.getUserListBySet(changeUserIds, langStr));

			GenDiffService.updateHasGenDiff(fid, "success");
		} catch (Exception e) {
			log.error("BusiRoleUgLogDiffHandler.genLogDiff error", e);
			GenDiffService.updateHasGenDiff(fid, e.getMessage());
		}
	}

	/**
	 * Deleted relations are written first, then added ones, because the add list is appended to
	 * the del list before ids are assigned.
	 */
	private void saveDiffDetail(Long fid, List<BizRoleUg> delList, List<BizRoleUg> addList,
			Map<Long, UsrGrpUser> usrGrpInfoMap, Map<Long, Map<String, Object>> roleMap) {
		try {
			EnumsDataChangeType delEnum = EnumsDataChangeType.DEL;
			EnumsDataChangeType addEnum = EnumsDataChangeType.ADD;
			String descConst = ConstantsHelper.getUserGroupBusiRoleRelate();
			String delDesc = ConstantsHelper.getDel();
			String delOpDesc = delDesc + descConst;
			String addDesc = ConstantsHelper.getAdd();
			String addOpDesc = addDesc + descConst;
			// Each change type, its description and the operation description (the del or add text
			// followed by the relation constant) are computed once and applied to every item in
			// the matching list.
			List<BizRoleUg> del = delList.stream()
					.map(bru -> full(bru, usrGrpInfoMap, roleMap, delEnum, delDesc, delOpDesc))
					.collect(Collectors.toList());
			List<BizRoleUg> add = addList.stream()
					.map(bru -> full(bru, usrGrpInfoMap, roleMap, addEnum, addDesc, addOpDesc))
					.collect(Collectors.toList());
			del.addAll(add);

			StringBuilder sb = new StringBuilder();
			sb.append("insert into ").append("t_perm_log_diff_ugbizrole");
			sb.append(
					"(fid, fperm_logid, fusrgrp_id, fusrgrp_name, fusrgrp_number, fusrgrpstdid, fusrgrpstd_desc, "
							+ "fbusirole_id, fbusirole_number, fbusirole_name, fstarttime, fendtime, "
							+ "fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
			sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

			int size = del.size();
			long[] ids = ID.genLongIds(size);
			List<Object[]> paramList = new ArrayList<>(size);
			BizRoleUg one;
			LocalDateTime curTime = LocalDateTime.now();
			Object[] obj = null;
			for (int i = 0; i < size; i++) {
				one = del.get(i);
				// The 16 values match the placeholders in order. Group id, standard id, role id,
				// start time and end time are bound as parsed, while text fields pass through
				// StrUtil.nullAbleStr.
				obj = new Object[] { ids[i], fid, one.getUsrGrpId(), StrUtil.nullAbleStr(one.getUsrGrpName()),
						StrUtil.nullAbleStr(one.getUsrGrpNumber()), one.getUsrGrpStdId(),
						StrUtil.nullAbleStr(one.getUsrGrpStdDesc()), one.getBusiRoleId(),
						StrUtil.nullAbleStr(one.getBusiRoleNumber()), StrUtil.nullAbleStr(one.getBusiRoleName()),
						one.getStartTime(), one.getEndTime(), StrUtil.nullAbleStr(one.getOpDesc()), curTime,
						one.getDataChangeType().getType(), one.getDataChangeTypeDesc() };
				paramList.add(obj);
			}
			// Rows are inserted into the log database in batches of up to 5000.
			SqlUtil.syncInsert(paramList, sb.toString(), 5000, DBRoute.log, true);
		} catch (Exception e) {
			log.error("BusiRoleUgLogDiffHandler.saveDiffDetail error,", e);
			throw new KDBizException(new ErrorCode("0", e.getMessage()));
		}
	}

	/**
	 * Enriches the relation in place and returns the same object. Group name, number, standard id
	 * and description are set only when the group id is found. Role name and number come from
	 * "fname" and "fnumber" only when the role entry exists and is non-empty; otherwise the parsed
	 * values stay. Change type and both descriptions are always set.
	 */
	private BizRoleUg full(BizRoleUg bru, Map<Long, UsrGrpUser> usrGrpInfoMap,
			Map<Long, Map<String, Object>> roleMap, EnumsDataChangeType dataChangeType, String dataChangeTypeDesc,
			String opDesc) {
		Long ugId = bru.getUsrGrpId();
		UsrGrpUser usrGrpUser = usrGrpInfoMap.get(ugId);
		if (null != usrGrpUser) {
			bru.setUsrGrpName(usrGrpUser.getUsrGrpName());
			bru.setUsrGrpNumber(usrGrpUser.getUsrGrpNumber());
			bru.setUsrGrpStdId(usrGrpUser.getUsrGrpStdId());
			bru.setUsrGrpStdDesc(usrGrpUser.getUsrGrpStdDesc());
		}
		Map<String, Object> roleInfoMap = roleMap.get(bru.getBusiRoleId());
		if (null != roleInfoMap && !roleInfoMap.isEmpty()) {
			bru.setBusiRoleName((String) roleInfoMap.get("fname"));
			bru.setBusiRoleNumber((String) roleInfoMap.get("fnumber"));
		}
		bru.setDataChangeType(dataChangeType);
		bru.setDataChangeTypeDesc(dataChangeTypeDesc);
		bru.setOpDesc(opDesc);
		return bru;
	}
}
