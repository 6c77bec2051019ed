/*
 * Serializable record joining an entity, a data rule, an applicable subject property and a
 * dimension. Identity builds down the chain: EntityNewDrPr equality must hold first, then the
 * dimension id, include-sub flag and type must match. Dimension number, name and descriptions are
 * carried for display and are never compared. PermItemDimNewDr extends this class and adds
 * permission item fields on top of this equality.
 */
package kd.bos.permission.log.model.common;

import java.io.Serializable;
import java.util.Objects;

/**
 * 实体+维度+新数据规则+适用主体
 */
public class EntityDimNewDrPr extends EntityNewDrPr implements Serializable {

    private static final long serialVersionUID = -7296387631475230968L;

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
        // The exact-class check runs before the parent comparison, so the cast below and the
        // parent's own cast are both valid for the object passed in.
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        EntityDimNewDrPr that = (EntityDimNewDrPr) o;
        // Only key fields are compared here, so a record with a renamed dimension or a changed
        // description still equals the original.
        return Objects.equals(dimId, that.dimId)
                && Objects.equals(includesuborg, that.includesuborg)
                && Objects.equals(dimType, that.dimType);
    }

    @Override
    public int hashCode() {
        // Mixes the three dimension key fields into the parent hash, mirroring equals, so equal
        // records hash alike.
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
