/*
 * Serializable holder for a list of operation rules, filled either through the constructor or
 * through setOperationRules.
 */
package kd.bos.permission.model.perm.resp;

import java.io.Serializable;
import java.util.List;

import kd.bos.permission.model.perm.OperationRule;

/**
 * 特殊数据权限(操作规则)
 */
public class GetOperationRuleResp implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<OperationRule> operationRules;

    /**
     * Leaves operationRules null until it is set.
     */
    public GetOperationRuleResp() {
    }

    /**
     * Keeps the caller's list itself rather than a copy.
     */
    public GetOperationRuleResp(List<OperationRule> operationRules) {
        this.operationRules = operationRules;
    }

    public List<OperationRule> getOperationRules() {
        return operationRules;
    }

    public void setOperationRules(List<OperationRule> operationRules) {
        this.operationRules = operationRules;
    }
}
