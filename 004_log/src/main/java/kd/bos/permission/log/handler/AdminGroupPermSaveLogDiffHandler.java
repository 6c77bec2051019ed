/*
 * Turns the before and after JSON snapshots of an admin group permission save into per-category
 * diff rows in the log database. genLogDiff parses both snapshots, then saveDiffDetail compares
 * five categories in turn: function permissions, business units, admin orgs, admin org users and
 * apps. Each category writes its own rows keyed by the log id. If no category differs, the log
 * entry itself is deleted; otherwise the affected users from the after snapshot are saved and the
 * entry's diff status is set to "success". Any failure is logged and its message is stored as that
 * status instead.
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
import kd.bos.permission.log.model.LogAdmOrg;
import kd.bos.permission.log.model.LogAdmOrgUser;
import kd.bos.permission.log.model.LogAdminGroupPermSave;
import kd.bos.permission.log.model.LogApp;
import kd.bos.permission.log.model.LogBusiUnit;
import kd.bos.permission.log.model.LogFuncPerm;
import kd.bos.permission.log.service.GenDiffService;
import kd.bos.permission.log.service.PermLogService;

public class AdminGroupPermSaveLogDiffHandler implements PermLogDiffHandler {
	private static Log log = LogFactory.getLog(AdminGroupPermSaveLogDiffHandler.class);
	@Override
	public void genLogDiff(Long fid, String preImage, String afterImage) {
	    // The steps run in a fixed order: both snapshots must parse before any row is written, and
	    // affected users are saved only after the diff rows, once a difference is known to exist.
	    try {
		    LogAdminGroupPermSave pre = new ObjectMapper().readValue(preImage, LogAdminGroupPermSave.class);
		    LogAdminGroupPermSave after = new ObjectMapper().readValue(afterImage, LogAdminGroupPermSave.class);
		    boolean existsDiff = this.saveDiffDetail(fid, pre, after);
		    // With no difference the entry is removed and the method returns early, so neither
		    // affected users nor a status are written for it.
		    if (!existsDiff) {
                PermLogService.del(Sets.newHashSet(fid));
                return;
            }
		    // saveInfluenceUser is not defined in this class, so it is the default method supplied
		    // by PermLogDiffHandler; it receives only the affected users of the after snapshot.
		    this.saveInfluenceUser(fid, after.getAffectUserList());
		    GenDiffService.updateHasGenDiff(fid, "success");
	    } catch (Exception e) {
	        // Exceptions are not rethrown, so the caller sees the outcome only through the status.
	        // Here the status holds the exception message, which may come from a KDBizException
	        // raised by a category writer.
	        log.error("AdminGroupPermSaveLogDiffHandler.genLogDiff error", e);
            GenDiffService.updateHasGenDiff(fid, e.getMessage());
        }
    }

    /**
     * No-op: this handler builds its rows from snapshots in genLogDiff and ignores precomputed
     * diff content.
     */
    @Override
    public void saveLogDiff(Long fid, String diffContent) {

    }

	
    /**
     * 保存差异明细
     * @param fid 权限日志主化ID
     * @param pre 前快照对象
     * @param after 后快照对象
     * @return true:表示有差异；false:表示没有差异
     */
	private boolean saveDiffDetail(Long fid, LogAdminGroupPermSave pre, LogAdminGroupPermSave after) {
	    // Each category's flag is stored before the final OR, so all five comparisons and inserts
	    // run even when an earlier category already found a difference. For example, a change only
	    // in apps still runs the other four writers, which return false, and the result is true.
	    try {
            List<LogFuncPerm> preFuncPermList = pre.getFuncPermList();
            List<LogFuncPerm> afterFuncPermList = after.getFuncPermList();
            boolean funcPermdiff = this.saveDiffDetail_funcPerm(fid, preFuncPermList, afterFuncPermList);

            List<LogBusiUnit> preBusiUnitList = pre.getBusiUnitList();
            List<LogBusiUnit> afterBusiUnitList = after.getBusiUnitList();
            boolean busiUnitdiff = this.saveDiffDetail_busiUnit(fid, preBusiUnitList, afterBusiUnitList);

            List<LogAdmOrg> preAdmOrgList = pre.getAdmOrgList();
            List<LogAdmOrg> afterAdmOrgList = after.getAdmOrgList();
            boolean admOrgdiff = this.saveDiffDetail_admOrg(fid, preAdmOrgList, afterAdmOrgList);

            List<LogAdmOrgUser> preAdmOrgUserList = pre.getAdmOrgUserList();
            List<LogAdmOrgUser> afterAdmOrgUserList = after.getAdmOrgUserList();
            boolean admOrgUserdiff = this.saveDiffDetail_admOrgUser(fid, preAdmOrgUserList, afterAdmOrgUserList);

            List<LogApp> preAppList = pre.getAppList();
            List<LogApp> afterAppList = after.getAppList();
            boolean appdiff = this.saveDiffDetail_app(fid, preAppList, afterAppList);
            return funcPermdiff || busiUnitdiff || admOrgdiff || admOrgUserdiff || appdiff;
        } catch (Exception ex) {
	        // Wraps any failure, including the KDBizException of a category writer, in a new
	        // KDBizException with code "0" and carries the original message over.
	        log.error("AdminGroupPermSaveLogDiffHandler.saveDiffDetail error,", ex);
            throw new KDBizException(new ErrorCode("0", ex.getMessage()));
        }
	}
    
	/**
	 * Inserts one t_perm_log_diff_app row per changed app returned by LogApp.logCompare, and
	 * reports whether there was any.
	 */
	private boolean saveDiffDetail_app(Long fid, List<LogApp> preList, List<LogApp> afterList) {
	    try {
            List<LogApp> list = LogApp.logCompare(preList, afterList);
            // A null or empty comparison result means apps did not change: nothing is inserted and
            // false is returned.
            if (CollectionUtils.isEmpty(list)) {
                return false;
            }
            StringBuilder sb = new StringBuilder();
            sb.append("insert into ").append("t_perm_log_diff_app");
            sb.append("(fid, fperm_logid, fcloud_id, fcloud_name, fapp_id, fapp_name, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
            sb.append(" values(?,?,?,?,?,?,?,?,?,?)");

            // Ids are generated in one call, one per row, and indexed in step with the list; all
            // rows share the same creation time. For 3 changed apps, ids has length 3 and
            // paramList gets 3 arrays of 10 values, matching the 10 columns and 10 placeholders.
            int size = list.size();
            long[] ids = ID.genLongIds(size);
            List<Object[]> paramList = new ArrayList<>(size);
            LocalDateTime curTime = LocalDateTime.now();
            Object[] obj = null;
            for (int i = 0; i < size; i++) {
                LogApp one = list.get(i);
                // The value order must follow the column list above. String fields pass through
                // StrUtil.nullAbleStr, and the change type is stored as its type code next to its
                // description.
                obj = new Object[] {
                        ids[i], fid, StrUtil.nullAbleStr(one.getCloudId()), StrUtil.nullAbleStr(one.getCloudName()),
                        StrUtil.nullAbleStr(one.getAppId()), StrUtil.nullAbleStr(one.getAppName()),
                        StrUtil.nullAbleStr(one.getOpDesc()), curTime, one.getDataChangeType().getType(),
                        one.getDataChangeTypeDesc()
                };
                paramList.add(obj);
            }
            // All rows are passed to SqlUtil.syncInsert on the DBRoute.log route with the 5000
            // argument; true is returned only after this call completes.
            SqlUtil.syncInsert(paramList, sb.toString(), 5000, DBRoute.log, true);
            return true;
        } catch (Exception e) {
	        log.error("AdminGroupPermSaveLogDiffHandler.saveDiffDetail_app error,", e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }
	
    /**
     * Writes changed admin org users to t_perm_log_diff_admorgusr using the same pattern as the
     * app writer, with 12 columns per row.
     */
    private boolean saveDiffDetail_admOrgUser(Long fid, List<LogAdmOrgUser> preList, List<LogAdmOrgUser> afterList) {
	    try {
            List<LogAdmOrgUser> list = LogAdmOrgUser.logCompare(preList, afterList);
            if (CollectionUtils.isEmpty(list)) {
                return false;
            }
            StringBuilder sb = new StringBuilder();
            sb.append("insert into ").append("t_perm_log_diff_admorgusr");
            sb.append("(fid, fperm_logid, fuser_id, fname, fnumber, fuser_name, fphone, femail, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
            sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?)");

            int size = list.size();
            long[] ids = ID.genLongIds(size);
            List<Object[]> paramList = new ArrayList<>(size);
            LocalDateTime curTime = LocalDateTime.now();
            Object[] obj = null;
            for (int i = 0; i < size; i++) {
                LogAdmOrgUser one = list.get(i);
                // The column mapping is easy to misread: fname takes the true name, fnumber the
                // user number and fuser_name the user name. The user id is passed as is, without
                // nullAbleStr.
                String trueName = StrUtil.nullAbleStr(one.getTrueName());
                String userNumber = StrUtil.nullAbleStr(one.getUserNumber());
                String userName = StrUtil.nullAbleStr(one.getUserName());
                String phone = StrUtil.nullAbleStr(one.getPhone());
                String email = StrUtil.nullAbleStr(one.getEmail());
                String opDesc = StrUtil.nullAbleStr(one.getOpDesc());
                obj = new Object[] {
                        ids[i], fid, one.getUserId(), trueName, userNumber, userName, phone,
                        email, opDesc, curTime, one.getDataChangeType().getType(), one.getDataChangeTypeDesc()
                };
                paramList.add(obj);
            }
            SqlUtil.syncInsert(paramList, sb.toString(), 5000, DBRoute.log, true);
            return true;
        } catch (Exception e) {
	        log.error("AdminGroupPermSaveLogDiffHandler.saveDiffDetail_admOrgUser error,", e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
	}

    /**
     * Both the comparison and the saving of admin orgs happen inside
     * LogAdmOrg.logCompareMutiThreadReturn. There is no try block here, so its exceptions reach
     * the catch in saveDiffDetail directly.
     */
    private boolean saveDiffDetail_admOrg(Long fid, List<LogAdmOrg> preList, List<LogAdmOrg> afterList) {
	    return LogAdmOrg.logCompareMutiThreadReturn(fid, preList, afterList);
    }
	

	/**
	 * Writes changed business units to t_perm_log_diff_busiunit with 9 columns per row; an empty
	 * comparison result returns false without an insert.
	 */
	private boolean saveDiffDetail_busiUnit(Long fid, List<LogBusiUnit> preList, List<LogBusiUnit> afterList) {
        try {
            List<LogBusiUnit> list = LogBusiUnit.logCompare(preList, afterList);
            if (CollectionUtils.isEmpty(list)) {
                return false;
            }
            StringBuilder sb = new StringBuilder();
            sb.append("insert into ").append("t_perm_log_diff_busiunit");
            sb.append("(fid, fperm_logid, fbusiunit_id, fbusiunit_number, fbusiunit_name, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
            sb.append(" values(?,?,?,?,?,?,?,?,?)");

            int size = list.size();
            long[] ids = ID.genLongIds(size);
            List<Object[]> paramList = new ArrayList<>(size);
            LocalDateTime curTime = LocalDateTime.now();
            Object[] obj = null;
            for (int i = 0; i < size; i++) {
                LogBusiUnit one = list.get(i);

                String busiUnitNumber = StrUtil.nullAbleStr(one.getBusiUnitNumber());
                String busiUnitName = StrUtil.nullAbleStr(one.getBusiUnitName());
                String opDesc = StrUtil.nullAbleStr(one.getOpDesc());

                // Only the number, the name and the op description pass through nullAbleStr; the
                // business unit id is inserted exactly as getBusiUnitId returns it.
                obj = new Object[] {
                        ids[i], fid, one.getBusiUnitId(), busiUnitNumber,
                        busiUnitName, opDesc, curTime, one.getDataChangeType().getType(),
                        one.getDataChangeTypeDesc()
                };
                paramList.add(obj);
            }
            SqlUtil.syncInsert(paramList, sb.toString(), 5000, DBRoute.log, true);
            return true;
        } catch (Exception e) {
            log.error("AdminGroupPermSaveLogDiffHandler.saveDiffDetail_busiUnit error,", e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }
	

	/**
	 * Writes changed function permission items to t_perm_log_diff_funcperm, with 14 columns per
	 * row covering the cloud, app, entity and permission item ids and names.
	 */
	private boolean saveDiffDetail_funcPerm(Long fid, List<LogFuncPerm> preList, List<LogFuncPerm> afterList) {
        try {
            List<LogFuncPerm> list = LogFuncPerm.logCompare(preList, afterList);
            if (CollectionUtils.isEmpty(list)) {
                return false;
            }
            StringBuilder sb = new StringBuilder();
            sb.append("insert into ").append("t_perm_log_diff_funcperm");
            sb.append("(fid, fperm_logid, fcloud_id, fcloud_name, fapp_id, fapp_name, fentity_id, fentity_name, fperm_item_id, fperm_item_name, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
            sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

            int size = list.size();
            long[] ids = ID.genLongIds(size);
            List<Object[]> paramList = new ArrayList<>(size);
            LocalDateTime curTime = LocalDateTime.now();
            Object[] obj = null;
            for (int i = 0; i < size; i++) {

                LogFuncPerm one = list.get(i);

                // All ten identifying and op-description strings pass through nullAbleStr, and the
                // 14 values follow the column order exactly, so adding a column needs a matching
                // placeholder and value here.
                obj = new Object[] {
                        ids[i], fid, StrUtil.nullAbleStr(one.getCloudId()), StrUtil.nullAbleStr(one.getCloudName()),
                        StrUtil.nullAbleStr(one.getAppId()), StrUtil.nullAbleStr(one.getAppName()),
                        StrUtil.nullAbleStr(one.getEntityId()), StrUtil.nullAbleStr(one.getEntityName()),
                        StrUtil.nullAbleStr(one.getPermItemId()), StrUtil.nullAbleStr(one.getPermItemName()),
                        StrUtil.nullAbleStr(one.getOpDesc()), curTime, one.getDataChangeType().getType(),
                        one.getDataChangeTypeDesc()
                };
                paramList.add(obj);
            }
            SqlUtil.syncInsert(paramList, sb.toString(), 5000, DBRoute.log, true);
            return true;
        } catch (Exception e) {
	        log.error("AdminGroupPermSaveLogDiffHandler.saveDiffDetail_funcPerm error,", e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
	}
}
