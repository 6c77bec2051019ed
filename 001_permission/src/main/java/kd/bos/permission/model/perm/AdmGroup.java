/*
 * Describes an administrator group node in a hierarchy: its id, number and name, the id of its
 * parent group and its level, all stored without checks.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;

/**
 * 管理员组
 */
public class AdmGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String number;
    private String name;
    /**
     * parent is a primitive long, so a group whose parent was never set reads 0; level is likewise
     * 0 until set.
     */
    private long parent;
    private int level;

    public long getId() {
        return id;
    }

    public void setId(long id) {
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

    public long getParent() {
        return parent;
    }

    public void setParent(long parent) {
        this.parent = parent;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
