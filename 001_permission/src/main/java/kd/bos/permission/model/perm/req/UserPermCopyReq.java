/*
 * Serializable request naming one source user, a list of target users and four independent copy
 * flags, plus the inherited checkPermAppId. The flags are read through methods with the same names
 * as the fields, such as copyUserPerm(), rather than through is-prefixed getters, while their
 * setters use the usual set prefix.
 */
package kd.bos.permission.model.perm.req;

import java.io.Serializable;
import java.util.List;

/**
 * 复制用户权限请求: 源用户、目标用户及要复制的权限种类
 */
public class UserPermCopyReq extends CommonReq implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long sourceUserId;
    /**
     * A List, so the order of the target ids and any duplicate ids are kept as given.
     */
    private List<Long> targetUserIds;
    /**
     * All four flags are primitive booleans, so each starts as false until a setter turns it on.
     */
    private boolean copyUserPerm;
    private boolean copyRole;
    private boolean copyBizRole;
    private boolean copyDisFuncPerm;

    public boolean copyUserPerm() {
        return copyUserPerm;
    }

    public boolean copyRole() {
        return copyRole;
    }

    public boolean copyBizRole() {
        return copyBizRole;
    }

    public boolean copyDisFuncPerm() {
        return copyDisFuncPerm;
    }

    public Long getSourceUserId() {
        return sourceUserId;
    }

    public void setSourceUserId(Long sourceUserId) {
        this.sourceUserId = sourceUserId;
    }

    public List<Long> getTargetUserIds() {
        return targetUserIds;
    }

    public void setTargetUserIds(List<Long> targetUserIds) {
        this.targetUserIds = targetUserIds;
    }

    public void setCopyUserPerm(boolean copyUserPerm) {
        this.copyUserPerm = copyUserPerm;
    }

    public void setCopyRole(boolean copyRole) {
        this.copyRole = copyRole;
    }

    public void setCopyBizRole(boolean copyBizRole) {
        this.copyBizRole = copyBizRole;
    }

    public void setCopyDisFuncPerm(boolean copyDisFuncPerm) {
        this.copyDisFuncPerm = copyDisFuncPerm;
    }
}
