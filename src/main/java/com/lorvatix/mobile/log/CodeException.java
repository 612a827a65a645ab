package com.lorvatix.mobile.log;

/**
 * Checked error of the secure keyboard with a numeric code.
 */
public class CodeException extends Exception {
    private final int code;

    public CodeException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
