/*
 * Identifies one function permission item on a business object. It adds item id, number and name
 * to the app and entity values inherited from Entity. Equality and hashing rest only on app id,
 * entity number and item id, so a PermItem set such as UserFuncPerm's funcPermSet keeps one
 * element per item.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;
import java.util.Objects;

/**
 * 业务对象上的功能权限项
 */
public class PermItem extends Entity implements Serializable {

    private static final long serialVersionUID = 1L;

    private String permItemId;
    private String permItemNumber;
    private String permItemName;

    /**
     * Same app, business object and permission item; names are display labels only.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PermItem)) {
            return false;
        }
        PermItem that = (PermItem) o;
        return Objects.equals(getAppId(), that.getAppId()) && Objects.equals(getEntityNumber(), that.getEntityNumber())
                && Objects.equals(permItemId, that.permItemId);
    }

    /**
     * Built from the inherited getAppId and getEntityNumber plus permItemId, the same three values
     * equals compares. Item number and name stay out of both, keeping hash and equality
     * consistent.
     */
    @Override
    public int hashCode() {
        return Objects.hash(getAppId(), getEntityNumber(), permItemId);
    }

    public String getPermItemId() {
        return permItemId;
    }

    public void setPermItemId(String permItemId) {
        this.permItemId = permItemId;
    }

    public String getPermItemNumber() {
        return permItemNumber;
    }

    public void setPermItemNumber(String permItemNumber) {
        this.permItemNumber = permItemNumber;
    }

    public String getPermItemName() {
        return permItemName;
    }

    public void setPermItemName(String permItemName) {
        this.permItemName = permItemName;
    }
}
