/*
 * Turns a user's function permissions before and after a change into diff records and stores them
 * in the log database. logCompare marks entries left only in the old list as DEL and entries left
 * only in the new list as ADD. save2DB then writes one insert row per marked entry. It reads the
 * change type that logCompare sets, so logCompare must run first.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.cache.enums.EnumsDataChangeType;
import kd.bos.permission.log.model.common.PermItem;

/**
 * 用户功能权限差异数据
 */
public class LogFuncPerm extends PermItem implements Serializable {

    private static final long serialVersionUID = 329906770577674420L;

    public static List<LogFuncPerm> logCompare(List<LogFuncPerm> preList, List<LogFuncPerm> afterList) {
        // Entries that removeAll leaves from preList once afterList is taken out are the
        // deletions; the reversed call below gives the additions.
        List<LogFuncPerm> delList = ListUtil.removeAll(preList, afterList);
        List<LogFuncPerm> addList = ListUtil.removeAll(afterList, preList);
        delList.stream().forEach(lfp -> {
            // The operation text is the getDel label followed by the getFuncPerm label.
            lfp.setOpDesc(ConstantsHelper.getDel() + ConstantsHelper.getFuncPerm());
            lfp.setDataChangeType(EnumsDataChangeType.DEL);
            lfp.setDataChangeTypeDesc(ConstantsHelper.getDel());
        });
        addList.stream().forEach(lfp -> {
            lfp.setOpDesc(ConstantsHelper.getAdd() + ConstantsHelper.getFuncPerm());
            lfp.setDataChangeType(EnumsDataChangeType.ADD);
            lfp.setDataChangeTypeDesc(ConstantsHelper.getAdd());
        });
        // The returned list holds every deletion before any addition.
        delList.addAll(addList);
        return delList;
    }

    /**
     * 保存差异数据到日志库
     */
    public static void save2DB(List<LogFuncPerm> diffList, Long fid) {
        StringBuilder sb = new StringBuilder();
        sb.append("insert into ").append("t_perm_log_diff_funcperm");
        sb.append("(fid, fperm_logid, fcloud_id, fcloud_name, fapp_id, fapp_name, fentity_id, fentity_name, fperm_item_id, fperm_item_name, "
                + "fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
        sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        int size = diffList.size();
        // One call generates every id for the batch; row i takes ids[i].
        long[] ids = ID.genLongIds(size);
        List<Object[]> paramList = new ArrayList<>(size);
        // All rows written by one call share this single timestamp.
        LocalDateTime curTime = LocalDateTime.now();
        Object[] obj = null;
        for(int i=0; i < size; i++) {
            LogFuncPerm one = diffList.get(i);
            String cloudId = StrUtil.nullAbleStr(one.getCloudId());
            String cloudName = StrUtil.nullAbleStr(one.getCloudName());
            String appId = StrUtil.nullAbleStr(one.getAppId());
            String appName = StrUtil.nullAbleStr(one.getAppName());
            String entityId = StrUtil.nullAbleStr(one.getEntityId());
            String entityName = StrUtil.nullAbleStr(one.getEntityName());
            String permItemId = StrUtil.nullAbleStr(one.getPermItemId());
            String permItemName = StrUtil.nullAbleStr(one.getPermItemName());
            String opDesc = StrUtil.nullAbleStr(one.getOpDesc());
            // Values follow the column order of the insert, with fid stored as fperm_logid.
            // getType is called on the change type, so each entry must already have one, as
            // logCompare sets.
            obj = new Object[]{ids[i], fid, cloudId, cloudName, appId, appName, entityId, entityName, permItemId, permItemName,
                    opDesc, curTime, one.getDataChangeType().getType(), one.getDataChangeTypeDesc()};
            paramList.add(obj);
        }
        // Rows go to the log route in batches sized by PermHelperConst.SQL_INSERT_BATCH_NUM_5000;
        // an empty diffList still reaches this call, with no rows.
        SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log, true);
    }

}
