package kd.bos.permission.api;

import java.io.Serializable;
import java.util.Map;

/**
 * One data rule (filter JSON) with the dimension objects it applies to (id -> include sub).
 */
public class DataRuleSingleResult implements Serializable {

    private static final long serialVersionUID = -2330865726604473718L;
    private String filterJson;
    /**
     * Dimension object id to whether its sub objects count too; null until set, and the getter
     * hands out the map itself.
     */
    private Map<Long, Boolean> dimObjIncludeSubInfo;

    public String getFilterJson() {
        return filterJson;
    }

    public void setFilterJson(String filterJson) {
        this.filterJson = filterJson;
    }

    public Map<Long, Boolean> getDimObjIncludeSubInfo() {
        return dimObjIncludeSubInfo;
    }

    public void setDimObjIncludeSubInfo(Map<Long, Boolean> dimObjIncludeSubInfo) {
        this.dimObjIncludeSubInfo = dimObjIncludeSubInfo;
    }
}
