/*
 * Serializable permission item on an entity. Identity is Entity equality plus the permission item
 * code, and the item name is kept only for display.
 */
package kd.bos.permission.log.model.common;

import java.io.Serializable;
import java.util.Objects;

/**
 * 单据权限项对象
 *
 */
public class PermItem extends Entity implements Serializable {

    private static final long serialVersionUID = -2263841302085971658L;

    /**
     * 权限项编码 .
     */
    private String permItemId;

    /**
     * 权限项名称.
     */
    private String permItemName;

    @Override
    public boolean equals(Object o) {
        // The parent comparison comes first; Entity's own null and exact-class checks already
        // return false for null or another class before the checks below run.
        if (!super.equals(o)) {
            return false;
        }
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        PermItem newDr = (PermItem) o;
        return Objects.equals(permItemId, newDr.permItemId);
    }

    @Override
    public int hashCode() {
        // Result is the parent hash plus Objects.hash of the parent hash and permItemId, and int
        // addition wraps silently on overflow. Both parts come from compared fields, so equal
        // objects still hash equally.
        return super.hashCode()
                + Objects.hash(super.hashCode(), permItemId);
    }

    public String getPermItemId() {
        return permItemId;
    }

    public void setPermItemId(String permItemId) {
        this.permItemId = permItemId;
    }

    public String getPermItemName() {
        return permItemName;
    }

    public void setPermItemName(String permItemName) {
        this.permItemName = permItemName;
    }
}
