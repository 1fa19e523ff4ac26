/*
 * Exception type for SDK calls that keeps the failed response's status code, headers, body and
 * parsed metadata, plus optional ResponseDetails attached after construction through
 * setResponseDetails.
 */
package com.volcengine;

import com.volcengine.model.ResponseMetadata;

import java.util.List;
import java.util.Map;

/**
 * Exception raised by SDK calls, carrying the HTTP status, headers, body and response metadata
 * of the failed response when there was one.
 */
public class ApiException extends Exception implements DetailedException {
    private int code;
    /**
     * Held as given, not copied, so later changes to the caller's map show through this getter.
     */
    private Map<String, List<String>> responseHeaders;
    private String responseBody;
    private ResponseMetadata responseMetadata;
    private ResponseDetails responseDetails;

    /**
     * The cause is left unset, so callers may still attach one with initCause.
     */
    public ApiException(String message) {
        super(message);
    }

    /**
     * Callers with no response pass code 0 and null headers, body and metadata, as the auth
     * providers do for I/O failures.
     */
    public ApiException(String message, Throwable cause, int code, Map<String, List<String>> responseHeaders,
            String responseBody, ResponseMetadata responseMetadata) {
        super(message, cause);
        this.code = code;
        this.responseHeaders = responseHeaders;
        this.responseBody = responseBody;
        this.responseMetadata = responseMetadata;
    }

    /** The HTTP status code, or 0 when there was no response. */
    public int getCode() {
        return code;
    }

    public Map<String, List<String>> getResponseHeaders() {
        return responseHeaders;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public ResponseMetadata getResponseMetadata() {
        return responseMetadata;
    }

    /**
     * Neither constructor sets this, so getResponseDetails returns null until it is called.
     */
    public void setResponseDetails(ResponseDetails responseDetails) {
        this.responseDetails = responseDetails;
    }

    @Override
    public ResponseDetails getResponseDetails() {
        return responseDetails;
    }
}
