/*
 * Serializable holder for every permission of one business role: function and dis permission
 * items, field permissions and the two kinds of data rule permission, each kept as a set. Fields
 * stay null until set, and each setter keeps the caller's set itself, so later changes to that set
 * show through the getter.
 */
package kd.bos.permission.model.perm.resp;

import java.io.Serializable;
import java.util.Set;

import kd.bos.permission.model.perm.FieldPerm;
import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.permission.model.perm.NewDrPrPerm;
import kd.bos.permission.model.perm.PermItem;

/**
 * 业务角色的全部权限
 */
public class GetBusiRoleAllPermResp implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * funcPermSet and disPermSet share the PermItem type; only the field they sit in tells their
     * entries apart.
     */
    private Set<PermItem> funcPermSet;
    private Set<PermItem> disPermSet;
    private Set<FieldPerm> fieldPermSet;
    /**
     * These are the same two set types that GetBusiRoleDataRuleResp carries on its own.
     */
    private Set<NewDrPerm> newDrPermSet;
    private Set<NewDrPrPerm> newDrPrPermSet;

    public Set<PermItem> getFuncPermSet() {
        return funcPermSet;
    }

    public void setFuncPermSet(Set<PermItem> funcPermSet) {
        this.funcPermSet = funcPermSet;
    }

    public Set<PermItem> getDisPermSet() {
        return disPermSet;
    }

    public void setDisPermSet(Set<PermItem> disPermSet) {
        this.disPermSet = disPermSet;
    }

    public Set<FieldPerm> getFieldPermSet() {
        return fieldPermSet;
    }

    public void setFieldPermSet(Set<FieldPerm> fieldPermSet) {
        this.fieldPermSet = fieldPermSet;
    }

    public Set<NewDrPerm> getNewDrPermSet() {
        return newDrPermSet;
    }

    public void setNewDrPermSet(Set<NewDrPerm> newDrPermSet) {
        this.newDrPermSet = newDrPermSet;
    }

    public Set<NewDrPrPerm> getNewDrPrPermSet() {
        return newDrPrPermSet;
    }

    public void setNewDrPrPermSet(Set<NewDrPrPerm> newDrPrPermSet) {
        this.newDrPrPermSet = newDrPrPermSet;
    }
}
