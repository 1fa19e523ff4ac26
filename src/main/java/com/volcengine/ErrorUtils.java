package com.volcengine;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.volcengine.model.ResponseMetadata;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helper methods for response metadata extraction, SDK error classification, and error
 * diagnostics.
 */
public final class ErrorUtils {
    private static final String[] ID_HEADERS = {
            "X-Top-Requestid",
            "X-Top-Request-Id",
            "X-Tt-Logid"
    };

    private ErrorUtils() {
    }

    /**
     * Prints the diagnostic tree for a non-null throwable. A null throwable prints nothing.
     *
     * @param output writer receiving JSON diagnostics
     * @param throwable throwable to diagnose, or null for a no-op
     * @throws IOException when throwable is non-null and output is null or printing fails
     */
    public static void PrintError(Writer output, Throwable throwable) throws IOException {
        if (throwable == null) {
            return;
        }
        if (output == null) {
            throw new IOException("error output writer is null");
        }
        // serializeNulls keeps the JsonNull members such as "response": null, which would
        // otherwise be dropped. Without HTML escaping, characters like < and & in messages print
        // literally.
        Gson gson = new GsonBuilder()
                .serializeNulls()
                .disableHtmlEscaping()
                .setPrettyPrinting()
                .create();
        output.write(gson.toJson(getErrorDetails(throwable).toJson()));
        output.write('\n');
        output.flush();
        // PrintWriter hides write failures, so checkError is the only way to surface them.
        if (output instanceof PrintWriter && ((PrintWriter) output).checkError()) {
            throw new IOException("failed to print error details");
        }
    }

    /**
     * Prints UTF-8 diagnostics to an output stream. A null throwable prints nothing.
     *
     * @param output stream receiving JSON diagnostics
     * @param throwable throwable to diagnose, or null for a no-op
     * @throws IOException when throwable is non-null and output is null or printing fails
     */
    public static void PrintError(OutputStream output, Throwable throwable) throws IOException {
        if (throwable == null) {
            return;
        }
        if (output == null) {
            throw new IOException("error output stream is null");
        }
        // The wrapping writer is flushed but not closed, so the caller's stream stays open.
        // PrintStream also hides failures, so it is checked afterwards.
        PrintError(new OutputStreamWriter(output, StandardCharsets.UTF_8), throwable);
        if (output instanceof PrintStream && ((PrintStream) output).checkError()) {
            throw new IOException("failed to print error details");
        }
    }

    /**
     * Builds a bounded, cycle-safe diagnostic model of a throwable.
     *
     * @param throwable throwable to diagnose; a null value produces a null root
     * @return diagnostic tree, or null for a null throwable
     */
    public static ErrorDetails getErrorDetails(Throwable throwable) {
        return new Walk().build(throwable, 0);
    }

