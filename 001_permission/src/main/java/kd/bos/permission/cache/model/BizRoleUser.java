/*
 * Holds one user's assignment to a business role, with its start and end times. Equality and
 * hashing go by content, so rows read at different times can be compared or de-duplicated in hash
 * sets.
 */
package kd.bos.permission.cache.model;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

/**
 * A user assigned to a business role (t_perm_userbizrole), with its validity window.
 */
public class BizRoleUser implements Serializable {

    private static final long serialVersionUID = -1540378229465398337L;
    /**
     * The row id. Equality and hashing ignore it, so two objects that differ only in fid collapse
     * to one entry in a HashSet.
     */
    private Long fid;
    private Long fbizroleid;
    private Long fuserid;
    /**
     * The constructor and the setters store Date objects by reference. Mutating a Date after the
     * object is placed in a hash set changes its hash code.
     */
    private Date fstarttime;
    private Date fendtime;

    /**
     * The no-arg constructor leaves every field null. Objects.equals treats two null fields as
     * equal, so two blank objects compare equal.
     */
    public BizRoleUser() {
    }

    public BizRoleUser(Long fid, Long fbizroleid, Long fuserid, Date fstarttime, Date fendtime) {
        this.fid = fid;
        this.fbizroleid = fbizroleid;
        this.fuserid = fuserid;
        this.fstarttime = fstarttime;
        this.fendtime = fendtime;
    }

    /**
     * Equal when role, user and both times match; the row id takes no part, so rows read before
     * and after a save compare by content.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BizRoleUser that = (BizRoleUser) o;
        // Date.equals compares millisecond instants, so two distinct Date objects for the same
        // moment count as a match.
        return Objects.equals(fbizroleid, that.fbizroleid) && Objects.equals(fuserid, that.fuserid)
            && Objects.equals(fstarttime, that.fstarttime) && Objects.equals(fendtime, that.fendtime);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the four fields that equals compares, so any two equal objects produce
        // the same hash.
        return Objects.hash(fbizroleid, fuserid, fstarttime, fendtime);
    }

    public Long getFid() {
        return fid;
    }

    public void setFid(Long fid) {
        this.fid = fid;
    }

    public Long getFbizroleid() {
        return fbizroleid;
    }

    public void setFbizroleid(Long fbizroleid) {
        this.fbizroleid = fbizroleid;
    }

    public Long getFuserid() {
        return fuserid;
    }

    public void setFuserid(Long fuserid) {
        this.fuserid = fuserid;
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
