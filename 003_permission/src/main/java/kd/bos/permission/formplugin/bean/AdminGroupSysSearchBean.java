/*
 * Serializable holder for one search row: an app-entity key, an entity name and a list of function
 * items. It is filled either by the no-argument constructor plus setters, or all at once by the
 * three-argument constructor.
 */
package kd.bos.permission.formplugin.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AdminGroupSysSearchBean implements Serializable{

    private static final long serialVersionUID = -2047266498048170782L;
    private String appEntity; // 应用-实体
    private String entityName; // 实体名称
    /**
     * Starts as an empty list, so getPermItems does not return null after default construction.
     * The three-argument constructor and setPermItems replace it with the caller's list, which may
     * be null. The getter returns that same list, so changes made through it reach this bean.
     */
    private List<String> permItems = new ArrayList<>(10); //功能列表
    
    
    public AdminGroupSysSearchBean() {
        super();
    }
    
    public AdminGroupSysSearchBean(String appEntity, String entityName, List<String> permItems) {
        super();
        this.appEntity = appEntity;
        this.entityName = entityName;
        this.permItems = permItems;
    }

    public String getAppEntity() {
        return appEntity;
    }
    public void setAppEntity(String appEntity) {
        this.appEntity = appEntity;
    }
    public String getEntityName() {
        return entityName;
    }
    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }
    public List<String> getPermItems() {
        return permItems;
    }
    public void setPermItems(List<String> permItems) {
        this.permItems = permItems;
    }

}
