// Stand-in for the host platform's AppMenuInfo: one runtime menu of an app (t_meta_menuruntime).
package kd.bos.entity;

public class AppMenuInfo {

    private String id;
    private int seq;
    private String appId;
    private String formId;
    private String paramType;
    private String params;
    private String openType;
    private String parentId;
    private String naviVector;
    private String shortcutIcon;
    private String permission;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public int getSeq() { return seq; }
    public void setSeq(int seq) { this.seq = seq; }
    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public String getFormId() { return formId; }
    public void setFormId(String formId) { this.formId = formId; }
    public String getParamType() { return paramType; }
    public void setParamType(String paramType) { this.paramType = paramType; }
    public String getParams() { return params; }
    public void setParams(String params) { this.params = params; }
    public String getOpenType() { return openType; }
    public void setOpenType(String openType) { this.openType = openType; }
    public String getParentId() { return parentId; }
    public void setParentId(String parentId) { this.parentId = parentId; }
    public String getNaviVector() { return naviVector; }
    public void setNaviVector(String naviVector) { this.naviVector = naviVector; }
    public String getShortcutIcon() { return shortcutIcon; }
    public void setShortcutIcon(String shortcutIcon) { this.shortcutIcon = shortcutIcon; }
    public String getPermission() { return permission; }
    public void setPermission(String permission) { this.permission = permission; }
}
