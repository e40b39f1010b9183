package com.teltatec.pingid;

/**
 * Checked failure of an app step. The code is a client code (-500 and below), an HTTP status or a
 * server response status; it is null when only a message was given.
 */
public class BaseException extends Exception {

    private static final long serialVersionUID = 4862374851093571203L;

    private final Integer code;

    public BaseException(int code, String message) {
        super(message);
        this.code = code;
    }

    public BaseException(String message) {
        super(message);
        this.code = null;
    }

    public Integer getCode() {
        return code;
    }
}
