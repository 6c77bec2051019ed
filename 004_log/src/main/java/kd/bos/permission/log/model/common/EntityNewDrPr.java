/*
 * Serializable record that adds an applicable subject, namely a property key and name plus the
 * number and name of the entity that owns it, to an entity-plus-data-rule record. Equality needs
 * EntityNewDr equality plus all four subject fields, including both names.
 */
package kd.bos.permission.log.model.common;

import java.io.Serializable;
import java.util.Objects;

/**
 * 实体+新数据规则+适用主体
 *
 */
public class EntityNewDrPr extends EntityNewDr implements Serializable {

    private static final long serialVersionUID = 8232534959688769221L;

    /**
     * 适用主体
     */
    private String propKey;

    /**
     * 适用主体名称
     */
    private String propName;

    /**
     * 适用主体实体标识
     */
    private String propEntNum;

    /**
     * 适用主体实体名称
     */
    private String propEntName;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        // The inherited entity and rule comparison runs after the exact-class check, and
        // subclasses rely on this result through their own super calls.
        if (!super.equals(o)) {
            return false;
        }
        EntityNewDrPr newDrPr = (EntityNewDrPr) o;
        // Both display names take part, so renaming the subject property or its entity makes the
        // record unequal.
        return Objects.equals(propKey, newDrPr.propKey)
                && Objects.equals(propName, newDrPr.propName)
                && Objects.equals(propEntNum, newDrPr.propEntNum)
                && Objects.equals(propEntName, newDrPr.propEntName);
    }

    @Override
    public int hashCode() {
        // Hashes the parent with all four subject fields, the same set that equals compares.
        return Objects.hash(super.hashCode(), propKey, propName, propEntNum, propEntName);
    }

    public String getPropKey() {
        return propKey;
    }

    public void setPropKey(String propKey) {
        this.propKey = propKey;
    }

    public String getPropName() {
        return propName;
    }

    public void setPropName(String propName) {
        this.propName = propName;
    }

    public String getPropEntNum() {
        return propEntNum;
    }

    public void setPropEntNum(String propEntNum) {
        this.propEntNum = propEntNum;
    }

    public String getPropEntName() {
        return propEntName;
    }

    public void setPropEntName(String propEntName) {
        this.propEntName = propEntName;
    }
}
