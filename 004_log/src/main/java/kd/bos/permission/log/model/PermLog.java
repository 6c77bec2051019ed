/*
 * Main log row holding the log id, the business type string and the time of the operation. It has
 * plain getters and setters and no checks on values.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.Date;

/**
 * 日志记录主表
 */
public class PermLog implements Serializable {
    private static final long serialVersionUID = 118759973042117726L;
    /**
     * 日志ID
     */
    private Long permLogId;

    /**
     * 业务标识
     */
    private String busiType;

    /**
     * 操作时间
     */
    private Date operaTime;

    public Long getPermLogId() {
        return permLogId;
    }

    public void setPermLogId(Long permLogId) {
        this.permLogId = permLogId;
    }

    public String getBusiType() {
        return busiType;
    }

    public void setBusiType(String busiType) {
        this.busiType = busiType;
    }

    /**
     * Returns the held Date object itself, so changing it through the returned reference changes
     * this row.
     */
    public Date getOperaTime() {
        return operaTime;
    }

    public void setOperaTime(Date operaTime) {
        this.operaTime = operaTime;
    }
}
