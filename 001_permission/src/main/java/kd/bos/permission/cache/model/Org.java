/*
 * Read-only view of an organisation. The id, number and name are set once by the constructor and
 * have no setters, and none of the values is checked for null.
 */
package kd.bos.permission.cache.model;

import java.io.Serializable;

/**
 * An organisation's id, number and name.
 */
public class Org implements Serializable {

    private static final long serialVersionUID = -3216871409927316374L;
    private Long orgId;
    private String orgNumber;
    private String orgName;

    public Org(Long orgId, String orgNumber, String orgName) {
        this.orgId = orgId;
        this.orgNumber = orgNumber;
        this.orgName = orgName;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public String getOrgName() {
        return orgName;
    }
}
