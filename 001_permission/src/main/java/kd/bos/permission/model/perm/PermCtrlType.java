/*
 * Holds one permission control type record as a serializable bean. It carries id and masterid,
 * number and name, the business object it refers to, a tree filter, a data rule reference, several
 * status flags, an ordering number and audit fields. Every field except seq and the serial id is a
 * String, including ids and creator or modifier, so type conversion is left to the code that reads
 * it. The class only stores and returns values, and no check ties the fields together.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;

/**
 * 权限控制类型(隔离维度类型)
 */
public class PermCtrlType implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Ids here are strings, while the field permission beans use Long ids, so comparing across
     * them needs an explicit conversion.
     */
    private String id;
    private String masterid;
    private String number;
    private String name;
    private String bizobjectid;
    /**
     * sysTreeFilter and myhasrightDr are held as text and are not interpreted by this class.
     */
    private String sysTreeFilter;
    private String myhasrightDr;
    /**
     * system, enable and status are flag-like values kept as strings; their allowed values are not
     * checked here.
     */
    private String system;
    private String enable;
    private String status;
    /**
     * Boxed Integer, so an unset order is null. Sorting by it must handle nulls, for example with
     * Comparator.nullsLast.
     */
    private Integer seq;
    private String creatorid;
    private String createtime;
    private String modifierid;
    private String modifytime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMasterid() {
        return masterid;
    }

    public void setMasterid(String masterid) {
        this.masterid = masterid;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBizobjectid() {
        return bizobjectid;
    }

    public void setBizobjectid(String bizobjectid) {
        this.bizobjectid = bizobjectid;
    }

    public String getSysTreeFilter() {
        return sysTreeFilter;
    }

    public void setSysTreeFilter(String sysTreeFilter) {
        this.sysTreeFilter = sysTreeFilter;
    }

    public String getMyhasrightDr() {
        return myhasrightDr;
    }

    public void setMyhasrightDr(String myhasrightDr) {
        this.myhasrightDr = myhasrightDr;
    }

    public String getSystem() {
        return system;
    }

    public void setSystem(String system) {
        this.system = system;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public String getCreatorid() {
        return creatorid;
    }

    public void setCreatorid(String creatorid) {
        this.creatorid = creatorid;
    }

    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    public String getModifierid() {
        return modifierid;
    }

    public void setModifierid(String modifierid) {
        this.modifierid = modifierid;
    }

    public String getModifytime() {
        return modifytime;
    }

    public void setModifytime(String modifytime) {
        this.modifytime = modifytime;
    }
}
