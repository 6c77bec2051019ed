package kd.bos.permission.cache.model;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * A user's function permissions without org (app id -> entity number -> permission item ids) and
 * the time left until the nearest assignment expires.
 */
public class UserPermResult implements Serializable {

    private static final long serialVersionUID = -7781760416290370417L;
    /**
     * The nested map goes in and out by reference, so a caller that changes it changes this
     * result.
     */
    private Map<String, Map<String, Set<String>>> userPermInfoMap;
    /**
     * A primitive, so an unset value reads as 0.
     */
    private int remainExpireTime;

    public Map<String, Map<String, Set<String>>> getUserPermInfoMap() {
        return userPermInfoMap;
    }

    public void setUserPermInfoMap(Map<String, Map<String, Set<String>>> userPermInfoMap) {
        this.userPermInfoMap = userPermInfoMap;
    }

    public int getRemainExpireTime() {
        return remainExpireTime;
    }

    public void setRemainExpireTime(int remainExpireTime) {
        this.remainExpireTime = remainExpireTime;
    }
}
