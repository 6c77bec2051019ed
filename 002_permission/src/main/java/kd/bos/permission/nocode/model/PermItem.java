/*
 * One permission item id with the set of field names that item leaves without permission; the set
 * starts empty and is changed through its getter.
 */
package kd.bos.permission.nocode.model;

import java.util.HashSet;
import java.util.Set;

/**
 * 无代码单据的一个权限项及该权限项下无权限的字段
 */
public class PermItem {

    private String id;
    private Set<String> noPermProperties = new HashSet<>();

    public PermItem() {
    }

    public PermItem(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Set<String> getNoPermProperties() {
        return noPermProperties;
    }

    @Override
    public String toString() {
        // Example: id p1 with no fields prints p1; with field amount it prints p1[amount].
        return id + (noPermProperties.isEmpty() ? "" : noPermProperties.toString());
    }
}
