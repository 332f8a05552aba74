/*
 * Checked exception that carries a string error code beside its message, read back through
 * getCode.
 */
package cfca.mobile.exception;

/**
 * 带错误码的异常
 */
public class CodeException extends Exception {

    /**
     * 错误码
     */
    private String code;

    public CodeException(String code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * 返回 错误码
     */
    public String getCode() {
        return this.code;
    }
}
