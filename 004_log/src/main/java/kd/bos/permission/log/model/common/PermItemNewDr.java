/*
 * Serializable record that adds a permission item to an entity-plus-data-rule record. Identity is
 * EntityNewDr equality plus the item code, and the item name is for display only.
 */
package kd.bos.permission.log.model.common;

import java.io.Serializable;
import java.util.Objects;

/**
 * 单据权限项+新数据规则
 **/
public class PermItemNewDr extends EntityNewDr implements Serializable {

    private static final long serialVersionUID = 9204502615365423201L;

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
        // The parent comparison runs first, and its exact-class check already rejects null and
        // other classes.
        if (!super.equals(o)) {
            return false;
        }
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        PermItemNewDr newDr = (PermItemNewDr) o;
        // Only the code is compared, so two records that differ only in item name are equal.
        return Objects.equals(permItemId, newDr.permItemId);
    }

    @Override
    public int hashCode() {
        // Parent hash plus Objects.hash of the parent hash and item code; int addition wraps on
        // overflow, and the name does not contribute.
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
