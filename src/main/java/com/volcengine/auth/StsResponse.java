/*
 * Turns a raw STS HTTP response into a captured body plus metadata and then into credential
 * fields, with every failure raised as an ApiException that carries the body and response details.
 * read drains the stream and checks its length, parse decodes the JSON and rejects business
 * errors, credentials takes the Result.Credentials map, and required fetches one non-blank string
 * field from it.
 */
package com.volcengine.auth;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.volcengine.ApiException;
import com.volcengine.ErrorUtils;
import com.volcengine.ResponseDetails;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Map;

final class StsResponse {
    final ResponseDetails details;
    final String body;
    private final boolean simpleError;

    StsResponse(ResponseDetails details, String body) {
        this(details, body, false);
    }

    StsResponse(ResponseDetails details, String body, boolean simpleError) {
        this.details = details;
        this.body = body;
        this.simpleError = simpleError;
    }

    static StsResponse read(InputStream input, ResponseDetails details) throws ApiException {
        return read(input, details, false);
    }

    static StsResponse read(InputStream input, ResponseDetails details, boolean simpleError)
            throws ApiException {
        return read(input, details, simpleError, -1L);
    }

    /**
     * An expectedBytes of -1 turns off the length check; a null input yields an empty body.
     */
    static StsResponse read(InputStream input, ResponseDetails details, boolean simpleError,
            long expectedBytes) throws ApiException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream source = input) {
            if (source != null) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = source.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
            }
            // A short or long body is treated as a read failure: expected 100 but received 80
            // throws EOFException, which the catch below reports with the 80 bytes it did receive.
            if (expectedBytes >= 0 && output.size() != expectedBytes) {
                throw new EOFException("STS Content-Length " + expectedBytes
                    + " differs from received bytes " + output.size());
            }
        } catch (IOException exception) {
            // The partial body is kept and flagged incomplete, so the ReadError still shows what
            // arrived.
            StsResponse partial = captured(details, output.toByteArray(), false, simpleError);
            throw partial.error("Failed to read STS response", exception, "ReadError");
        }
        return captured(details, output.toByteArray(), true, simpleError);
    }

    private static StsResponse captured(ResponseDetails metadata, byte[] bytes, boolean complete,
            boolean simpleError) {
        String text = new String(bytes, StandardCharsets.UTF_8);
        // Rebuilds the details with the captured bytes and a request ID that ErrorUtils takes from
        // the body or the headers.
        ResponseDetails details = new ResponseDetails(metadata.getStatusCode(), metadata.getStatus(),
            metadata.getProto(), ErrorUtils.requestId(text, null, metadata.getHeaders()), metadata.getHeaders(),
            bytes, true, complete);
        return new StsResponse(details, text, simpleError);
    }

    ApiException error(String message, Throwable cause, String code) {
        return ErrorUtils.responseError(message, cause, code, body, null, details, simpleError);
    }

    Map<String, Object> parse(String operation, String action) throws ApiException {
        // Blank bodies are rejected before Gson, so whitespace-only responses report UnknownError
        // rather than a parse failure.
        if (body == null || body.trim().isEmpty()) {
            throw error(operation + ": " + action + " returned empty response", null, "UnknownError");
        }
        Map<String, Object> data;
        try {
            Type type = new TypeToken<Map<String, Object>>() { }.getType();
            data = new Gson().fromJson(body, type);
        } catch (RuntimeException exception) {
            throw error(operation + ": failed to parse " + action + " response", exception,
                "SerializationError");
        }
        // Gson returns null for a body of JSON null, which is reported separately from malformed
        // JSON.
        if (data == null) {
            throw error(operation + ": " + action + " returned null response", null, "UnknownError");
        }
        if (ErrorUtils.hasBusinessError(body)) {
            // A well-formed body that ErrorUtils flags as a business error is thrown with a null
            // code.
            throw error(operation + ": " + action + " returned error", null, null);
        }
        return data;
    }

    Map<String, Object> credentials(Map<String, Object> data) throws ApiException {
        Object result = data.get("Result");
        // A Result that is missing or not an object is treated the same as missing Credentials.
        Object value = result instanceof Map ? ((Map<?, ?>) result).get("Credentials") : null;
        if (!(value instanceof Map)) {
            throw error("STS response missing credentials", null, "InvalidCredentials");
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> credentials = (Map<String, Object>) value;
        return credentials;
    }

    String required(Map<String, Object> credentials, String field) throws ApiException {
        Object value = credentials.get(field);
        // Non-string values and blank strings both fail; a valid value is returned untrimmed.
        if (!(value instanceof String) || ((String) value).trim().isEmpty()) {
            throw error("STS response missing or invalid " + field, null, "InvalidCredentials");
        }
        return (String) value;
    }
}
