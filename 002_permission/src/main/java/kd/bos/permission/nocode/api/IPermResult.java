/*
 * Result contract: a success flag that can be read and set, plus a list of error texts.
 */
package kd.bos.permission.nocode.api;

import java.util.List;

/**
 * 无代码权限操作结果：成功标志与错误信息
 */
public interface IPermResult {

    boolean isSuccess();

    void setSuccess(boolean success);

    List<String> getErrors();
}
