/*
 * Serializable request with one user id and two string sets, modelTypeSet and cloudIdSet. It is
 * filled either by the three-argument constructor or by setters.
 */
package kd.bos.permission.model.perm.req.user;

import java.io.Serializable;
import java.util.Set;

/**
 * 用户可用业务对象查询请求
 */
public class GetUsableEntitiesInfoReq implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long userId;
    private Set<String> modelTypeSet;
    private Set<String> cloudIdSet;

    /**
     * Leaves userId and both sets null.
     */
    public GetUsableEntitiesInfoReq() {
    }

    public GetUsableEntitiesInfoReq(Long userId, Set<String> modelTypeSet, Set<String> cloudIdSet) {
        this.userId = userId;
        this.modelTypeSet = modelTypeSet;
        // Both sets are stored by reference, not copied, so changes the caller makes to them later
        // are visible through the getters.
        this.cloudIdSet = cloudIdSet;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Set<String> getModelTypeSet() {
        return modelTypeSet;
    }

    public void setModelTypeSet(Set<String> modelTypeSet) {
        this.modelTypeSet = modelTypeSet;
    }

    public Set<String> getCloudIdSet() {
        return cloudIdSet;
    }

    public void setCloudIdSet(Set<String> cloudIdSet) {
        this.cloudIdSet = cloudIdSet;
    }
}
