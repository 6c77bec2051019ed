/*
 * Groups PermItem entries for one user under one dimension, with a primitive includeSub flag that
 * defaults to false. PermItem equality uses app, entity and item id, so a HashSet here holds each
 * item once even when two copies differ in name or number.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Set;

/**
 * 用户在维度下直授(或禁用)的功能权限
 */
public class UserFuncPerm implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long userId;
    private Long dimId;
    private boolean includeSub;
    private Set<PermItem> funcPermSet;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public boolean isIncludeSub() {
        return includeSub;
    }

    public void setIncludeSub(boolean includeSub) {
        this.includeSub = includeSub;
    }

    public Set<PermItem> getFuncPermSet() {
        return funcPermSet;
    }

    public void setFuncPermSet(Set<PermItem> funcPermSet) {
        this.funcPermSet = funcPermSet;
    }
}
