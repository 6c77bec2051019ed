/*
 * Serializable request holding only a set of app ids, which is set and read through plain
 * accessors and stored by reference.
 */
package kd.bos.permission.model.perm.req.app;

import java.io.Serializable;
import java.util.Set;

/**
 * 扩展应用与原应用关系查询请求
 */
public class GetExtAppAndOrgnlAppRelReq implements Serializable {

    private static final long serialVersionUID = 1L;

    private Set<String> appIdSet;

    public Set<String> getAppIdSet() {
        return appIdSet;
    }

    public void setAppIdSet(Set<String> appIdSet) {
        this.appIdSet = appIdSet;
    }
}
