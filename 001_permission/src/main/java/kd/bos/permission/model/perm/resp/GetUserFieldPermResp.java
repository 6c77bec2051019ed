/*
 * Serializable holder for a user's directly granted field permissions as one list.
 */
package kd.bos.permission.model.perm.resp;

import java.io.Serializable;
import java.util.List;

import kd.bos.permission.model.perm.UserFieldPerm;

/**
 * 用户直授的字段权限
 */
public class GetUserFieldPermResp implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<UserFieldPerm> fieldPerms;

    /**
     * Leaves fieldPerms null until setFieldPerms is called.
     */
    public GetUserFieldPermResp() {
    }

    /**
     * Stores the caller's list itself, without copying it.
     */
    public GetUserFieldPermResp(List<UserFieldPerm> fieldPerms) {
        this.fieldPerms = fieldPerms;
    }

    public List<UserFieldPerm> getFieldPerms() {
        return fieldPerms;
    }

    public void setFieldPerms(List<UserFieldPerm> fieldPerms) {
        this.fieldPerms = fieldPerms;
    }
}
