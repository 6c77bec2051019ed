/*
 * Adds a start and end time to a user-on-dimension entry and saves lists of classified differences
 * to t_perm_log_diff_dimuser under a log id. Equality extends the parent's with both times, so a
 * user whose time window changed is not equal to its earlier entry.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.log.model.common.DimUser;

public class LogDimUser extends DimUser implements Serializable {
    private static final long serialVersionUID = -5924920080790916053L;
    private Date starTime;
    private Date endTime;

    /**
     * Two entries with equal parent fields but a different start or end time are unequal; hashCode
     * uses the same fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        LogDimUser that = (LogDimUser) o;
        return Objects.equals(starTime, that.starTime) &&
                Objects.equals(endTime, that.endTime);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), starTime, endTime);
    }

    /**
     * Builds one 21-value row per difference with a fresh id and a shared creation time, then
     * inserts them in chunks on the log database route. Every row needs its data change type set,
     * because getType is called on it.
     */
    public static void save2DB(List<LogDimUser> diffList, Long fid) {
        StringBuilder sb = new StringBuilder();
        //sql术语
        sb.append("insert into ").append("t_perm_log_diff_dimuser");
        //字段
        sb.append("(fid, fperm_logid, fdim_id, fdim_number, fdim_name, finclude_suborg, finclude_suborg_desc, fdimtype, fdimtypedesc, "
                + "fuser_id, fuser_name, fuser_number, fuser_username, fphone, femail, "
                + "fstarttime, fendtime, "
                + "fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");

        //占位符
        sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

        int size = diffList.size();
        //val
        long[] ids = ID.genLongIds(size);
        List<Object[]> paramList = new ArrayList<>(size);

        LocalDateTime curTime = LocalDateTime.now();
        Object[] obj = null;
        for (int i = 0; i < size; i++) {
            LogDimUser one = diffList.get(i);

            String dimNumber = StrUtil.nullAbleStr(one.getDimNumber());
            String dimName = StrUtil.nullAbleStr(one.getDimName());
            String includesuborg = StrUtil.nullAbleStr(one.getIncludesuborg());
            String includesuborgDesc = StrUtil.nullAbleStr(one.getIncludesuborgDesc());
            String dimType = StrUtil.nullAbleStr(one.getDimType());
            String dimTypeDesc = StrUtil.nullAbleStr(one.getDimTypeDesc());
            // Column mapping differs from the getter names: fuser_name gets getTrueName,
            // fuser_number gets getUserNumber and fuser_username gets getUserName.
            String trueName = StrUtil.nullAbleStr(one.getTrueName());
            String userNumber = StrUtil.nullAbleStr(one.getUserNumber());
            String userName = StrUtil.nullAbleStr(one.getUserName());
            String phone = StrUtil.nullAbleStr(one.getPhone());
            String email = StrUtil.nullAbleStr(one.getEmail());
            String opDesc = StrUtil.nullAbleStr(one.getOpDesc());

            // User id and the two times go in unconverted, so a null there is stored as null; the
            // other text fields already went through nullAbleStr.
            obj = new Object[]{ids[i], fid, one.getDimId(), dimNumber, dimName, includesuborg, includesuborgDesc, dimType, dimTypeDesc,
                    one.getUserId(), trueName, userNumber, userName, phone, email,
                    one.getStarTime(), one.getEndTime(),
                    opDesc, curTime, one.getDataChangeType().getType(), one.getDataChangeTypeDesc()};
            paramList.add(obj);
        }

        SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log, true);
    }

    public Date getStarTime() {
        return starTime;
    }

    public void setStarTime(Date starTime) {
        this.starTime = starTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }
}
