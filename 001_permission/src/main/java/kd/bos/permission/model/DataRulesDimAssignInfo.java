/*
 * Pairs one dimension, given by a type and a type number, with that dimension's objects and the
 * data rule scheme assigned there.
 */
package kd.bos.permission.model;

import java.io.Serializable;
import java.util.Map;

/**
 * 数据规则方案在某维度下的分配信息
 */
public class DataRulesDimAssignInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dimType;
    private String dimTypeNum;
    /**
     * Keyed by dimension object id with a Boolean for each object. Unlike the list fields in these
     * models it starts null, so read it with a null check.
     */
    private Map<Long, Boolean> dimObjInfo;
    private DataRulesInfo dataRulesInfo;

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public String getDimTypeNum() {
        return dimTypeNum;
    }

    public void setDimTypeNum(String dimTypeNum) {
        this.dimTypeNum = dimTypeNum;
    }

    public Map<Long, Boolean> getDimObjInfo() {
        return dimObjInfo;
    }

    public void setDimObjInfo(Map<Long, Boolean> dimObjInfo) {
        this.dimObjInfo = dimObjInfo;
    }

    public DataRulesInfo getDataRulesInfo() {
        return dataRulesInfo;
    }

    public void setDataRulesInfo(DataRulesInfo dataRulesInfo) {
        this.dataRulesInfo = dataRulesInfo;
    }
}
