/*
 * Describes one business object in a batch permission check: its id plus its main and assist
 * dimension organization ids.
 */
package kd.bos.permission.model;

import java.io.Serializable;

/**
 * 批量校验权限的维度对象参数: 业务数据id及其主/辅维度组织
 */
public class CheckDimObjParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Typed as Object so ids of any type fit; compare it with equals, not by reference.
     */
    private Object id;
    private Long dimensionOrg;
    private Long assistDimensionOrg;

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public Long getDimensionOrg() {
        return dimensionOrg;
    }

    public void setDimensionOrg(Long dimensionOrg) {
        this.dimensionOrg = dimensionOrg;
    }

    public Long getAssistDimensionOrg() {
        return assistDimensionOrg;
    }

    public void setAssistDimensionOrg(Long assistDimensionOrg) {
        this.assistDimensionOrg = assistDimensionOrg;
    }
}
