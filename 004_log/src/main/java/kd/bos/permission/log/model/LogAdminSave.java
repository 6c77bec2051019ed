/*
 * Admin save log entry that adds only a serialization id to the affected-user data it inherits.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;

import kd.bos.permission.cache.model.log.LogAffectUser;

/**  
 * 管理员保存日志
 *
 */
public class LogAdminSave extends LogAffectUser implements Serializable {

    private static final long serialVersionUID = 6183538794386972714L;
    
}
