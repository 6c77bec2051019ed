/*
 * Permission item that extends Entity and adds its own id, number and name, plus the ids of the
 * role permission and role permission detail it refers to. Equality and hashing are built from the
 * Entity part together with permItemId. The number, name and both reference ids play no part in
 * equality.
 */
package kd.bos.permission.cache.model.permbase;

import java.io.Serializable;
import java.util.Objects;

public class PermItem extends Entity implements Serializable {

    private static final long serialVersionUID = 3376648842334110648L;

    private String permItemId;
    private String permItemNumber;
    private String permItemName;
    /**
     * 引用的角色权限id
     */
    private String rolepermId;
    /**
     * 引用的角色权限分录id
     */
    private String rolepermDetailId;

    /**
     * Checks run in order. The first is identity, then an exact class match, so a PermItem never
     * equals an Entity or another subclass. Next Entity's own equals must agree, and finally
     * permItemId must match, with null matching null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        PermItem permItem = (PermItem) o;
        return Objects.equals(permItemId, permItem.permItemId);
    }

    /**
     * Combines super.hashCode with permItemId, so items that equals treats as the same produce the
     * same hash. Changing permItemId while the item sits in a HashSet would leave it under its old
     * hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), permItemId);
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

    public String getRolepermId() {
        return rolepermId;
    }

    public void setRolepermId(String rolepermId) {
        this.rolepermId = rolepermId;
    }

    public String getRolepermDetailId() {
        return rolepermDetailId;
    }

    public void setRolepermDetailId(String rolepermDetailId) {
        this.rolepermDetailId = rolepermDetailId;
    }
}
