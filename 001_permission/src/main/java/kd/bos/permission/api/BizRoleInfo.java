/*
 * Serializable holder for one business role: scalar identity fields plus two lists, its common
 * roles and its org entries, each element being a nested type defined here. BizRolePerm and
 * BizRoleDisPerm are nested types too, but no field of the outer class holds them, so they travel
 * in lists of their own. Every member only reads or writes a field, none has a default value, so
 * ids and lists stay null until a setter runs, and no setter checks its argument.
 */
package kd.bos.permission.api;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * A business role: its common roles, orgs, and (read separately) function and disabled permissions.
 */
public class BizRoleInfo implements Serializable {

    /**
     * Changing this value makes instances serialized under the old value fail to deserialize with
     * InvalidClassException, so it stays fixed while the field layout stays compatible.
     */
    private static final long serialVersionUID = -8839145327207715224L;
    private Long id;
    private String num;
    private ILocaleString localeName;
    private String userType;
    private String description;
    /**
     * The getter returns the very list passed to the setter, with no copy, so edits made through
     * either reference are seen by this object.
     */
    private List<CommonRole> commonRoleList;
    private List<BizRoleOrg> bizRoleOrgList;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public ILocaleString getLocaleName() {
        return localeName;
    }

    public void setLocaleName(ILocaleString localeName) {
        this.localeName = localeName;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<CommonRole> getCommonRoleList() {
        return commonRoleList;
    }

    public void setCommonRoleList(List<CommonRole> commonRoleList) {
        this.commonRoleList = commonRoleList;
    }

    public List<BizRoleOrg> getBizRoleOrgList() {
        return bizRoleOrgList;
    }

    public void setBizRoleOrgList(List<BizRoleOrg> bizRoleOrgList) {
        this.bizRoleOrgList = bizRoleOrgList;
    }

    /**
     * 业务角色的一个通用角色.
     */
    public static class CommonRole implements Serializable {

        /**
         * A static nested class is serialized on its own, so it carries its own version id; the
         * outer class's value does not cover it.
         */
        private static final long serialVersionUID = 1L;
        /**
         * Held as text, unlike the Long ids of the outer role and of BizRoleOrg.
         */
        private String commroleId;

        public String getCommroleId() {
            return commroleId;
        }

        public void setCommroleId(String commroleId) {
            this.commroleId = commroleId;
        }
    }

    /**
     * 业务角色的一个组织（维度）.
     */
    public static class BizRoleOrg implements Serializable {

        private static final long serialVersionUID = 1L;
        private Long orgId;
        /**
         * Primitive, so it reads false until set, whereas orgId and dimType start null.
         */
        private boolean includeSub;
        private String dimType;

        public Long getOrgId() {
            return orgId;
        }

        public void setOrgId(Long orgId) {
            this.orgId = orgId;
        }

        public boolean isIncludeSub() {
            return includeSub;
        }

        public void setIncludeSub(boolean includeSub) {
            this.includeSub = includeSub;
        }

        public String getDimType() {
            return dimType;
        }

        public void setDimType(String dimType) {
            this.dimType = dimType;
        }
    }

    /**
     * 业务角色的一项功能权限.
     */
    public static class BizRolePerm implements Serializable {

        private static final long serialVersionUID = 1L;
        /**
         * Same three String fields as BizRoleDisPerm, but the two types are distinct, so a list of
         * one cannot be passed where the other's list type is expected.
         */
        private String permitemId;
        private String entitytypeid;
        private String bizappid;

        public String getPermitemId() {
            return permitemId;
        }

        public void setPermitemId(String permitemId) {
            this.permitemId = permitemId;
        }

        public String getEntitytypeid() {
            return entitytypeid;
        }

        public void setEntitytypeid(String entitytypeid) {
            this.entitytypeid = entitytypeid;
        }

        public String getBizappid() {
            return bizappid;
        }

        public void setBizappid(String bizappid) {
            this.bizappid = bizappid;
        }
    }

    /**
     * 业务角色的一项禁用权限.
     */
    public static class BizRoleDisPerm implements Serializable {

        private static final long serialVersionUID = 1L;
        private String permitemId;
        private String entitytypeid;
        private String bizappid;

        public String getPermitemId() {
            return permitemId;
        }

        public void setPermitemId(String permitemId) {
            this.permitemId = permitemId;
        }

        public String getEntitytypeid() {
            return entitytypeid;
        }

        public void setEntitytypeid(String entitytypeid) {
            this.entitytypeid = entitytypeid;
        }

        public String getBizappid() {
            return bizappid;
        }

        public void setBizappid(String bizappid) {
            this.bizappid = bizappid;
        }
    }
}
