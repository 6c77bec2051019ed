/*
 * Links a permission item on a business object in an app to a data rule. Its identity is the app
 * id, entity number, permission item id and data rule id. Because equals and hashCode use only
 * those four, two entries that differ only in cloudId or dataRuleName count as duplicates in a set
 * or as map keys.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Objects;

/**
 * 权限项数据规则
 */
public class NewDrPerm implements Serializable {

    private static final long serialVersionUID = 1L;

    private String cloudId;
    private String appId;
    private String entityNumber;
    private String permItemId;
    private Long dataRuleId;
    private String dataRuleName;

    /**
     * Null fields match null fields through Objects.equals. Because the type test uses instanceof,
     * an instance of a subclass can also compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NewDrPerm)) {
            return false;
        }
        NewDrPerm that = (NewDrPerm) o;
        return Objects.equals(appId, that.appId) && Objects.equals(entityNumber, that.entityNumber)
                && Objects.equals(permItemId, that.permItemId) && Objects.equals(dataRuleId, that.dataRuleId);
    }

    /**
     * Hashes the same four fields that equals compares, which keeps the two consistent. Changing
     * one of those fields after the object is placed in a HashSet leaves the entry filed under its
     * old hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(appId, entityNumber, permItemId, dataRuleId);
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
}
