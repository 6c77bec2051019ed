/*
 * Holds the list of User objects recorded for a log entry, and subclasses extend it with event
 * details.
 */
package kd.bos.permission.cache.model.log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.permission.cache.model.User;

/**
 * 影响用户信息
 */
public class LogAffectUser implements Serializable {
    private static final long serialVersionUID = 258223410138828847L;
    /**
     * Starts as an empty list, so the getter returns null only if null was passed to the setter.
     * The getter hands back the live list, so callers may add users to it directly.
     */
    private List<User> affectUserList = new ArrayList<>(8);

    public List<User> getAffectUserList() {
        return affectUserList;
    }

    public void setAffectUserList(List<User> affectUserList) {
        this.affectUserList = affectUserList;
    }
}
