/*
 * Serializable pairing of an entity with one of its fields and that field's control mode. Equality
 * needs Entity equality plus a matching field name, field comment and control mode. Only the
 * control mode description is left out, so two records for the same field with different comments
 * are distinct.
 */
package kd.bos.permission.log.model.common;

import java.io.Serializable;
import java.util.Objects;

/**
 * 实体字段与控制方式对象
 */
public class EntityField extends Entity implements Serializable {

    private static final long serialVersionUID = -4722533247610194101L;

    /**
     * 字段标识
     */
    private String fieldName;

    /**
     * 字段描述
     */
    private String fieldComment;

    /**
     * 控制方式
     */
    private String controlMode;

    /**
     * 控制方式描述
     */
    private String controlModeDesc;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        EntityField that = (EntityField) o;
        // fieldComment is part of identity here, unlike the name and description fields in the
        // other classes in this package, so changing only the comment makes a different record.
        return Objects.equals(fieldName, that.fieldName)
                && Objects.equals(fieldComment, that.fieldComment)
                && Objects.equals(controlMode, that.controlMode);
    }

    @Override
    public int hashCode() {
        // Hashes the parent together with the three compared fields, so equal objects share a
        // hash.
        return Objects.hash(super.hashCode(), fieldName, fieldComment, controlMode);
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldComment() {
        return fieldComment;
    }

    public void setFieldComment(String fieldComment) {
        this.fieldComment = fieldComment;
    }

    public String getControlMode() {
        return controlMode;
    }

    public void setControlMode(String controlMode) {
        this.controlMode = controlMode;
    }

    public String getControlModeDesc() {
        return controlModeDesc;
    }

    public void setControlModeDesc(String controlModeDesc) {
        this.controlModeDesc = controlModeDesc;
    }
}
