/*
 * Snapshot of a role's record as log fields, mostly strings, with Long ids for the creator, the
 * modifier and the disabler. logCompare builds the change record between this snapshot and a later
 * one as a new LogRole tagged ADD, DEL or UPDATE. For UPDATE, only the compared fields that differ
 * are filled, each as old value, "--->", then new value. Status, enable flag, disabler, parent
 * role and several other fields are held but not compared by logCompare.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.Objects;

import kd.bos.permission.cache.enums.EnumsDataChangeType;
import kd.bos.permission.cache.model.DataChangeType;
import kd.bos.util.StringUtils;

/**
 * <p>Description:角色的log</p>
 *
 */
public class LogRole extends DataChangeType implements Serializable {
	private static final long serialVersionUID = -1575322656601496608L;

	// 角色ID
    private String fid;
    // 类型
    private String ftype;
    // 编码
    private String fnumber;
    // 长编码
    private String flongnumber;
    // 父角色
    private String fparentroleid;
    // 业务单元
    private String fbizdomainid;
    // 角色所属分组ID
    private String frolegroupid;
    // 创建时间
    private String fcreatetime;
    // 创建人Id
    private Long fcreatorid;
    // 最后修改时间
    private String fmodifytime;
    // 更新人Id
    private Long fmodifierid;
    // 更新人
    private String fmodifieridStr;
    // 状态
    private String fstatus;
    // 启用
    private String fenable;
    // 角色所属应用
    private String fgroupid;
    // 禁用人Id
    private Long fdisablerid;
    // 禁用时间
    private String fdisabledate;
    // 角色关联Id
    private String fmasterid;
    // 是否系统数据
    private String fissystem;
    // 备注
    private String fremark;
    // 名称
    private String fname;
    // 维度Id
    private String fdimtypeid;

    /**
     * Call this on the before snapshot, passing the after snapshot. It returns null only when both
     * are the very same object; equal but distinct objects still go through the field checks and
     * yield an UPDATE.
     */
    public LogRole logCompare(LogRole after) {
        if (this == after) {
            return null;
        }

        // The next test picks ADD when this snapshot's fid is empty and the after one's fid is
        // not. Only the number and name are copied, so a new role is logged by those two values
        // alone.
        LogRole result = new LogRole();
        //新增修改的场景,更新的时候有主键，新增主键为空
        if (null != after && StringUtils.isEmpty(this.fid) && StringUtils.isNotEmpty(after.getFid())) {
            result.setFnumber(after.getFnumber());
            result.setFname(after.getFname());
            result.setDataChangeType(EnumsDataChangeType.ADD);
            return result;
        }
        // A null after means the role was removed, and the result keeps this snapshot's number and
        // name under DEL. This check follows the ADD test, which already requires after to be
        // non-null.
        if (null == after) {
            result.setFnumber(this.fnumber);
            result.setFname(this.fname);
            result.setDataChangeType(EnumsDataChangeType.DEL);
            return result;
        }

        // From here both sides exist. The result takes the after side's number, so a change of
        // number is not itself shown as old--->new.
        result.setFnumber(after.getFnumber());

        // 名称
        if (!Objects.equals(this.fname, after.getFname())) {
            // Example: fname "Sales" before and "Sales Lead" after gives "Sales--->Sales Lead". A
            // null side prints as "null", so null to "X" gives "null--->X". Unchanged fields stay
            // null in the result.
            result.setFname(this.fname + "--->" + after.getFname());
        }
        // 业务单元
        if (!Objects.equals(this.fbizdomainid, after.getFbizdomainid())) {
            result.setFbizdomainid(this.fbizdomainid + "--->" + after.getFbizdomainid());
        }
        // 类型
        if (!Objects.equals(this.ftype, after.getFtype())) {
            result.setFtype(this.ftype + "--->" + after.getFtype());
        }
        // 应用
        if (!Objects.equals(this.fgroupid, after.getFgroupid())) {
            result.setFgroupid(this.fgroupid + "--->" + after.getFgroupid());
        }
        // 备注
        if (!Objects.equals(this.fremark, after.getFremark())) {
            result.setFremark(this.fremark + "--->" + after.getFremark());
        }
        // 更新人
        if (!Objects.equals(this.fmodifierid, after.getFmodifierid())) {
            // The modifier ids are Longs, so the diff text goes into the separate string field
            // fmodifieridStr. For example, 100 before and 200 after gives "100--->200".
            result.setFmodifieridStr(this.fmodifierid + "--->" + after.getFmodifierid());
        }
        // 更新时间
        if (!Objects.equals(this.fmodifytime, after.getFmodifytime())) {
            result.setFmodifytime(this.fmodifytime + "--->" + after.getFmodifytime());
        }
        // UPDATE is set even when no compared field differs; in that case the result holds only
        // the number.
        result.setDataChangeType(EnumsDataChangeType.UPDATE);
        return result;
    }

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public String getFtype() {
        return ftype;
    }

