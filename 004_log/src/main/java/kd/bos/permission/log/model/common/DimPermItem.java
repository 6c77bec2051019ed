/*
 * Serializable permission item narrowed by a dimension. It takes entity and permission item
 * identity from PermItem and adds dimension id, number, name, an include-sub flag and a type, each
 * with descriptions where present. Two items are equal only if they have the same runtime class,
 * PermItem equality holds and the dimension id, include-sub flag and type match. Names and
 * descriptions are not compared.
 */
package kd.bos.permission.log.model.common;

import java.io.Serializable;
import java.util.Objects;

/**
 * 维度权限项
 */
public class DimPermItem extends PermItem implements Serializable {

    private static final long serialVersionUID = 6743236358596155781L;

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

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The exact-class check means a DimPermItem never equals a plain PermItem, which keeps
        // equals symmetric across the hierarchy.
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        // Runs the inherited comparison before its own fields, so two items differ if either their
        // permission item or their dimension key differs.
        if (!super.equals(o)) {
            return false;
        }
        DimPermItem that = (DimPermItem) o;
        return Objects.equals(dimId, that.dimId)
                && Objects.equals(includesuborg, that.includesuborg)
                && Objects.equals(dimType, that.dimType);
    }

    @Override
    public int hashCode() {
        // Layers the three dimension key fields over the parent hash, matching the fields equals
        // compares, so equal objects produce equal hashes.
        return Objects.hash(super.hashCode(), dimId, includesuborg, dimType);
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
