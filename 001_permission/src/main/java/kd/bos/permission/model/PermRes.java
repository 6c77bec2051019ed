/*
 * Generic serializable result envelope that pairs an int status code and a message with a typed
 * payload.
 */
package kd.bos.permission.model;

import java.io.Serializable;

/**
 * 带类型数据的权限接口结果: code 为 0 表示成功.
 */
public class PermRes<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The no-argument constructor leaves this at 0, and 0 means success, so an unset code reads as
     * successful.
     */
    private int code;
    private String msg;
    private T data;

    public PermRes() {
    }

    public PermRes(int code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
