/*
 * Holds a common role included in a business role, with its enable flag, and logCompare turns
 * before and after lists into DEL, ADD and UPDATE records keyed by role id. Both lists are indexed
 * into maps by id, so each lookup is a hash access; mark writes the op text, change type and its
 * description onto the record it is given. Only the enable flag is checked for updates, so number
 * and name changes produce no record.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.enums.EnumsDataChangeType;
import kd.bos.permission.cache.model.DataChangeType;

/**
 * 业务角色包含的通用角色
 */
public class LogCommonRole extends DataChangeType implements Serializable {

    private static final long serialVersionUID = 6930414725386402951L;

    private String roleId;

    private String roleNumber;

    private String roleName;

    /** 是否启用："1" 启用，"0" 禁用 */
    private String enable;

    /**
     * Display text for the enable flag; read by neither logCompare nor equals.
     */
    private String enableDesc;

    /**
     * Removed roles (DEL) first, then added roles (ADD), then roles whose enable flag changed
     * (UPDATE, carrying the after values). Null lists count as empty.
     */
    public static List<LogCommonRole> logCompare(List<LogCommonRole> preList, List<LogCommonRole> afterList) {
        List<LogCommonRole> pre = preList == null ? new ArrayList<>(0) : preList;
        List<LogCommonRole> after = afterList == null ? new ArrayList<>(0) : afterList;
        // On a duplicate role id the first element is kept in the map.
        Map<String, LogCommonRole> preMap = pre.stream().collect(Collectors.toMap(LogCommonRole::getRoleId,
                Function.identity(), (a, b) -> a));
        Map<String, LogCommonRole> afterMap = after.stream().collect(Collectors.toMap(LogCommonRole::getRoleId,
                Function.identity(), (a, b) -> a));
        List<LogCommonRole> result = new ArrayList<>(8);
        List<LogCommonRole> updateList = new ArrayList<>(8);
        // Iterates the list, not the map, so a duplicated id missing from after yields one DEL per
        // duplicate.
        for (LogCommonRole one : pre) {
            if (!afterMap.containsKey(one.getRoleId())) {
                result.add(mark(one, EnumsDataChangeType.DEL, ConstantsHelper.getDel()));
            }
        }
        for (LogCommonRole one : after) {
            LogCommonRole old = preMap.get(one.getRoleId());
            if (old == null) {
                result.add(mark(one, EnumsDataChangeType.ADD, ConstantsHelper.getAdd()));
            } else if (!Objects.equals(old.getEnable(), one.getEnable())) {
                updateList.add(mark(one, EnumsDataChangeType.UPDATE, ConstantsHelper.getUpdate()));
            }
        }
        // Updates are collected apart so they come after all deletions and additions.
        result.addAll(updateList);
        return result;
    }

    /**
     * Changes and returns the same object, so records in the caller's lists are relabelled, not
     * copied.
     */
    private static LogCommonRole mark(LogCommonRole one, EnumsDataChangeType type, String typeDesc) {
        one.setOpDesc(typeDesc + ConstantsHelper.getCommonRole());
        one.setDataChangeType(type);
        one.setDataChangeTypeDesc(typeDesc);
        return one;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        return Objects.equals(roleId, ((LogCommonRole) o).roleId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(roleId);
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleNumber() {
        return roleNumber;
    }

    public void setRoleNumber(String roleNumber) {
        this.roleNumber = roleNumber;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public String getEnableDesc() {
        return enableDesc;
    }

    public void setEnableDesc(String enableDesc) {
        this.enableDesc = enableDesc;
    }
}
