/*
 * Describes one business object together with the app and cloud it belongs to, giving each of the
 * three levels an id, a number and a name as strings.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;

/**
 * 业务对象(含所属应用与云)
 */
public class Entity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The nine fields form three triples of id, number and name, for cloud, app and entity. Each
     * has its own setter, so nothing keeps an app id consistent with its cloud id.
     */
    private String cloudId;
    private String cloudNumber;
    private String cloudName;
    private String appId;
    private String appNumber;
    private String appName;
    /**
     * entityId and entityNumber are separate keys. FieldPerm and SaveEntityMapInfo identify
     * objects by entity number, while DimNewDrPerm uses entityId, so code matching across these
     * types must use the same key on both sides.
     */
    private String entityId;
    private String entityNumber;
    private String entityName;

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getCloudNumber() {
        return cloudNumber;
    }

    public void setCloudNumber(String cloudNumber) {
        this.cloudNumber = cloudNumber;
    }

    public String getCloudName() {
        return cloudName;
    }

    public void setCloudName(String cloudName) {
        this.cloudName = cloudName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }
}
