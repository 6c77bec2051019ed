/*
 * Serializable holder for one user's record, with identity and contact strings, organization and
 * position links, status flags and disable details. Each of the three argument constructors fills
 * a different subset of fields, and everything else stays null until a setter is called. No field
 * is validated or defaulted. The class does not override equals or hashCode, so two User objects
 * with the same fid are still different objects in sets and maps.
 */
package kd.bos.permission.cache.model;

import java.io.Serializable;
import java.sql.Timestamp;

public class User implements Serializable {
    /**
     * Java serialization refuses to read a stream whose stored value differs from this one, so
     * keep the number as long as the serialized form stays compatible.
     */
    private static final long serialVersionUID = 5666974664715150370L;
    /**
     * 用户ID
     */
    private Long fid;
    /**
     * 用户真实名称
     */
    private String ftruename;
    /**
     * 用户编码
     */
    private String fnumber;
    /**
     * 用户手机
     */
    private String fphone;
    /**
     * 用户邮箱
     */
    private String femail;
    /**
     * 用户名
     */
    private String fusername;
    /**
     * This field has no accompanying note and is filled only by the seven-argument constructor or
     * its setter.
     */
    private String fremark;
    /**
     * 组织ID
     */
    private  Long dpId;
    /**
     * 岗位
     */
    private String position;
    /**
     * 性别
     */
    private String fgender;
    /**
     * 头像
     */
    private String favatar;
    /**
     * 是否锁定
     */
    private String fislocked;
    /**
     * 岗位组织id
     */
    private Long positionEntryId;
    /**
     * 是否兼职
     */
    private String fispartjob;
    /**
     * 是否禁用
     */
    private String fisforbidden;
    /**
     * 禁用操作人
     */
    private Long fuserdisablerid;
    /**
     * 禁用时间
     */
    private Timestamp fuserdisabletime;

    /**
     * Leaves every field null, so a caller must fill what it needs through the setters.
     */
    public User(){

    }
    /**
     * Fills only fid, dpId and position. The name, contact, remark and status fields stay null, so
     * code reading them from such an object must expect null.
     */
    public User(Long fid, Long dpId, String position){
        this.fid = fid;
        this.dpId = dpId;
        this.position = position;
    }
    /**
     * Fills the six identity and contact fields. dpId, position, fremark and every status field
     * stay null.
     */
    public User(Long fid, String ftruename, String fnumber, String fphone, String femail, String fusername) {
        this.fid = fid;
        this.ftruename = ftruename;
        this.fnumber = fnumber;
        this.fphone = fphone;
        this.femail = femail;
        this.fusername = fusername;
    }
    /**
     * Same as the six-argument constructor, plus fremark.
     */
    public User(Long fid, String ftruename, String fnumber, String fphone, String femail, String fusername,
            String fremark) {
        this.fid = fid;
        this.ftruename = ftruename;
        this.fnumber = fnumber;
        this.fphone = fphone;
        this.femail = femail;
        this.fusername = fusername;
        this.fremark = fremark;
    }
    /**
     * Returns a boxed Long that may be null, so unboxing it into a long throws
     * NullPointerException when it was never set.
     */
    public Long getFid() {
        return fid;
    }

    public void setFid(Long fid) {
        this.fid = fid;
    }

    public String getFtruename() {
        return ftruename;
    }

    public void setFtruename(String ftruename) {
        this.ftruename = ftruename;
    }

    public String getFnumber() {
        return fnumber;
    }

    public void setFnumber(String fnumber) {
        this.fnumber = fnumber;
    }

    public String getFphone() {
        return fphone;
    }

    public void setFphone(String fphone) {
        this.fphone = fphone;
    }

    public String getFemail() {
        return femail;
    }

    public void setFemail(String femail) {
        this.femail = femail;
    }

    public String getFusername() {
        return fusername;
    }

    public void setFusername(String fusername) {
        this.fusername = fusername;
    }

    public String getFremark() {
        return fremark;
    }

    public void setFremark(String fremark) {
        this.fremark = fremark;
    }

    public Long getDpId() {
        return dpId;
    }

    public void setDpId(Long dpId) {
        this.dpId = dpId;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getFgender() {
        return fgender;
    }

    public void setFgender(String fgender) {
        this.fgender = fgender;
    }

    public String getFavatar() {
        return favatar;
    }

    public void setFavatar(String favatar) {
        this.favatar = favatar;
    }

    /**
     * The lock flag is held as a String, not a boolean, so callers must compare its text and
     * handle null when it was never set.
     */
    public String getFislocked() {
        return fislocked;
    }

    public void setFislocked(String fislocked) {
        this.fislocked = fislocked;
    }

    public Long getPositionEntryId() {
        return positionEntryId;
    }

    public void setPositionEntryId(Long positionEntryId) {
        this.positionEntryId = positionEntryId;
    }

    public String getFispartjob() {
        return fispartjob;
    }

    public void setFispartjob(String fispartjob) {
        this.fispartjob = fispartjob;
    }

    public String getFisforbidden() {
        return fisforbidden;
    }

    public void setFisforbidden(String fisforbidden) {
        this.fisforbidden = fisforbidden;
    }

    public Long getFuserdisablerid() {
        return fuserdisablerid;
    }

    public void setFuserdisablerid(Long fuserdisablerid) {
        this.fuserdisablerid = fuserdisablerid;
    }

    /**
     * Returns the stored Timestamp instance itself, and Timestamp is mutable, so changing the
     * returned object also changes this user's value.
     */
    public Timestamp getFuserdisabletime() {
        return fuserdisabletime;
    }

    public void setFuserdisabletime(Timestamp fuserdisabletime) {
        this.fuserdisabletime = fuserdisabletime;
    }
}
