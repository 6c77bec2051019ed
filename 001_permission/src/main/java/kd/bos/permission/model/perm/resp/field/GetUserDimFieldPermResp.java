/*
 * Serializable holder for a user's dimension field permissions as a set, null until setUdfpSet
 * stores the given set.
 */
package kd.bos.permission.model.perm.resp.field;

import java.io.Serializable;
import java.util.Set;

import kd.bos.permission.model.perm.UserDimFieldPerm;

/**
 * 用户维度字段权限
 */
public class GetUserDimFieldPermResp implements Serializable {

    private static final long serialVersionUID = 1L;

    private Set<UserDimFieldPerm> udfpSet;

    public Set<UserDimFieldPerm> getUdfpSet() {
        return udfpSet;
    }

    public void setUdfpSet(Set<UserDimFieldPerm> udfpSet) {
        this.udfpSet = udfpSet;
    }
}
