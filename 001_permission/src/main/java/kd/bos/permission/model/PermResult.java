/*
 * Carries the outcome of a permission call as a numeric code, a message and a payload. The static
 * factories build successes with code 0 and failures with code -1, and isOk tests the code alone.
 */
package kd.bos.permission.model;

import java.io.Serializable;

/**
 * 权限接口的处理结果: code 为 0 表示成功, 其他值表示失败; msg 为提示信息, data 为返回数据.
 */
public class PermResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private int code;
    private String msg;
    private Object data;

    public PermResult() {
    }

    /**
     * Stores the three values as given, with no check, so any code other than 0 later reads as
     * failure.
     */
    public PermResult(int code, String msg, Object data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public static PermResult ok() {
        return new PermResult(0, null, null);
    }

    /**
     * A text (String or StringBuilder) is the success message.
     */
    public static PermResult ok(CharSequence msg) {
        // Overloads are chosen at compile time: ok("saved") lands here because CharSequence is
        // more specific than Object, and so does ok(null), which gives a null message; a String
        // held in an Object variable goes to ok(Object) and becomes data instead.
        return new PermResult(0, null == msg ? null : msg.toString(), null);
    }

    /**
     * Any other value is the returned data.
     */
    public static PermResult ok(Object data) {
        return new PermResult(0, null, data);
    }

    public static PermResult fail(CharSequence msg) {
        return new PermResult(-1, null == msg ? null : msg.toString(), null);
    }

    public boolean isOk() {
        return code == 0;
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

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
