/*
 * Mutable bean pairing a request ID with an optional Error; ErrorUtils.metadata fills it, and
 * getError stays null when the response carried no error.
 */
package com.volcengine.model;

/** The ResponseMetadata object of a service response: its request ID and error. */
public class ResponseMetadata {
    private String requestId;
    private Error error;

    public ResponseMetadata() {
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public Error getError() {
        return error;
    }

    public void setError(Error error) {
        this.error = error;
    }
}
