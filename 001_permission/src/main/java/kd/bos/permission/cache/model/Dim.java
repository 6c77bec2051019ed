/*
 * Serializable holder for one dimension's id, number, name and type, created empty or with all
 * four values in that order. It defines no equals or hashCode, so two Dim objects with the same id
 * are different keys in a HashSet or HashMap.
 */
package kd.bos.permission.cache.model;

import java.io.Serializable;

public class Dim implements Serializable {

    private static final long serialVersionUID = -3057982266874046404L;

    private Long dimId;
    private String dimNumber;
    private String dimName;
    private String dimType;
    public Dim() {
    }
    public Dim(Long dimId, String dimNumber, String dimName, String dimType) {
        this.dimId = dimId;
        this.dimNumber = dimNumber;
        this.dimName = dimName;
        this.dimType = dimType;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }
}
