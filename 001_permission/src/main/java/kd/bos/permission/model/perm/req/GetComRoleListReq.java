/*
 * Serializable filter made of a role id set, a range set, a number, a name and a dimension type
 * id, plus the inherited checkPermAppId. The class only stores these values, and how each
 * criterion is applied is left to the code that reads it.
 */
package kd.bos.permission.model.perm.req;

import java.io.Serializable;
import java.util.Set;

/**
 * 通用角色列表查询请求
 */
public class GetComRoleListReq extends CommonReq implements Serializable {

    private static final long serialVersionUID = 1L;

    private Set<String> comRoleIdSet;
    private Set<String> queryRangeSet;
    private String number;
    private String name;
    private String dimTypeId;
    /**
     * Primitive boolean, so it defaults to false and cannot mean "not set"; a reader cannot tell
     * an explicit false from an omitted value.
     */
    private boolean enable;

    public Set<String> getComRoleIdSet() {
        return comRoleIdSet;
    }

    public void setComRoleIdSet(Set<String> comRoleIdSet) {
        this.comRoleIdSet = comRoleIdSet;
    }

    public Set<String> getQueryRangeSet() {
        return queryRangeSet;
    }

    public void setQueryRangeSet(Set<String> queryRangeSet) {
        this.queryRangeSet = queryRangeSet;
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

    public String getDimTypeId() {
        return dimTypeId;
    }

    public void setDimTypeId(String dimTypeId) {
        this.dimTypeId = dimTypeId;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
