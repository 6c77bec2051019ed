/*
 * Serializable holder for one list of UserFuncPerm entries; the list's meaning comes from the call
 * that fills it.
 */
package kd.bos.permission.model.perm.resp;

import java.io.Serializable;
import java.util.List;

import kd.bos.permission.model.perm.UserFuncPerm;

/**
 * 用户直授(或禁用)的功能权限
 */
public class GetUserFuncPermResp implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<UserFuncPerm> funcPerms;

    /**
     * Leaves funcPerms null until it is set.
     */
    public GetUserFuncPermResp() {
    }

    /**
     * Stores the caller's list itself, without copying it.
     */
    public GetUserFuncPermResp(List<UserFuncPerm> funcPerms) {
        this.funcPerms = funcPerms;
    }

    public List<UserFuncPerm> getFuncPerms() {
        return funcPerms;
    }

    public void setFuncPerms(List<UserFuncPerm> funcPerms) {
        this.funcPerms = funcPerms;
    }
}
