// Stand-in for the host platform's BosErrorCode: the platform error codes the callers name.
package kd.bos.exception;

public final class BosErrorCode {
    public static final ErrorCode findPropertyFailed = new ErrorCode("findPropertyFailed", "%s");
    public static final ErrorCode sQL = new ErrorCode("sQL", "%s");
    public static final ErrorCode sQLConnection = new ErrorCode("sQLConnection", "%s");
    public static final ErrorCode downloadFailed = new ErrorCode("downloadFailed", "%s");
    public static final ErrorCode oAuthSecurity = new ErrorCode("oAuthSecurity", "%s");

    private BosErrorCode() {}
}