    public void setFtype(String ftype) {
        this.ftype = ftype;
    }

    public String getFnumber() {
        return fnumber;
    }

    public void setFnumber(String fnumber) {
        this.fnumber = fnumber;
    }

    public String getFlongnumber() {
        return flongnumber;
    }

    public void setFlongnumber(String flongnumber) {
        this.flongnumber = flongnumber;
    }

    public String getFparentroleid() {
        return fparentroleid;
    }

    public void setFparentroleid(String fparentroleid) {
        this.fparentroleid = fparentroleid;
    }

    public String getFbizdomainid() {
        return fbizdomainid;
    }

    public void setFbizdomainid(String fbizdomainid) {
        this.fbizdomainid = fbizdomainid;
    }

    public String getFrolegroupid() {
        return frolegroupid;
    }

    public void setFrolegroupid(String frolegroupid) {
        this.frolegroupid = frolegroupid;
    }

    public String getFcreatetime() {
        return fcreatetime;
    }

    public void setFcreatetime(String fcreatetime) {
        this.fcreatetime = fcreatetime;
    }

    public Long getFcreatorid() {
        return fcreatorid;
    }

    public void setFcreatorid(Long fcreatorid) {
        this.fcreatorid = fcreatorid;
    }

    public String getFmodifytime() {
        return fmodifytime;
    }

    public void setFmodifytime(String fmodifytime) {
        this.fmodifytime = fmodifytime;
    }

    public Long getFmodifierid() {
        return fmodifierid;
    }

    public void setFmodifierid(Long fmodifierid) {
        this.fmodifierid = fmodifierid;
    }

    /**
     * Filled by logCompare only when the modifier id changed; in any other snapshot it stays null
     * unless set directly.
     */
    public String getFmodifieridStr() {
        return fmodifieridStr;
    }

    public void setFmodifieridStr(String fmodifieridStr) {
        this.fmodifieridStr = fmodifieridStr;
    }

    public String getFstatus() {
        return fstatus;
    }

    public void setFstatus(String fstatus) {
        this.fstatus = fstatus;
    }

    public String getFenable() {
        return fenable;
    }

    public void setFenable(String fenable) {
        this.fenable = fenable;
    }

    public String getFgroupid() {
        return fgroupid;
    }

    public void setFgroupid(String fgroupid) {
        this.fgroupid = fgroupid;
    }

    public Long getFdisablerid() {
        return fdisablerid;
    }

    public void setFdisablerid(Long fdisablerid) {
        this.fdisablerid = fdisablerid;
    }

    public String getFdisabledate() {
        return fdisabledate;
    }

    public void setFdisabledate(String fdisabledate) {
        this.fdisabledate = fdisabledate;
    }

    public String getFmasterid() {
        return fmasterid;
    }

    public void setFmasterid(String fmasterid) {
        this.fmasterid = fmasterid;
    }

    public String getFissystem() {
        return fissystem;
    }

    public void setFissystem(String fissystem) {
        this.fissystem = fissystem;
    }

    public String getFremark() {
        return fremark;
    }

    public void setFremark(String fremark) {
        this.fremark = fremark;
    }

    public String getFname() {
        return fname;
    }

    public void setFname(String fname) {
        this.fname = fname;
    }

    public String getFdimtypeid() {
        return fdimtypeid;
    }

    public void setFdimtypeid(String fdimtypeid) {
        this.fdimtypeid = fdimtypeid;
    }
}
