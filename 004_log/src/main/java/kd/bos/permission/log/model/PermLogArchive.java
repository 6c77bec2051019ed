/*
 * Archive row for a log entry, holding the log id, the business type string and the filing time.
 * It has plain getters and setters and no checks on values.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.Date;

/**
 * 日志信息归档表
 */
public class PermLogArchive implements Serializable {
    private static final long serialVersionUID = -5409083783548888788L;
    /**
     * 日志ID
     */
    private Long permLogId;

    /**
     * 业务标识
     */
    private String busiType;

    /**
     * 归档时间
     */
    private Date filingTime;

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
     * Returns the held Date object itself, so mutating it through the returned reference also
     * changes this archive row.
     */
    public Date getFilingTime() {
        return filingTime;
    }

    public void setFilingTime(Date filingTime) {
        this.filingTime = filingTime;
    }
}
