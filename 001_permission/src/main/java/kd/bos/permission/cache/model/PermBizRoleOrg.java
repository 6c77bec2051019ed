/*
 * Links one organisation to a business role and fixes every value in the constructor. Unlike its
 * neighbouring models, it is not Serializable.
 */
package kd.bos.permission.cache.model;

/**
 * One organisation of a business role, with its include-sub flag and dimension type.
 */
public class PermBizRoleOrg {

    private Long bizRoleId;
    private Long orgId;
    /**
     * This is a boxed Boolean and can be null. Unboxing getIncludeSub() into a boolean then throws
     * a NullPointerException.
     */
    private Boolean includeSub;
    private String dimType;

    public PermBizRoleOrg(Long bizRoleId, Long orgId, Boolean includeSub, String dimType) {
        this.bizRoleId = bizRoleId;
        this.orgId = orgId;
        this.includeSub = includeSub;
        this.dimType = dimType;
    }

    public Long getBizRoleId() {
        return bizRoleId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Boolean getIncludeSub() {
        return includeSub;
    }

    public String getDimType() {
        return dimType;
    }
}
