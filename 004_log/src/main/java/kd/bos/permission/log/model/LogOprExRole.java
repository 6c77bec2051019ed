/*
 * Describes one role the operator holds, by id, number, name and remark, and diffs two such lists
 * into deletions and additions. Role identity is roleId alone. A role whose number, name or remark
 * changed but whose id did not is equal to its old entry.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.enums.EnumsDataChangeType;
import kd.bos.permission.cache.model.DataChangeType;

/**
 * 操作者所有的角色
 */
public class LogOprExRole extends DataChangeType implements Serializable {

    private static final long serialVersionUID = -6998735913296434253L;

    /**
     * The only field that equals and hashCode read; two entries with a null roleId are equal.
     */
    private String roleId;

    /**
     * 角色编码
     */
    private String roleNumber;

    /**
     * 角色名称
     */
    private String roleName;

    /**
     * 角色说明
     */
    private String roleRemark;

    public LogOprExRole() {
    }

    public LogOprExRole(String roleId, String roleNumber, String roleName, String roleRemark) {
        this.roleId = roleId;
        this.roleNumber = roleNumber;
        this.roleName = roleName;
        this.roleRemark = roleRemark;
    }

    /**
     * Deletions get the getDel label joined to the getExRole label as operation text, and
     * additions get the getAdd label. Deletions come first in the result.
     */
    public static List<LogOprExRole> logCompare(List<LogOprExRole> preList, List<LogOprExRole> afterList) {
        List<LogOprExRole> delList = ListUtil.removeAll(preList, afterList);
        List<LogOprExRole> addList = ListUtil.removeAll(afterList, preList);
        delList.stream().forEach(loer -> {
            loer.setOpDesc(ConstantsHelper.getDel() + ConstantsHelper.getExRole());
            loer.setDataChangeType(EnumsDataChangeType.DEL);
            loer.setDataChangeTypeDesc(ConstantsHelper.getDel());
        });
        addList.stream().forEach(loer -> {
            loer.setOpDesc(ConstantsHelper.getAdd() + ConstantsHelper.getExRole());
            loer.setDataChangeType(EnumsDataChangeType.ADD);
            loer.setDataChangeTypeDesc(ConstantsHelper.getAdd());
        });
        delList.addAll(addList);
        return delList;
    }

    /**
     * Requires an exact class match, so an instance of a subclass never equals a LogOprExRole.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        LogOprExRole that = (LogOprExRole) o;
        return Objects.equals(this.roleId, that.roleId);
    }

    /**
     * Hashes roleId alone, which keeps it consistent with equals.
     */
    @Override
    public int hashCode() {
        return Objects.hash(roleId);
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

    public String getRoleRemark() {
        return roleRemark;
    }

    public void setRoleRemark(String roleRemark) {
        this.roleRemark = roleRemark;
    }
}
