/*
 * Describes a role on a dimension with an optional start and end time, and saves a list of already
 * classified differences to t_perm_log_diff_dimrole under a log id. Equality adds the role number
 * and both times to the parent's equality, so the same role with a changed time window counts as a
 * different entry.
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
import kd.bos.permission.log.model.common.Dim;

public class LogDimRole extends Dim implements Serializable {
    private static final long serialVersionUID = -7040775850282392236L;
    private String roleId;//角色Id
    private String roleNumber;//角色编码
    private String roleName;//角色名称

    /**
     * Start and end of the role's validity; both take part in equality and are stored without
     * conversion.
     */
    private Date fstarttime;
    private Date fendtime;

    /**
     * roleId and roleName are left out, so two entries with the same role number but a different
     * id or name are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        LogDimRole that = (LogDimRole) o;
        return Objects.equals(roleNumber, that.roleNumber) &&
                Objects.equals(fstarttime, that.fstarttime) &&
                Objects.equals(fendtime, that.fendtime);
    }

    /**
     * Uses the same fields as equals, so equal entries always hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), roleNumber, fstarttime, fendtime);
    }

    /**
     * Each row must already carry a data change type, since getType is called on it; string fields
     * pass through nullAbleStr while the two times go in as they are. Every row gets its own
     * generated id and a shared creation time, and rows are written in chunks on the log database
     * route.
     */
    public static void save2DB(List<LogDimRole> diffList, Long fid) {

        StringBuilder sb = new StringBuilder();
        //sql术语
        sb.append("insert into ").append("t_perm_log_diff_dimrole");
        //字段
        sb.append("(fid, fperm_logid, frole_number, frole_name, fdim_id, fdim_number, fdim_name, finclude_suborg, finclude_suborg_desc, fdimtype, fdimtypedesc, fstarttime, fendtime, fop_desc, fcreate_time, fdatachange_type, fdatachange_type_desc)");
        //占位符
        sb.append(" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

        int size = diffList.size();
        //val
        long[] ids = ID.genLongIds(size);
        List<Object[]> paramList = new ArrayList<>(size);

        LocalDateTime curTime = LocalDateTime.now();
        Object[] obj = null;
        for (int i = 0; i < size; i++) {
            LogDimRole one = diffList.get(i);

            String roleNumber = StrUtil.nullAbleStr(one.getRoleNumber());
            String roleName = StrUtil.nullAbleStr(one.getRoleName());
            Long dimId = one.getDimId();
            String dimNumber = StrUtil.nullAbleStr(one.getDimNumber());
            String dimName = StrUtil.nullAbleStr(one.getDimName());
            String includesuborg = StrUtil.nullAbleStr(one.getIncludesuborg());
            String includesuborgDesc = StrUtil.nullAbleStr(one.getIncludesuborgDesc());
            String dimType = StrUtil.nullAbleStr(one.getDimType());
            String dimTypeDesc = StrUtil.nullAbleStr(one.getDimTypeDesc());
            String opDesc = StrUtil.nullAbleStr(one.getOpDesc());

            // Order matches the 17 columns listed above, with the dimension number and name taken
            // from the row itself.
            obj = new Object[]{ids[i], fid, roleNumber, roleName, dimId, dimNumber, dimName, includesuborg, includesuborgDesc, dimType, dimTypeDesc, one.getFstarttime(), one.getFendtime(), opDesc, curTime, one.getDataChangeType().getType(), one.getDataChangeTypeDesc()};
            paramList.add(obj);
        }

        SqlUtil.syncInsert(paramList, sb.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.log, true);
    }


    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleNumber() {
        return roleNumber;
    }

    public void setRoleNumber(String roleNumber) {
        this.roleNumber = roleNumber;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public Date getFstarttime() {
        return fstarttime;
    }

    public void setFstarttime(Date fstarttime) {
        this.fstarttime = fstarttime;
    }

    public Date getFendtime() {
        return fendtime;
    }

    public void setFendtime(Date fendtime) {
        this.fendtime = fendtime;
    }
}
