/*
 * Describes one field permission: the cloud, app and business object, the field with its comment,
 * and a control mode with its description. Two instances are equal when their app id, entity
 * number, field name and control mode match, which lets sets such as ComRole's field permission
 * set drop repeated entries.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Objects;

/**
 * 字段权限(业务对象字段的控制方式)
 */
public class FieldPerm implements Serializable {

    private static final long serialVersionUID = 1L;

    private String cloudId;
    private String appId;
    private String appName;
    private String entityNumber;
    private String entityName;
    private String fieldName;
    private String fieldComment;
    private String controlMode;
    private String controlModeDesc;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FieldPerm)) {
            return false;
        }
        FieldPerm that = (FieldPerm) o;
        return Objects.equals(appId, that.appId) && Objects.equals(entityNumber, that.entityNumber)
                && Objects.equals(fieldName, that.fieldName) && Objects.equals(controlMode, that.controlMode);
    }

    @Override
    public int hashCode() {
        return Objects.hash(appId, entityNumber, fieldName, controlMode);
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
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
