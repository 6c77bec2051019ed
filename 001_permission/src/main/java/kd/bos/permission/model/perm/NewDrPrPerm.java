/*
 * Links a property of a business object, given by propKey and propEntNum, to a data rule. Its
 * identity is the app, entity number, property key, property entity number and data rule id. As in
 * NewDrPerm, cloudId and dataRuleName are carried but ignored by equals and hashCode, so a set
 * keeps one entry per key whatever the rule name.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Objects;

/**
 * 基础资料属性数据规则
 */
public class NewDrPrPerm implements Serializable {

    private static final long serialVersionUID = 1L;

    private String cloudId;
    private String appId;
    private String entityNumber;
    private String propKey;
    private String propEntNum;
    private Long dataRuleId;
    private String dataRuleName;

    /**
     * All five key fields must match, with nulls matching nulls. Two entries for the same propKey
     * but different propEntNum therefore stay distinct.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NewDrPrPerm)) {
            return false;
        }
        NewDrPrPerm that = (NewDrPrPerm) o;
        return Objects.equals(appId, that.appId) && Objects.equals(entityNumber, that.entityNumber)
                && Objects.equals(propKey, that.propKey) && Objects.equals(propEntNum, that.propEntNum)
                && Objects.equals(dataRuleId, that.dataRuleId);
    }

    /**
     * Mirrors the five fields of equals; when adding a key field, change both lists together.
     */
    @Override
    public int hashCode() {
        return Objects.hash(appId, entityNumber, propKey, propEntNum, dataRuleId);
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

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getPropKey() {
        return propKey;
    }

    public void setPropKey(String propKey) {
        this.propKey = propKey;
    }

    public String getPropEntNum() {
        return propEntNum;
    }

    public void setPropEntNum(String propEntNum) {
        this.propEntNum = propEntNum;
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
}
