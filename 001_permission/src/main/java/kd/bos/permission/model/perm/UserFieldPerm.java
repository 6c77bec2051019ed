/*
 * Groups the FieldPerm entries granted to one user under one dimension, with a primitive
 * includeSub flag that defaults to false. The set is stored and returned by reference. Which
 * entries count as duplicates depends on the set implementation the caller supplies and on
 * FieldPerm's equality.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Set;

/**
 * 用户在维度下直授的字段权限
 */
public class UserFieldPerm implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long userId;
    private Long dimId;
    private boolean includeSub;
    private Set<FieldPerm> fieldPermSet;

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

    public Set<FieldPerm> getFieldPermSet() {
        return fieldPermSet;
    }

    public void setFieldPermSet(Set<FieldPerm> fieldPermSet) {
        this.fieldPermSet = fieldPermSet;
    }
}
