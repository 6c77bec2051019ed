/*
 * Describes a business role: its id, number, name, type and remark, a set of common role
 * references held as strings, two sets of permission items and a set of isolation dimensions.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Set;

/**
 * 业务角色
 */
public class BusiRole implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private String type;
    private String remark;
    /**
     * All four sets start null, and the setters store the caller's set itself, so later changes
     * the caller makes to that set show through the getters.
     */
    private Set<String> comRoleSet;
    private Set<PermItem> bizrolePermSet;
    /**
     * bizrolePermSet and disPermSet share the element type PermItem, so how duplicates collapse in
     * them depends on PermItem's own equals and hashCode.
     */
    private Set<PermItem> disPermSet;
    /**
     * Dim declares no equals or hashCode, so dimSet keeps two Dim objects with the same id, type
     * and flag as separate entries.
     */
    private Set<Dim> dimSet;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Set<String> getComRoleSet() {
        return comRoleSet;
    }

    public void setComRoleSet(Set<String> comRoleSet) {
        this.comRoleSet = comRoleSet;
    }

    public Set<PermItem> getBizrolePermSet() {
        return bizrolePermSet;
    }

    public void setBizrolePermSet(Set<PermItem> bizrolePermSet) {
        this.bizrolePermSet = bizrolePermSet;
    }

    public Set<PermItem> getDisPermSet() {
        return disPermSet;
    }

    public void setDisPermSet(Set<PermItem> disPermSet) {
        this.disPermSet = disPermSet;
    }

    public Set<Dim> getDimSet() {
        return dimSet;
    }

    public void setDimSet(Set<Dim> dimSet) {
        this.dimSet = dimSet;
    }
}
