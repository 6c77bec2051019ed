/*
 * Flat record of one field permission that a user holds under one dimension. It holds the user id,
 * the dimension id and type, whether subordinates are included, and the app, business object,
 * field name and control mode. One instance names a single field, unlike UserFieldPerm, which
 * holds a set of FieldPerm for a user and dimension.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;

/**
 * 用户在维度下的字段权限
 */
public class UserDimFieldPerm implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long userId;
    private Long dimId;
    private String dimType;
    /**
     * Boxed Boolean with three states (true, false, null). Using it directly in a condition throws
     * NullPointerException when it was never set.
     */
    private Boolean includeSub;
    private String appId;
    private String entityNumber;
    private String fieldName;
    private String controlMode;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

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

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getControlMode() {
        return controlMode;
    }

    public void setControlMode(String controlMode) {
        this.controlMode = controlMode;
    }
}
