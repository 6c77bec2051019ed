/*
 * Holds one operation's log record as plain string fields and defines value equality over them, so
 * that two snapshots of the same operation can be told apart. equals defers to the Entity
 * superclass first and then checks each own field. It compares ruleText through
 * PermFilterConditionUtil.compareFilterCondition rather than by plain string equality. hashCode
 * mixes the superclass hash with all ten own fields. Every field is set through a setter with no
 * check on its value.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.Objects;

import kd.bos.permission.log.model.common.Entity;
import kd.bos.permission.util.PermFilterConditionUtil;

/**
 * <p>Description:操作log</p>
 *
 */
public class LogOprInfo extends Entity implements Serializable {


	private static final long serialVersionUID = 5731934280001595422L;
	private String name;
    private String operation;
    private String operationKey;
    private String operationType;
    private String publicYesOrNo;
    private String presetYesOrNo;
    private String ruleText;
    private String objenabled;
    private String operationRuleObjId;
    /**
     * Kept as a String, so equals compares creation times by their text, not as time values.
     */
    private String createTime;

    /**
     * Equality needs the exact same runtime class, equal Entity state and matching own fields, so
     * a subclass instance never equals a LogOprInfo even when it holds the same values.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Entity's equals runs before the field checks, so whatever state the superclass compares
        // must also match.
        if (!super.equals(o)) {
            return false;
        }
        LogOprInfo that = (LogOprInfo) o;
        // Nine fields use Objects.equals, where two nulls count as equal and a null against a
        // value does not. ruleText alone is judged by
        // PermFilterConditionUtil.compareFilterCondition, so two rule texts that differ as strings
        // can still count as equal when that helper returns true.
        return Objects.equals(name, that.name) &&
                Objects.equals(operation, that.operation) &&
                Objects.equals(operationKey, that.operationKey) &&
                Objects.equals(operationType, that.operationType) &&
                Objects.equals(publicYesOrNo, that.publicYesOrNo) &&
                Objects.equals(presetYesOrNo, that.presetYesOrNo) &&
                PermFilterConditionUtil.compareFilterCondition(ruleText, that.ruleText) &&
                Objects.equals(objenabled, that.objenabled) &&
                Objects.equals(operationRuleObjId, that.operationRuleObjId) &&
                Objects.equals(createTime, that.createTime);
    }

    /**
     * Combines super.hashCode() with every own field through Objects.hash, which accepts nulls.
     * Changing any field after the object is placed in a hash set or map changes its hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(
                super.hashCode(),
                name,
                operation,
                operationKey,
                operationType,
                publicYesOrNo,
                presetYesOrNo,
                ruleText,
                objenabled,
                operationRuleObjId,
                createTime);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public String getPublicYesOrNo() {
        return publicYesOrNo;
    }

    public void setPublicYesOrNo(String publicYesOrNo) {
        this.publicYesOrNo = publicYesOrNo;
    }

    public String getPresetYesOrNo() {
        return presetYesOrNo;
    }

    public void setPresetYesOrNo(String presetYesOrNo) {
        this.presetYesOrNo = presetYesOrNo;
    }

    public String getRuleText() {
        return ruleText;
    }

    public void setRuleText(String ruleText) {
        this.ruleText = ruleText;
    }

    public String getObjenabled() {
        return objenabled;
    }

    public void setObjenabled(String objenabled) {
        this.objenabled = objenabled;
    }

    public String getOperationRuleObjId() {
        return operationRuleObjId;
    }

    public void setOperationRuleObjId(String operationRuleObjId) {
        this.operationRuleObjId = operationRuleObjId;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
}
