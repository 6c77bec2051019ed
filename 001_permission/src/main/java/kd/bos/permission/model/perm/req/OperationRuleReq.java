/*
 * Serializable query that names an app id, an entity number, an operation type and an operation
 * key, plus the checkPermAppId inherited from CommonReq. The appId here is a separate field from
 * the inherited checkPermAppId, so setting one does not set the other.
 */
package kd.bos.permission.model.perm.req;

import java.io.Serializable;

/**
 * 特殊数据权限(操作规则)查询请求
 */
public class OperationRuleReq extends CommonReq implements Serializable {

    private static final long serialVersionUID = 1L;

    private String appId;
    private String entityNum;
    private String operationType;
    private String operationKey;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }
}
