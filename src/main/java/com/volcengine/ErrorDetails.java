package com.volcengine;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Diagnostic representation of a throwable tree that can be rendered as JSON.
 */
public final class ErrorDetails {
    private final String type;
    private final String error;
    private final String code;
    private final String message;
    private final ResponseDetails response;
    private final List<ErrorDetails> causes;

    ErrorDetails(String type, String error, String code, String message,
            ResponseDetails response, List<ErrorDetails> causes) {
        this.type = type;
        this.error = error;
        this.code = code;
        this.message = message;
        this.response = response;
        // The causes list is copied and then wrapped, so later changes to the caller's list do not
        // show here. A null list is not accepted.
        this.causes = Collections.unmodifiableList(new ArrayList<>(causes));
    }

    /**
     * Returns the throwable class name.
     *
     * @return throwable class name
     */
    public String getType() {
        return type;
    }

    /**
     * Returns the throwable string representation.
     *
     * @return throwable string representation
     */
    public String getError() {
        return error;
    }

    /**
     * Returns a business error code when one is exposed.
     *
     * @return business error code, or {@code null} when absent
     */
    public String getCode() {
        return code;
    }

    /**
     * Returns a business error message when one is exposed.
     *
     * @return business error message, or {@code null} when absent
     */
    public String getMessage() {
        return message;
    }

    /**
     * Returns response details.
     *
     * @return response details, or {@code null} when absent
     */
    public ResponseDetails getResponse() {
        return response;
    }

    /**
     * Returns immediate child error details.
     *
     * @return immediate causes and suppressed throwables
     */
    public List<ErrorDetails> getCauses() {
        return causes;
    }

    /**
     * Recursion follows the cause tree built by ErrorUtils, which caps depth at 64 and the node
     * count at 256.
     */
    JsonObject toJson() {
        JsonObject value = new JsonObject();
        value.addProperty("type", type);
        value.addProperty("error", error);
        if (code != null) {
            value.addProperty("code", code);
        }
        if (message != null) {
            value.addProperty("message", message);
        }
        // The response key is always written, as JSON null when absent. Code and message are left
        // out when absent, and causes is left out when empty.
        value.add("response", response == null ? JsonNull.INSTANCE : response.toJson());
        if (!causes.isEmpty()) {
            JsonArray values = new JsonArray();
            for (ErrorDetails cause : causes) {
                values.add(cause.toJson());
            }
            value.add("causes", values);
        }
        return value;
    }
}
