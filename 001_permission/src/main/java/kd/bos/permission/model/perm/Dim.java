/*
 * Holds one isolation dimension of a business role: its id, its type and whether sub-levels are
 * included.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;

/**
 * 业务角色的隔离维度
 */
public class Dim implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long dimId;
    private String dimType;
    /**
     * includeSub is a Boolean wrapper, so it can be null as well as true or false.
     */
    private Boolean includeSub;

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public Boolean getIncludeSub() {
        return includeSub;
    }

    public void setIncludeSub(Boolean includeSub) {
        this.includeSub = includeSub;
    }
}
