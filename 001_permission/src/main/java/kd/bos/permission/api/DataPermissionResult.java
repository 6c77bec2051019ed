package kd.bos.permission.api;

import java.io.Serializable;
import java.util.List;

/**
 * The data rules that apply to a user in an org (granted directly or through roles).
 */
public class DataPermissionResult implements Serializable {

    private static final long serialVersionUID = -1923017364563437640L;
    /**
     * Null until set; the getter returns this same list, not a copy.
     */
    private List<DataRule> dataRules;

    public List<DataRule> getDataRules() {
        return dataRules;
    }

    public void setDataRules(List<DataRule> dataRules) {
        this.dataRules = dataRules;
    }
}
