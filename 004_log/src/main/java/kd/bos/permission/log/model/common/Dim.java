/*
 * Serializable value object for one dimension in a permission change log. It carries the dimension
 * id, number and name, an include-sub-organization flag with its description, and a type with its
 * description. Equality and hashing rest only on id, the include-sub flag and type, so two Dim
 * objects that differ only in number, name or descriptions count as the same dimension in sets and
 * maps. It extends DataChangeType, but that parent's state takes no part in equality.
 */
package kd.bos.permission.log.model.common;

import java.io.Serializable;
import java.util.Objects;

import kd.bos.permission.cache.model.DataChangeType;

/**
 * 维度对象
 */
public class Dim extends DataChangeType implements Serializable {

    private static final long serialVersionUID = -7045351881062102533L;

    /**
     * 维度id
     */
    private Long dimId;

    /**
     * 维度标识
     */
    private String dimNumber;

    /**
     * 维度名称
     */
    private String dimName;

    /**
     * 参数包含下级数据
     */
    private String includesuborg;

    /**
     * 参数包含下级数据描述
     */
    private String includesuborgDesc;

    /**
     * 维度类型
     */
    private String dimType;

    /**
     * 维度类型描述
     */
    private String dimTypeDesc;

    /**
     * No-argument constructor that leaves every field null; fill the fields through the setters.
     */
    public Dim() {
    }

    /**
     * Sets every field except dimTypeDesc, which stays null until setDimTypeDesc is called.
     */
    public Dim(Long dimId, String dimNumber, String dimName, String includesuborg, String includesuborgDesc,
               String dimType) {
        this.dimId = dimId;
        this.dimNumber = dimNumber;
        this.dimName = dimName;
        this.includesuborg = includesuborg;
        this.includesuborgDesc = includesuborgDesc;
        this.dimType = dimType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Compares the exact runtime class rather than using instanceof, so an instance of any
        // subclass never equals a plain Dim even when the key fields match.
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        Dim dim = (Dim) o;
        // Null-tolerant comparison through Objects.equals, so two null ids count as equal.
        // super.equals is not called, and number, name and both description fields are left out.
        return Objects.equals(dimId, dim.dimId)
                && Objects.equals(includesuborg, dim.includesuborg)
                && Objects.equals(dimType, dim.dimType);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal objects share a hash.
        // Changing one list without the other breaks HashMap and HashSet lookups.
        return Objects.hash(dimId, includesuborg, dimType);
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

    public String getIncludesuborg() {
        return includesuborg;
    }

    public void setIncludesuborg(String includesuborg) {
        this.includesuborg = includesuborg;
    }

    public String getIncludesuborgDesc() {
        return includesuborgDesc;
    }

    public void setIncludesuborgDesc(String includesuborgDesc) {
        this.includesuborgDesc = includesuborgDesc;
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public String getDimTypeDesc() {
        return dimTypeDesc;
    }

    public void setDimTypeDesc(String dimTypeDesc) {
        this.dimTypeDesc = dimTypeDesc;
    }
}
