/*
 * Pairs a flag saying whether any grant includes subordinates with a map from permission item key
 * to a set of dimension strings. The constructor and setter store the map reference as passed. The
 * empty constructor leaves the map null and the flag false.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * 权限项与其授权维度(含是否包含下级)的汇总: key 为 "appId@@entityTypeId@@permItemId"
 */
public class PermLevelHash implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean hasIncludeSub;
    private Map<String, Set<String>> funcDimMap;

    public PermLevelHash() {
    }

    public PermLevelHash(boolean hasIncludeSub, Map<String, Set<String>> funcDimMap) {
        this.hasIncludeSub = hasIncludeSub;
        this.funcDimMap = funcDimMap;
    }

    public boolean isHasIncludeSub() {
        return hasIncludeSub;
    }

    public void setHasIncludeSub(boolean hasIncludeSub) {
        this.hasIncludeSub = hasIncludeSub;
    }

    public Map<String, Set<String>> getFuncDimMap() {
        return funcDimMap;
    }

    public void setFuncDimMap(Map<String, Set<String>> funcDimMap) {
        this.funcDimMap = funcDimMap;
    }
}
