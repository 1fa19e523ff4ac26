package com.volcengine;

import com.google.gson.Gson;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.squareup.okhttp.Response;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Immutable representation of a received HTTP response.
 *
 * <p>Response header values are represented by copied lists, and byte-array
 * inputs and outputs are defensively copied. Response metadata is stored separately and is
 * not included in this class.
 */
public final class ResponseDetails {
    private final int statusCode;
    private final String status;
    private final String proto;
    private final String requestId;
    private final Map<String, List<String>> headers;
    private final byte[] body;
    private final boolean bodyCaptured;
    private final boolean bodyComplete;

    public ResponseDetails(int statusCode, String status, String proto, String requestId,
            Map<String, List<String>> headers, byte[] body, boolean bodyCaptured, boolean bodyComplete) {
        this.statusCode = statusCode;
        this.status = status;
        this.proto = proto;
        // The request ID is never null; it is empty when unknown.
        this.requestId = requestId == null ? "" : requestId;
        this.headers = copyHeaders(headers);
        // The body is never null. An absent body becomes an empty array, and a given one is cloned
        // so the caller cannot change it later.
        this.body = body == null ? new byte[0] : body.clone();
        this.bodyCaptured = bodyCaptured;
        // Complete implies captured: a body that was not captured is never reported complete.
        this.bodyComplete = bodyCaptured && bodyComplete;
    }

    public static ResponseDetails capture(Response response, byte[] body, boolean bodyCaptured, boolean bodyComplete) {
        // The status text joins code and reason, for example 404 and "Not Found" give "404 Not
        // Found". Only headers are used for the request ID here, since no body or metadata is
        // passed.
        return new ResponseDetails(response.code(), response.code() + " " + response.message(),
                response.protocol().toString(), ErrorUtils.requestId(null, null, response.headers().toMultimap()),
                response.headers().toMultimap(), body, bodyCaptured, bodyComplete);
    }

    /**
     * Returns a copy with an effective request identifier.
     *
     * @param requestId effective request identifier
     * @return copied response details with the effective request identifier
     */
    public ResponseDetails withRequestId(String requestId) {
        // Going through the constructor copies the headers and body again and turns a null ID into
        // "".
        return new ResponseDetails(statusCode, status, proto, requestId, headers, body,
                bodyCaptured, bodyComplete);
    }

    /**
     * Returns the HTTP status code.
     *
     * @return HTTP status code
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Returns the HTTP status line text.
     *
     * @return status line text
     */
    public String getStatus() {
        return status;
    }

    /**
     * Returns the HTTP protocol text.
     *
     * @return protocol text
     */
    public String getProto() {
        return proto;
    }

    /**
     * Returns the effective request identifier.
     *
     * @return effective request identifier
     */
    public String getRequestId() {
        return requestId;
    }

    /**
     * Returns a copied multimap of response headers.
     *
     * @return copied response-header multimap
     */
    public Map<String, List<String>> getHeaders() {
        return copyHeaders(headers);
    }

    /**
     * Returns a copy of the captured response body bytes.
     *
     * @return copied captured body bytes
     */
    public byte[] getBody() {
        return body.clone();
    }

    /**
     * Returns whether the SDK captured any response body bytes.
     *
     * @return {@code true} when response body bytes were captured
     */
    public boolean isBodyCaptured() {
        return bodyCaptured;
    }

    /**
     * Returns whether the captured response body is complete.
     *
     * @return {@code true} when the captured response body is complete
     */
    public boolean isBodyComplete() {
        return bodyComplete;
    }

    private static Map<String, List<String>> copyHeaders(Map<String, List<String>> source) {
        Map<String, List<String>> result = new LinkedHashMap<>();
        if (source != null) {
            for (Map.Entry<String, List<String>> entry : source.entrySet()) {
                // Key order and null value lists are kept, and each list is copied so the map does
                // not share lists with its source.
                result.put(entry.getKey(), entry.getValue() == null ? null : new ArrayList<>(entry.getValue()));
            }
        }
        return result;
    }

    JsonObject toJson() {
        JsonObject result = new JsonObject();
        result.addProperty("status_code", statusCode);
        if (status != null) {
            result.addProperty("status", status);
        }
        if (proto != null) {
            result.addProperty("proto", proto);
        }
        result.addProperty("request_id", requestId);
        result.add("headers", new Gson().toJsonTree(headers));
        result.addProperty("body_captured", bodyCaptured);
        result.addProperty("body_complete", bodyComplete);
        // A body that was not captured prints as null. A captured one, even if empty, is decoded
        // as strict UTF-8.
        if (!bodyCaptured) {
            result.add("body", JsonNull.INSTANCE);
        } else {
            try {
                String text = StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(body))
                        .toString();
                result.addProperty("body", text);
                result.addProperty("body_encoding", "utf-8");
            } catch (CharacterCodingException ignored) {
                // Any malformed byte switches the whole body to base64; for example, the single
                // byte 0xFF prints as "/w==".
                result.addProperty("body", Base64.getEncoder().encodeToString(body));
                result.addProperty("body_encoding", "base64");
            }
        }
        return result;
    }
}
