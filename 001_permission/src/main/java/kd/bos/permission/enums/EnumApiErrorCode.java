package kd.bos.permission.enums;

/**
 * Error codes returned by the permission web APIs.
 */
public enum EnumApiErrorCode {
    /**
     * 业务处理异常
     */
    CODE_35000("35000");

    /**
     * The code is held as a string, so compare it with equals.
     */
    private final String code;

    EnumApiErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
