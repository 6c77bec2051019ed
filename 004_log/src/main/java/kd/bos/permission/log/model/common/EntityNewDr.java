/*
 * Serializable record of an entity together with a data rule. It also carries before and after
 * rule ids and names that describe a rule change. Identity is Entity equality plus the current
 * rule id and name. The before and after fields are not compared, so two records that differ only
 * there are equal and collapse into one in a set. EntityNewDrPr and PermItemNewDr build on this
 * equality.
 */
package kd.bos.permission.log.model.common;

import java.io.Serializable;
import java.util.Objects;

/**
 * 实体+新数据规则对象
 */
public class EntityNewDr extends Entity implements Serializable {

    private static final long serialVersionUID = 583538124203069790L;

    /**
     * 数据规则id
     */
    private Long dataRuleId;

    /**
     * 数据规则名称
     */
    private String dataRuleName;

    /**
     * 前数据规则id
     */
    private Long preDataRuleId;

    /**
     * 前数据规则名称
     */
    private String preDataRuleName;

    /**
     * 后数据规则id
     */
    private Long afterDataRuleId;

    /**
     * 后数据规则名称
     */
    private String afterDataRuleName;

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
        EntityNewDr that = (EntityNewDr) o;
        // The rule name is compared along with the id, so the same rule id under a different name
        // counts as a different record.
        return Objects.equals(dataRuleId, that.dataRuleId)
                && Objects.equals(dataRuleName, that.dataRuleName);
    }

    @Override
    public int hashCode() {
        // Hashes the parent with the current rule id and name only, matching equals.
        return Objects.hash(super.hashCode(), dataRuleId, dataRuleName);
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

    /**
     * The before/after pairs are carried data only; nothing in this class ties them to dataRuleId
     * or checks that they are consistent.
     */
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
