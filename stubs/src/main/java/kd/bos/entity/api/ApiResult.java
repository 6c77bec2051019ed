// Stand-in for the host platform's ApiResult: the answer of a web API (success flag, data, message).
package kd.bos.entity.api;

public class ApiResult {

    private boolean success;
    private Object data;
    private String message;
    private String errorCode;

    public static ApiResult success(Object data) {
        ApiResult r = new ApiResult();
        r.success = true;
        r.data = data;
        return r;
    }

    public static ApiResult fail(String message, String errorCode) {
        ApiResult r = new ApiResult();
        r.message = message;
        r.errorCode = errorCode;
        return r;
    }

    public static ApiResult ex(Exception e) {
        return fail(String.valueOf(e.getMessage()), "500");
    }

    public boolean getSuccess() { return success; }
    public Object getData() { return data; }
    public String getMessage() { return message; }
    public String getErrorCode() { return errorCode; }

    @Override
    public String toString() {
        return success ? "ApiResult{success, data=" + data + "}" : "ApiResult{fail " + errorCode + ": " + message + "}";
    }
}
