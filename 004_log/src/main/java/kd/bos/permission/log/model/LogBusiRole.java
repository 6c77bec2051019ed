/*
 * Holds one business role assigned to a user, and logCompare turns a before and after list into
 * change records labelled DEL or ADD, with operation text built from ConstantsHelper. Identity is
 * the role id alone, which equals and hashCode both use.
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
 * 用户分配的业务角色
 */
public class LogBusiRole extends DataChangeType implements Serializable {

    private static final long serialVersionUID = -2291867370518722418L;

    /**
     * The only field that takes part in equality; number and name are display text.
     */
    private String bizRoleId;

    private String bizRoleNumber;

    private String bizRoleName;

    /**
     * Roles only in preList are marked DEL and come first, then roles only in afterList marked
     * ADD. Matching is by business role id.
     */
    public static List<LogBusiRole> logCompare(List<LogBusiRole> preList, List<LogBusiRole> afterList) {
        List<LogBusiRole> delList = ListUtil.removeAll(preList, afterList);
        List<LogBusiRole> addList = ListUtil.removeAll(afterList, preList);
        delList.forEach(lbr -> {
            // The op text is the delete label followed by the business-role label; the change-type
            // description holds the delete label alone.
            lbr.setOpDesc(ConstantsHelper.getDel() + ConstantsHelper.getBusiRole());
            lbr.setDataChangeType(EnumsDataChangeType.DEL);
            lbr.setDataChangeTypeDesc(ConstantsHelper.getDel());
        });
        addList.forEach(lbr -> {
            lbr.setOpDesc(ConstantsHelper.getAdd() + ConstantsHelper.getBusiRole());
            lbr.setDataChangeType(EnumsDataChangeType.ADD);
            lbr.setDataChangeTypeDesc(ConstantsHelper.getAdd());
        });
        delList.addAll(addList);
        return delList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing classes exactly means a subclass instance never equals a LogBusiRole, even
        // with the same id.
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        // Two roles with different names or numbers but one id are equal; two null ids are also
        // equal.
        return Objects.equals(bizRoleId, ((LogBusiRole) o).bizRoleId);
    }

    @Override
    public int hashCode() {
        // Hashes the id only, matching equals so hashed collections group records by id.
        return Objects.hashCode(bizRoleId);
    }

    public String getBizRoleId() {
        return bizRoleId;
    }

    public void setBizRoleId(String bizRoleId) {
        this.bizRoleId = bizRoleId;
    }

    public String getBizRoleNumber() {
        return bizRoleNumber;
    }

    public void setBizRoleNumber(String bizRoleNumber) {
        this.bizRoleNumber = bizRoleNumber;
    }

    public String getBizRoleName() {
        return bizRoleName;
    }

    public void setBizRoleName(String bizRoleName) {
        this.bizRoleName = bizRoleName;
    }
}
