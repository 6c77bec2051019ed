/*
 * Wraps a user's per-dimension data rule scheme assignments in one serializable list.
 */
package kd.bos.permission.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 用户分配的数据规则方案(按维度)
 */
public class AssignDataRulesInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty modifiable list; the setter replaces it by reference, and that includes
     * null.
     */
    private List<DataRulesDimAssignInfo> assignInfoList = new ArrayList<>();

    public List<DataRulesDimAssignInfo> getAssignInfoList() {
        return assignInfoList;
    }

    public void setAssignInfoList(List<DataRulesDimAssignInfo> assignInfoList) {
        this.assignInfoList = assignInfoList;
    }
}
