/*
 * Outcome holder for no-code permission calls, starting as success with an empty error list;
 * subclasses such as the role models carry their own result.
 */
package kd.bos.permission.nocode.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.permission.nocode.api.IPermResult;

/**
 * 无代码权限操作结果，默认成功，记录错误时置为失败
 */
public class PermResult implements IPermResult {

    private boolean success = true;
    private List<String> errors = new ArrayList<>();

    @Override
    public boolean isSuccess() {
        return success;
    }

    @Override
    public void setSuccess(boolean success) {
        this.success = success;
    }

    @Override
    public List<String> getErrors() {
        // Returns the live list, so callers append errors in place; adding one leaves success
        // unchanged.
        return errors;
    }

    @Override
    public String toString() {
        return "success=" + success + ", errors=" + errors;
    }
}
