/*
 * Serializable holder pairing one FieldControlRule with the dimension object it applies to;
 * accessors only, with no logic.
 */
package kd.bos.permission.api;

import java.io.Serializable;
import java.util.List;

/**
 * The field rule of one dimension object (main org id), alone or with its sub orgs.
 */
public class FieldControlRuleDto implements Serializable {

    private static final long serialVersionUID = 1830473610271968235L;
    private FieldControlRule fieldControlRule;
    private String dimType;
    private Long mainOrgId;
    private boolean includeSubOrg;
    /**
     * Nothing ties this list to includeSubOrg: either can be set without the other, and the list
     * stays null until set.
     */
    private List<Long> subOrgId;

    public FieldControlRule getFieldControlRule() {
        return fieldControlRule;
    }

    public void setFieldControlRule(FieldControlRule fieldControlRule) {
        this.fieldControlRule = fieldControlRule;
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public Long getMainOrgId() {
        return mainOrgId;
    }

    public void setMainOrgId(Long mainOrgId) {
        this.mainOrgId = mainOrgId;
    }

    /**
     * The boolean is read through a get-prefixed method rather than an is-prefixed one; it starts
     * false when never set.
     */
    public boolean getIncludeSubOrg() {
        return includeSubOrg;
    }

    public void setIncludeSubOrg(boolean includeSubOrg) {
        this.includeSubOrg = includeSubOrg;
    }

    public List<Long> getSubOrgId() {
        return subOrgId;
    }

    public void setSubOrgId(List<Long> subOrgId) {
        this.subOrgId = subOrgId;
    }
}
