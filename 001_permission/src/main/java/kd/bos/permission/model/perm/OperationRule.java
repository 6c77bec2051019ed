/*
 * Describes one operation rule as a serializable bean. It holds ids for the rule and its rule
 * object, a name, and the app and entity it applies to. It also records the operation it governs
 * by type, key and name, three boolean flags, and the rule text. It can be built empty and filled
 * through setters, or built in one step with the twelve-argument constructor. The flags are
 * primitive booleans, so an unset flag reads false, never null.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;

/**
 * 特殊数据权限(操作规则)
 */
public class OperationRule implements Serializable {

    private static final long serialVersionUID = 1L;

    private String ruleId;
    private String ruleObjId;
    private String name;
    private String appId;
    private String entity;
    private String operationType;
    private String operationKey;
    private String operationName;
    /**
     * Because the field is named isPublic, its accessors are isPublic and setPublic, and JavaBeans
     * introspection reports the property as "public", not "isPublic".
     */
    private boolean isPublic;
    private boolean preset;
    private boolean enable;
    private String rule;

    /**
     * Leaves every string null and every flag false, so the bean can be created first and then
     * filled through setters.
     */
    public OperationRule() {
    }

    /**
     * Arguments are positional and follow the field declaration order. Many of them share the
     * String type, so swapping two, for example operationKey and operationName, compiles without
     * complaint.
     */
    public OperationRule(String ruleId, String ruleObjId, String name, String appId, String entity, String operationType, String operationKey, String operationName, boolean isPublic, boolean preset, boolean enable, String rule) {
        this.ruleId = ruleId;
        this.ruleObjId = ruleObjId;
        this.name = name;
        this.appId = appId;
        this.entity = entity;
        this.operationType = operationType;
        this.operationKey = operationKey;
        this.operationName = operationName;
        this.isPublic = isPublic;
        this.preset = preset;
        this.enable = enable;
        // The rule text is stored exactly as passed; this class does not parse or check it.
        this.rule = rule;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getRuleObjId() {
        return ruleObjId;
    }

    public void setRuleObjId(String ruleObjId) {
        this.ruleObjId = ruleObjId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public boolean isPreset() {
        return preset;
    }

    public void setPreset(boolean preset) {
        this.preset = preset;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getRule() {
        return rule;
    }

    public void setRule(String rule) {
        this.rule = rule;
    }
}
