/*
 * Holds the inputs of a person query: an organization id, a user id, a PersonQueryType, a flag for
 * querying superiors, two lists of ids and an error message, stored without any checks.
 */
package kd.bos.permission.model;

import java.io.Serializable;
import java.util.List;

/**
 * 人员查询参数
 */
public class PersonQueryParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The ids are primitive longs, so they read 0 until set, and an unset id cannot be told apart
     * from an id of 0; queryType stays null until set.
     */
    private long orgId;
    private long userId;
    private PersonQueryType queryType;
    private boolean querySuperior;
    /**
     * The id lists are not created here, so they stay null until a setter runs, and the setters
     * keep the caller's list object itself rather than a copy.
     */
    private List<Long> breakOrgIds;
    private List<Long> breakUserIds;
    private String errorMsg;

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public PersonQueryType getQueryType() {
        return queryType;
    }

    public void setQueryType(PersonQueryType queryType) {
        this.queryType = queryType;
    }

    public boolean isQuerySuperior() {
        return querySuperior;
    }

    public void setQuerySuperior(boolean querySuperior) {
        this.querySuperior = querySuperior;
    }

    public List<Long> getBreakOrgIds() {
        return breakOrgIds;
    }

    public void setBreakOrgIds(List<Long> breakOrgIds) {
        this.breakOrgIds = breakOrgIds;
    }

    public List<Long> getBreakUserIds() {
        return breakUserIds;
    }

    public void setBreakUserIds(List<Long> breakUserIds) {
        this.breakUserIds = breakUserIds;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
