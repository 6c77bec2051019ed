/*
 * Describes a business role for the permission log and turns two versions of a role into one
 * change record. logCompare is called on the old version with the new one. A missing new version
 * gives a DEL record holding the old number and name; otherwise the result is an UPDATE record
 * whose changed fields read as "old--->new" text. Long id fields cannot hold that text, so their
 * changes go into the matching Str fields, and fields left null on the record were unchanged.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.Objects;

import kd.bos.permission.cache.enums.EnumsDataChangeType;
import kd.bos.permission.cache.model.DataChangeType;

/**  
 * 业务角色
 */
public class LogBizRole extends DataChangeType implements Serializable {

    private static final long serialVersionUID = 8731444631963996465L;

    /**
     * Returns null only when both references are the same object, so distinct but equal roles
     * still give an UPDATE record carrying just the number and the change type. The first seven
     * comparisons call equals on this role's own field, so fmasterid, fname, fusertype, fstatus,
     * fenable, fmodifierid and fmodifytime must be non-null here. The disabler, disable date and
     * description may be null on either side.
     */
    public LogBizRole logCompare(LogBizRole after) {
        if (this == after) {
            return null;
        }

        LogBizRole result = new LogBizRole();
        if (null == this) {
            result.setFnumber(after.getFnumber());
            result.setFname(after.getFname());
            result.setDataChangeType(EnumsDataChangeType.ADD);
            return result;
        }

        // A removed role keeps only its number and name, taken from this role.
        if (null == after) {
            result.setFnumber(this.fnumber);
            result.setFname(this.fname);
            result.setDataChangeType(EnumsDataChangeType.DEL);
            return result;
        }

        // The number always comes from the new version and is itself never compared.
        result.setFnumber(after.getFnumber());
        // 源角色id
        if (!this.fmasterid.equals(after.getFmasterid())) {
            // Example: an old source id of 100 and a new one of 200 give fmasteridStr
            // "100--->200", while fmasterid stays null.
            result.setFmasteridStr(this.fmasterid + "--->" + after.getFmasterid());
        }
        // 角色名称
        if (!this.fname.equals(after.getFname())) {
            // A changed name is stored as both values, for example "Buyer--->Senior buyer".
            result.setFname(this.fname + "--->" + after.getFname());
        }
        // 用户类型
        if (!this.fusertype.equals(after.getFusertype())) {
            result.setFusertype(this.fusertype + "--->" + after.getFusertype());
        }
        // 状态
        if (!this.fstatus.equals(after.getFstatus())) {
            result.setFstatus(this.fstatus + "--->" + after.getFstatus());
        }
        // 启用/禁用
        if (!this.fenable.equals(after.getFenable())) {
            result.setFenable(this.fenable + "--->" + after.getFenable());
        }
        // 最后修改人
        if (!this.fmodifierid.equals(after.getFmodifierid())) {
            result.setFmodifieridStr(this.fmodifierid + "--->" + after.getFmodifierid());
        }
        // 最后修改时间
        if (!this.fmodifytime.equals(after.getFmodifytime())) {
            result.setFmodifytime(this.fmodifytime + "--->" + after.getFmodifytime());
        }
        // 禁用人
        if (!Objects.equals(this.fdisablerid, after.getFdisablerid())) {
            result.setFdisableridStr(this.fdisablerid + "--->" + after.getFdisablerid());
        }
        // 禁用时间
        if (!Objects.equals(this.fdisabledate, after.getFdisabledate())) {
            result.setFdisabledate(this.fdisabledate + "--->" + after.getFdisabledate());
        }
        // 描述
        if (!Objects.equals(this.fdescription, after.getFdescription())) {
            result.setFdescription(this.fdescription + "--->" + after.getFdescription());
        }

        // Set even when no field differed.
        result.setDataChangeType(EnumsDataChangeType.UPDATE);

        return result;
    }

    /**
     * fid, fcreatetime and fcreatorid are carried but never compared by logCompare.
     */
    private Long fid;
    // 角色id
    private Long fmasterid;
    /**
     * Holds the "old--->new" text for fmasterid, since the Long field cannot.
     */
    private String fmasteridStr;
    // 角色编码
    private String fnumber;
    // 用户类型
    private String fusertype;
    // 状态
    private String fstatus;
    // 启用/禁用
    private String fenable;
    // 最初创建时间
    private String fcreatetime;
    // 最初创建人
    private Long fcreatorid;
    // 最后修改时间
    private String fmodifytime;
    // 最后修改人
    private Long fmodifierid;
    /**
     * Holds the "old--->new" text for fmodifierid.
     */
    private String fmodifieridStr;
    // 禁用人
    private Long fdisablerid;
    /**
     * Holds the "old--->new" text for fdisablerid.
     */
    private String fdisableridStr;
    // 禁用时间
    private String fdisabledate;
    // 角色名称
    private String fname;
    /**
     * Compared null-safely, unlike the role name.
     */
    private String fdescription;

    public Long getFid() {
        return fid;
    }

    public void setFid(Long fid) {
        this.fid = fid;
    }

    public Long getFmasterid() {
        return fmasterid;
    }

    public void setFmasterid(Long fmasterid) {
        this.fmasterid = fmasterid;
    }

    public String getFmasteridStr() {
        return fmasteridStr;
    }

    public void setFmasteridStr(String fmasteridStr) {
        this.fmasteridStr = fmasteridStr;
    }

    public String getFnumber() {
        return fnumber;
    }

    public void setFnumber(String fnumber) {
        this.fnumber = fnumber;
    }

    public String getFusertype() {
        return fusertype;
    }

    public void setFusertype(String fusertype) {
        this.fusertype = fusertype;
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

    public String getFmodifieridStr() {
        return fmodifieridStr;
    }

    public void setFmodifieridStr(String fmodifieridStr) {
        this.fmodifieridStr = fmodifieridStr;
    }

    public Long getFdisablerid() {
        return fdisablerid;
    }

    public void setFdisablerid(Long fdisablerid) {
        this.fdisablerid = fdisablerid;
    }

    public String getFdisableridStr() {
        return fdisableridStr;
    }

    public void setFdisableridStr(String fdisableridStr) {
        this.fdisableridStr = fdisableridStr;
    }

    public String getFdisabledate() {
        return fdisabledate;
    }

    public void setFdisabledate(String fdisabledate) {
        this.fdisabledate = fdisabledate;
    }

    public String getFname() {
        return fname;
    }

    public void setFname(String fname) {
        this.fname = fname;
    }

    public String getFdescription() {
        return fdescription;
    }

    public void setFdescription(String fdescription) {
        this.fdescription = fdescription;
    }

}
