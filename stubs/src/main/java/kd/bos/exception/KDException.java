// Stand-in for the host platform's KDException: runtime exception carrying an ErrorCode; the message is
// the code's message formatted with the args.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;
    private final Object[] args;

    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
        this.args = args;
    }

    protected KDException(String message, Throwable cause) {
        super(message, cause);
        this.errorCode = new ErrorCode("", message);
        this.args = new Object[0];
    }

    static String format(ErrorCode code, Object[] args) {
        String m = code == null ? null : code.getMessage();
        if (m != null && args != null && args.length > 0) {
            try {
                return String.format(m, args);
            } catch (java.util.IllegalFormatException e) {
                return m;
            }
        }
        return m;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public Object[] getArgs() {
        return args;
    }
}
