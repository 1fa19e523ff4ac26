/*
 * Plain bean for a response error's code and message, filled through setters by
 * ErrorUtils.metadata.
 */
package com.volcengine.model;

/** The Error object of a service response's metadata: its code and message. */
public class Error {
    private String code;
    private String message;

    public Error() {
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
