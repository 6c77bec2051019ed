/*
 * Describes one data rule assigned to a permission item under a dimension: the dimension id and
 * type, a sub-organization flag, the cloud, app and entity the item belongs to, and three rule
 * slots, each an id with a name. Every field is a plain value with a getter and setter. The class
 * declares no equals or hashCode of its own.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;

import kd.bos.permission.cache.model.DataChangeType;

/**
 * 维度下的权限项数据规则(用户/用户组直授)
 */
public class DimNewDrPerm extends DataChangeType implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long dimId;
    private String dimType;
    /**
     * includesuborg is a String, not the Boolean includeSub used by Dim and DimUser, so code
     * moving values between these types must convert.
     */
    private String includesuborg;
    private String cloudId;
    private String appId;
    private String entityId;
    /**
     * permItemId ties the rule to a single permission item, which is what separates this type from
     * DimNewDrPrPerm, where a property key plays that part.
     */
    private String permItemId;
    /**
     * The current, pre and after rule slots each pair a Long id with a name. The ids are wrappers
     * and read null when a slot is unset, so unboxing one into a long throws NullPointerException.
     */
    private Long dataRuleId;
    private String dataRuleName;
    private Long preDataRuleId;
    private String preDataRuleName;
    private Long afterDataRuleId;
    private String afterDataRuleName;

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

    public String getIncludesuborg() {
        return includesuborg;
    }

    public void setIncludesuborg(String includesuborg) {
        this.includesuborg = includesuborg;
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

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getPermItemId() {
        return permItemId;
    }

    public void setPermItemId(String permItemId) {
        this.permItemId = permItemId;
    }

    public Long getDataRuleId() {
        return dataRuleId;
    }

    public void setDataRuleId(Long dataRuleId) {
        this.dataRuleId = dataRuleId;
    }

    public String getDataRuleName() {
        return dataRuleName;
    }

    public void setDataRuleName(String dataRuleName) {
        this.dataRuleName = dataRuleName;
    }

    public Long getPreDataRuleId() {
        return preDataRuleId;
    }

    public void setPreDataRuleId(Long preDataRuleId) {
        this.preDataRuleId = preDataRuleId;
    }

    public String getPreDataRuleName() {
        return preDataRuleName;
    }

    public void setPreDataRuleName(String preDataRuleName) {
        this.preDataRuleName = preDataRuleName;
    }

    public Long getAfterDataRuleId() {
        return afterDataRuleId;
    }

    public void setAfterDataRuleId(Long afterDataRuleId) {
        this.afterDataRuleId = afterDataRuleId;
    }

    public String getAfterDataRuleName() {
        return afterDataRuleName;
    }

    public void setAfterDataRuleName(String afterDataRuleName) {
        this.afterDataRuleName = afterDataRuleName;
    }
}
