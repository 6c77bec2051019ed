// Stand-in for the host platform's MainEntityType: the type of an entity number, built from the entity map.
package kd.bos.entity;

public class MainEntityType extends EntityType {
    private String mainOrg = "";
    private String appId = "";
    private String dbRouteKey = "sys";

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    /** The name of the main org property ("" if none). */
    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    private PermissionControlType permissionControlType = new PermissionControlType();

    public PermissionControlType getPermissionControlType() {
        return permissionControlType;
    }

    public void setPermissionControlType(PermissionControlType permissionControlType) {
        this.permissionControlType = permissionControlType;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }
}
