/*
 * Reports the outcome of processing scheme data as a success flag, a description and an untyped
 * payload. success defaults to false. data is a plain Object, so readers must cast it to whatever
 * type the producer stored.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;

/**
 * 加解密方案数据处理结果
 */
public class SchemeDataProcessingResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;
    private String description;
    private Object data;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
