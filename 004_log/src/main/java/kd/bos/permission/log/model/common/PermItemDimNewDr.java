/*
 * Serializable record that adds a permission item code and name to an entity, dimension, data rule
 * and subject record. Equality requires full EntityDimNewDrPr equality and then a matching item
 * code and item name.
 */
package kd.bos.permission.log.model.common;

import java.io.Serializable;
import java.util.Objects;

/**
 * 单据权限项+维度+新数据规则
 **/
public class PermItemDimNewDr extends EntityDimNewDrPr implements Serializable {

    private static final long serialVersionUID = 3056424828966124785L;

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
        // Delegates to the parent first; its exact-class check means a false result here also
        // covers null and foreign classes.
        if (!super.equals(o)) {
            return false;
        }
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        PermItemDimNewDr newDr = (PermItemDimNewDr) o;
        // Unlike PermItem, this class compares the item name as well as the code.
        return Objects.equals(permItemId, newDr.permItemId)
                && Objects.equals(permItemName, newDr.permItemName);
    }

    @Override
    public int hashCode() {
        // Adds the parent hash to Objects.hash of the parent hash, item code and item name;
        // overflow wraps, and equal objects still match.
        return super.hashCode()
                + Objects.hash(super.hashCode(), permItemId, permItemName);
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
