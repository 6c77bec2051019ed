/*
 * Extends the shared User log record with one string recording the content copied to this target
 * user in a permission copy.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;

import kd.bos.permission.log.model.common.User;

/**
 * 复制权限的目标用户，及复制的内容
 */
public class LogCopyTarUser extends User implements Serializable {

    private static final long serialVersionUID = 2264838103390532718L;

    /** 复制内容：通用角色、业务角色、禁用权限、直接授权，以顿号分隔 */
    private String copyContent;

    public String getCopyContent() {
        return copyContent;
    }

    public void setCopyContent(String copyContent) {
        this.copyContent = copyContent;
    }
}
