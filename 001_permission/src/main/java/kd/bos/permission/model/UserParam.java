/*
 * Pairs request fields, two ids and a map of values, with result fields, a success flag and a
 * message, on one object.
 */
package kd.bos.permission.model;

import java.io.Serializable;
import java.util.Map;

/**
 * 用户保存参数及处理结果
 */
public class UserParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both ids are primitive longs and read 0 until set.
     */
    private long id;
    private long customUserId;
    private Map<String, Object> dataMap;
    /**
     * success starts true, so an object reads as successful unless something calls
     * setSuccess(false).
     */
    private boolean success = true;
    private String msg;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getCustomUserId() {
        return customUserId;
    }

    public void setCustomUserId(long customUserId) {
        this.customUserId = customUserId;
    }

    public Map<String, Object> getDataMap() {
        return dataMap;
    }

    public void setDataMap(Map<String, Object> dataMap) {
        this.dataMap = dataMap;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
