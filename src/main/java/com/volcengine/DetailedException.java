package com.volcengine;

/**
 * Interface implemented by SDK exceptions that can provide response
 * details for diagnostic presentation.
 */
public interface DetailedException {
    /**
     * Returns details of the response associated with the exception.
     *
     * @return associated response details, or {@code null} when there is no
     *     response
     */
    ResponseDetails getResponseDetails();
}
