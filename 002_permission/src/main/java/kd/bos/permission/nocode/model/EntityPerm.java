/*
 * Groups a role's permission on one no-code form: permission items keyed by their id, and one data
 * rule. The map starts empty and has no setter, so it is filled through getPermItemMap. The data
 * rule starts as a new ALL rule and can be replaced.
 */
package kd.bos.permission.nocode.model;

import java.util.HashMap;
import java.util.Map;

/**
 * 角色在一张无代码单据上的权限：权限项（含无权限字段）与数据规则
 */
public class EntityPerm {

    private String entityId;
    private String entityNumber;
    /** key：权限项ID */
    private Map<String, PermItem> permItemMap = new HashMap<>();
    private DataRule dataRule = new DataRule();

    public EntityPerm(String entityId, String entityNumber) {
        this.entityId = entityId;
        this.entityNumber = entityNumber;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public Map<String, PermItem> getPermItemMap() {
        return permItemMap;
    }

    public DataRule getDataRule() {
        return dataRule;
    }

    public void setDataRule(DataRule dataRule) {
        this.dataRule = dataRule;
    }

    @Override
    public String toString() {
        return entityNumber + ": permItems=" + permItemMap.values() + ", dataRule=[" + dataRule + "]";
    }
}
