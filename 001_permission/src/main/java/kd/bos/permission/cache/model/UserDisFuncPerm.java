/*
 * Serializable row that links a user, an organization and permission identifiers, with getters and
 * setters only. There is no argument constructor, so every field starts null. Here fid is a
 * String, whereas User keeps fid as a Long. Equality is object identity, because equals is not
 * overridden.
 */
package kd.bos.permission.cache.model;

import java.io.Serializable;

/**
 * 用户对角色的禁用功能权限关联
 */
public class UserDisFuncPerm implements Serializable {

    /**
     * Keep this value while the serialized form stays compatible, or Java serialization will
     * reject previously written data.
     */
    private static final long serialVersionUID = -4471564710261245939L;
    private String fid;
    private Long fuserid;
    private Long forgid;
    private String fdimtype;
    /**
     * Held as a String, not a boolean, so readers compare its text and must handle null.
     */
    private String fincludesub;
    private String fappid;
    private String fentityid;
    private String fpermitemid;

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public Long getFuserid() {
        return fuserid;
    }

    public void setFuserid(Long fuserid) {
        this.fuserid = fuserid;
    }

    public Long getForgid() {
        return forgid;
    }

    public void setForgid(Long forgid) {
        this.forgid = forgid;
    }

    public String getFdimtype() {
        return fdimtype;
    }

    public void setFdimtype(String fdimtype) {
        this.fdimtype = fdimtype;
    }

    public String getFincludesub() {
        return fincludesub;
    }

    public void setFincludesub(String fincludesub) {
        this.fincludesub = fincludesub;
    }

    public String getFappid() {
        return fappid;
    }

    public void setFappid(String fappid) {
        this.fappid = fappid;
    }

    public String getFentityid() {
        return fentityid;
    }

    public void setFentityid(String fentityid) {
        this.fentityid = fentityid;
    }

    public String getFpermitemid() {
        return fpermitemid;
    }

    public void setFpermitemid(String fpermitemid) {
        this.fpermitemid = fpermitemid;
    }
}
