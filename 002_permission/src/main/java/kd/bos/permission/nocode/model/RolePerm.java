/*
 * A role plus what it grants: the org and user ids it is assigned to and a per-entity permission
 * map, all created empty and handed out live for callers to fill.
 */
package kd.bos.permission.nocode.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 无代码角色及其权限：授权范围（组织、用户）与各单据的权限
 */
public class RolePerm extends Role {

    /**
     * Hash sets, so adding the same org or user id twice keeps one entry.
     */
    private Set<Long> assignOrgIds = new HashSet<>();
    private Set<Long> assignUserIds = new HashSet<>();
    /** key：单据编码 */
    private Map<String, EntityPerm> entityNumberPermMap = new HashMap<>();

    public Set<Long> getAssignOrgIds() {
        return assignOrgIds;
    }

    public Set<Long> getAssignUserIds() {
        return assignUserIds;
    }

    public Map<String, EntityPerm> getEntityNumberPermMap() {
        return entityNumberPermMap;
    }

    @Override
    public String toString() {
        return super.toString() + ", orgs=" + assignOrgIds + ", users=" + assignUserIds + ", entities="
                + entityNumberPermMap.keySet();
    }
}
