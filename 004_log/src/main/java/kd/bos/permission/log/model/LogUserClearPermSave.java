/*
 * Log record for clearing a user's permissions, adding nothing to LogAffectUser but its own
 * serialization id.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;

import kd.bos.permission.cache.model.log.LogAffectUser;

/**
 * <p>Description:清理用户权限</p>
 *
 */
public class LogUserClearPermSave extends LogAffectUser implements Serializable {
    private static final long serialVersionUID = -4213750678215215463L;
}
