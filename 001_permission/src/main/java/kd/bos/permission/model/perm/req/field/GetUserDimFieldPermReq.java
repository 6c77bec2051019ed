/*
 * Serializable query built from six sets, userIdSet, appIdSet, entityNumSet, dimTypeSet, dimIdSet
 * and fieldNameSet, plus a single Long singleBizRoleId and an Integer returnType. Values arrive
 * either through the eight-argument constructor or through setters. The class keeps every
 * reference as given and performs no checks. userIdSet and dimIdSet hold Long values; the other
 * four sets hold strings.
 */
package kd.bos.permission.model.perm.req.field;

import java.io.Serializable;
import java.util.Set;

/**
 * 用户维度字段权限查询条件
 */
public class GetUserDimFieldPermReq implements Serializable {

    private static final long serialVersionUID = 1L;

    private Set<Long> userIdSet;
    private Set<String> appIdSet;
    private Set<String> entityNumSet;
    private Set<String> dimTypeSet;
    private Set<Long> dimIdSet;
    private Set<String> fieldNameSet;
    /**
     * A single boxed id rather than a set, so it may be null.
     */
    private Long singleBizRoleId;
    /**
     * Boxed Integer, so it can be null as well as any int value; what each number means is decided
     * by the code that reads it.
     */
    private Integer returnType;

    public GetUserDimFieldPermReq() {
    }

    /**
     * The parameters follow the field order, from userIdSet first to returnType last. Swapping the
     * adjacent Set<String> arguments appIdSet, entityNumSet and dimTypeSet still compiles, so
     * callers must keep this order.
     */
    public GetUserDimFieldPermReq(Set<Long> userIdSet, Set<String> appIdSet, Set<String> entityNumSet, Set<String> dimTypeSet, Set<Long> dimIdSet, Set<String> fieldNameSet, Long singleBizRoleId, Integer returnType) {
        this.userIdSet = userIdSet;
        this.appIdSet = appIdSet;
        this.entityNumSet = entityNumSet;
        this.dimTypeSet = dimTypeSet;
        this.dimIdSet = dimIdSet;
        this.fieldNameSet = fieldNameSet;
        this.singleBizRoleId = singleBizRoleId;
        this.returnType = returnType;
    }

    public Set<Long> getUserIdSet() {
        return userIdSet;
    }

    public void setUserIdSet(Set<Long> userIdSet) {
        this.userIdSet = userIdSet;
    }

    public Set<String> getAppIdSet() {
        return appIdSet;
    }

    public void setAppIdSet(Set<String> appIdSet) {
        this.appIdSet = appIdSet;
    }

    public Set<String> getEntityNumSet() {
        return entityNumSet;
    }

    public void setEntityNumSet(Set<String> entityNumSet) {
        this.entityNumSet = entityNumSet;
    }

    public Set<String> getDimTypeSet() {
        return dimTypeSet;
    }

    public void setDimTypeSet(Set<String> dimTypeSet) {
        this.dimTypeSet = dimTypeSet;
    }

    public Set<Long> getDimIdSet() {
        return dimIdSet;
    }

    public void setDimIdSet(Set<Long> dimIdSet) {
        this.dimIdSet = dimIdSet;
    }

    public Set<String> getFieldNameSet() {
        return fieldNameSet;
    }

    public void setFieldNameSet(Set<String> fieldNameSet) {
        this.fieldNameSet = fieldNameSet;
    }

    public Long getSingleBizRoleId() {
        return singleBizRoleId;
    }

    public void setSingleBizRoleId(Long singleBizRoleId) {
        this.singleBizRoleId = singleBizRoleId;
    }

    public Integer getReturnType() {
        return returnType;
    }

    public void setReturnType(Integer returnType) {
        this.returnType = returnType;
    }
}
