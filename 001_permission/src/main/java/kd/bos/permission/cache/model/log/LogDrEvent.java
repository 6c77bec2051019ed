/*
 * Log event made of a LogDrInfo base record plus the affected-user list inherited from
 * LogAffectUser.
 */
package kd.bos.permission.cache.model.log;

import java.io.Serializable;

import kd.bos.permission.model.perm.LogDrInfo;

/**
 * 跨云机构数据权限变更事件日志
 */
public class LogDrEvent extends LogAffectUser implements Serializable {

    private static final long serialVersionUID = -6014231116082051422L;

    public LogDrEvent(){

    }

    /**
     * Field initializers run before this body, so the default new LogDrInfo is replaced by the
     * argument, which may be null.
     */
    public LogDrEvent(LogDrInfo baseInfo) {
        this.baseInfo = baseInfo;
    }

    /**
     * 基础信息
     */
    private LogDrInfo baseInfo = new LogDrInfo();
    public LogDrInfo getBaseInfo() {
        return baseInfo;
    }
    public void setBaseInfo(LogDrInfo baseInfo) {
        this.baseInfo = baseInfo;
    }
}