    /**
     * Extracts a response request identifier from the JSON body, metadata, or known headers.
     *
     * @param body response body that may contain response metadata
     * @param metadata previously parsed response metadata, or null
     * @param headers normalized response headers, or null
     * @return request identifier, or an empty string when none is available
     */
    public static String requestId(String body, ResponseMetadata metadata, Map<String, List<String>> headers) {
        // Precedence is the body RequestId, then the metadata RequestId, then the headers. The
        // result is never null.
        JsonObject root = object(body);
        JsonObject responseMetadata = child(root, "ResponseMetadata");
        String requestId = string(responseMetadata, "RequestId");
        if (nonempty(requestId)) {
            return requestId;
        }
        if (metadata != null && nonempty(metadata.getRequestId())) {
            return metadata.getRequestId();
        }
        if (headers != null) {
            // The outer loop runs over ID_HEADERS, so header priority follows that array rather
            // than map order. Names match ignoring case, and only a non-empty first value counts.
            for (String name : ID_HEADERS) {
                for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                    if (name.equalsIgnoreCase(header.getKey()) && header.getValue() != null
                            && !header.getValue().isEmpty() && nonempty(header.getValue().get(0))) {
                        return header.getValue().get(0);
                    }
                }
            }
        }
        return "";
    }

    /**
     * Synthesizes response metadata from a service body and headers.
     *
     * @param body response body that may contain metadata or business errors
     * @param current existing metadata to reuse, or null to create one
     * @param headers normalized response headers, or null
     * @return metadata with request identifier and error code/message populated when available
     */
    public static ResponseMetadata metadata(String body, ResponseMetadata current, Map<String, List<String>> headers) {
        // A supplied current object is changed in place and returned.
        ResponseMetadata result = current == null ? new ResponseMetadata() : current;
        result.setRequestId(requestId(body, current, headers));
        JsonObject root = object(body);
        JsonObject metadata = child(root, "ResponseMetadata");
        JsonObject error = child(metadata, "Error");
        String code = string(error, "Code");
        String message = string(error, "Message");
        // The && binds tighter than the ||. Legacy root fields are used when there is no
        // ResponseMetadata object, or when it has a missing or null Error and a non-empty
        // errorcode.
        if (metadata == null || (!metadata.has("Error") || metadata.get("Error").isJsonNull())
                && nonempty(string(root, "errorcode"))) {
            code = string(root, "errorcode");
            message = string(root, "message");
        }
        // An Error is created or updated only when there is something to record. Fields that are
        // absent keep the values already present in current. An Error member that is not an object
        // still produces an empty Error.
        if (nonempty(code) || message != null || metadata != null && metadata.has("Error")
                && !metadata.get("Error").isJsonNull()) {
            com.volcengine.model.Error value = result.getError();
            if (value == null) {
                value = new com.volcengine.model.Error();
            }
            if (nonempty(code)) {
                value.setCode(code);
            }
            if (message != null) {
                value.setMessage(message);
            }
            result.setError(value);
        }
        return result;
    }

    /**
     * Determines whether a response body contains a business error.
     *
     * @param body response body that may contain metadata or legacy error fields
     * @return {@code true} when a business error is present
     */
    public static boolean hasBusinessError(String body) {
        JsonObject root = object(body);
        JsonObject metadata = child(root, "ResponseMetadata");
        // Any non-null Error member counts, whatever its JSON type, as does a non-empty string
        // errorcode.
        return metadata != null && metadata.has("Error") && !metadata.get("Error").isJsonNull()
                || nonempty(string(root, "errorcode"));
    }

    /**
     * Creates an {@link ApiException} from a response and optional failure context.
     *
     * @param fallbackMessage summary used when another message is unavailable
     * @param cause underlying failure, or null for a business-response error
     * @param code explicit diagnostic code, or null to derive one
     * @param body response body used to synthesize metadata
     * @param current existing response metadata, or null
     * @param details response details, or null
     * @param simpleError whether the exception message is the error code and message
     * @return response-bearing API exception
     */
    public static ApiException responseError(String fallbackMessage, Throwable cause, String code, String body,
            ResponseMetadata current, ResponseDetails details, boolean simpleError) {
        ResponseMetadata metadata = metadata(body, current, details == null ? null : details.getHeaders());
        com.volcengine.model.Error error = metadata.getError();
        if (error == null) {
            error = new com.volcengine.model.Error();
        }
        // An explicit code always wins, and its message becomes fallbackMessage. Without one,
        // "UnknownError" is filled in only when no code was parsed. For example, a parsed Code
        // "Throttling" keeps both its code and its message.
        if (code != null || !nonempty(error.getCode())) {
            error.setCode(code == null ? "UnknownError" : code);
            if (code != null || error.getMessage() == null) {
                error.setMessage(fallbackMessage);
            }
        }
        metadata.setError(error);
        String message = simpleError ? error.getCode() + ": " + error.getMessage() : fallbackMessage;
        ApiException result = new ApiException(message, cause, details == null ? 0 : details.getStatusCode(),
                details == null ? null : details.getHeaders(), body, metadata);
        // The details are copied with the request ID resolved from the body, metadata and headers.
        result.setResponseDetails(details == null ? null : details.withRequestId(metadata.getRequestId()));
        return result;
    }

    private static JsonObject object(String body) {
        if (body == null || body.isEmpty()) {
            return null;
        }
        try {
            // A malformed or non-object body yields null, so every later lookup also yields null.
            JsonElement parsed = new JsonParser().parse(body);
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static JsonObject child(JsonObject parent, String name) {
        JsonElement value = parent == null ? null : parent.get(name);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    private static String string(JsonObject parent, String name) {
        JsonElement value = parent == null ? null : parent.get(name);
        // Only JSON strings are returned; a numeric code reads as null.
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                ? value.getAsString() : null;
    }

    private static boolean nonempty(String value) {
        return value != null && !value.isEmpty();
    }

    /**
     * The path set holds only the ancestors on the current branch, compared by identity, so it
     * stops cycles. The same throwable reached through two separate branches is expanded twice.
     * The node count is shared across the whole tree.
     */
    private static final class Walk {
        private static final int MAX_DEPTH = 64;
        private static final int MAX_NODES = 256;
        private final Set<Throwable> path = Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>());
        private int nodes;

        ErrorDetails build(Throwable throwable, int depth) {
            // Once 256 nodes exist, further children become null rather than placeholders. The
            // checks before each child call keep such nulls out of the causes list.
            if (throwable == null || nodes >= MAX_NODES) {
                return null;
            }
            nodes++;
            // The node is counted before this check, so a placeholder uses up budget. A
            // placeholder has no children.
            if (depth >= MAX_DEPTH || !path.add(throwable)) {
                return new ErrorDetails(throwable.getClass().getName(),
                        "[cycle or error traversal limit]", null, null, null, Collections.emptyList());
            }
            try {
                String text;
                try {
                    // Custom throwables may throw from toString or getMessage, and a diagnostic
                    // walk must not fail because of that.
                    text = throwable.toString();
                } catch (RuntimeException ignored) {
                    text = throwable.getClass().getName();
                }
                String code = null;
                String message = null;
                ResponseDetails response = null;
                try {
                    message = throwable.getMessage();
                } catch (RuntimeException ignored) {
                }
                if (throwable instanceof DetailedException) {
                    try {
                        response = ((DetailedException) throwable).getResponseDetails();
                    } catch (RuntimeException ignored) {
                    }
                }
                // Code and message from the response metadata replace getMessage.
                if (throwable instanceof ApiException) {
                    try {
                        ApiException error = (ApiException) throwable;
                        ResponseMetadata metadata = error.getResponseMetadata();
                        if (metadata != null && metadata.getError() != null) {
                            code = metadata.getError().getCode();
                            message = metadata.getError().getMessage();
                        }
                        // When no details were attached but a status code is known, details are
                        // built from the stored body and headers. A present body counts as both
                        // captured and complete.
                        if (response == null && error.getCode() != 0) {
                            response = new ResponseDetails(error.getCode(), null, null,
                                    requestId(error.getResponseBody(), metadata, error.getResponseHeaders()),
                                    error.getResponseHeaders(),
                                    error.getResponseBody() == null ? null
                                            : error.getResponseBody().getBytes(StandardCharsets.UTF_8),
                                    error.getResponseBody() != null, error.getResponseBody() != null);
                        }
                    } catch (RuntimeException ignored) {
                    }
                }
                List<ErrorDetails> causes = new ArrayList<>();
                Throwable direct = null;
                // Children are visited only if they would fall below the depth limit and budget
                // remains. This avoids a level made only of placeholders.
                if (depth + 1 < MAX_DEPTH && nodes < MAX_NODES) {
                    try {
                        direct = throwable.getCause();
                        if (direct != null) {
                            causes.add(build(direct, depth + 1));
                        }
                    } catch (RuntimeException ignored) {
                    }
                    for (Throwable suppressed : throwable.getSuppressed()) {
                        if (nodes >= MAX_NODES) {
                            break;
                        }
                        // A suppressed throwable that is also the direct cause is skipped, so it
                        // is not listed twice.
                        if (suppressed != null && suppressed != direct) {
                            causes.add(build(suppressed, depth + 1));
                        }
                    }
                }
                // The first child with a non-empty code supplies both code and message, with the
                // direct cause checked before suppressed ones. Children have already inherited
                // from their own children, so the deepest known code rises to the root.
                for (ErrorDetails cause : causes) {
                    if (!nonempty(code) && nonempty(cause.getCode())) {
                        code = cause.getCode();
                        message = cause.getMessage();
                    }
                    if (response == null) {
                        response = cause.getResponse();
                    }
                }
                return new ErrorDetails(throwable.getClass().getName(), text, code, message, response, causes);
            } finally {
                // The throwable is removed on every exit, including a thrown one, so sibling
                // branches are judged only against their own ancestors.
                path.remove(throwable);
            }
        }
    }
}
