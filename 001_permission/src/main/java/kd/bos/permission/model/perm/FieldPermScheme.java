/*
 * Holds one field permission scheme as a serializable bean. It carries an identifying number and
 * name, the cloud, app and business object the scheme is scoped to, several control settings,
 * audit fields, and the FieldPerm entries the scheme carries. Every method is a plain getter or
 * setter over a private field, with no validation or copying, so the list passed to
 * setFieldPermList is the same list getFieldPermList later returns. UserFieldPermScheme extends
 * this class to attach a user and a dimension to the same scheme data.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.List;

import kd.bos.permission.cache.model.DataChangeType;

/**
 * 字段权限方案
 */
public class FieldPermScheme extends DataChangeType implements Serializable {

    /**
     * Explicit version id, so Java serialization does not derive one from the class shape; it has
     * to stay the same for previously serialized instances to keep reading.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Boxed Long, so it can be null; compare ids with equals rather than ==, since boxed Longs
     * outside the small cached range are distinct objects.
     */
    private Long id;
    private String number;
    private String name;
    private String fieldFrom;
    /**
     * sensitive, enable and system are flags kept as strings rather than booleans. Their accepted
     * values are set by whoever fills the bean and are not checked here.
     */
    private String sensitive;
    private String controlFieldType;
    private String controlMode;
    private String enable;
    private String system;
    private String desc;
    /**
     * The scope is given as id and name pairs for cloud, app and business object. Nothing here
     * keeps a name in step with its id.
     */
    private String cloudId;
    private String cloudName;
    private String appId;
    private String appName;
    private String entityNumber;
    private String entityName;
    /**
     * Creator and modifier are Long ids, while the create and modify times are strings whose
     * format is whatever the producer writes.
     */
    private Long creatorid;
    private String createTime;
    private Long modifierid;
    private String modifytime;
    /**
     * Null until setFieldPermList is called, so check it before iterating.
     */
    private List<FieldPerm> fieldPermList;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public String getFieldFrom() {
        return fieldFrom;
    }

    public void setFieldFrom(String fieldFrom) {
        this.fieldFrom = fieldFrom;
    }

    public String getSensitive() {
        return sensitive;
    }

    public void setSensitive(String sensitive) {
        this.sensitive = sensitive;
    }

    public String getControlFieldType() {
        return controlFieldType;
    }

    public void setControlFieldType(String controlFieldType) {
        this.controlFieldType = controlFieldType;
    }

    public String getControlMode() {
        return controlMode;
    }

    public void setControlMode(String controlMode) {
        this.controlMode = controlMode;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public String getSystem() {
        return system;
    }

    public void setSystem(String system) {
        this.system = system;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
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

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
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

    public Long getCreatorid() {
        return creatorid;
    }

    public void setCreatorid(Long creatorid) {
        this.creatorid = creatorid;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public Long getModifierid() {
        return modifierid;
    }

    public void setModifierid(Long modifierid) {
        this.modifierid = modifierid;
    }

    public String getModifytime() {
        return modifytime;
    }

    public void setModifytime(String modifytime) {
        this.modifytime = modifytime;
    }

    public List<FieldPerm> getFieldPermList() {
        return fieldPermList;
    }

    /**
     * Stores the reference given, so the caller and this object share the same list and later
     * edits show through getFieldPermList.
     */
    public void setFieldPermList(List<FieldPerm> fieldPermList) {
        this.fieldPermList = fieldPermList;
    }
}
