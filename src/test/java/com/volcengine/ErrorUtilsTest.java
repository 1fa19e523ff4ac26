/*
 * Checks ErrorUtils' handling of service error responses: turning a response into an ApiException
 * and printing a cause chain as JSON, choosing a request ID among body, metadata and headers,
 * reading error codes in both the Error-object and legacy errorcode shapes, and deciding which
 * bodies count as business errors.
 */
package com.volcengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.volcengine.model.ResponseMetadata;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ErrorUtilsTest {
    /**
     * Builds a header map from alternating names and values, one single-value list per name, in
     * argument order; the argument count must be even.
     */
    private static Map<String, List<String>> headers(String... namesAndValues) {
        Map<String, List<String>> result = new LinkedHashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            result.put(namesAndValues[i], Collections.singletonList(namesAndValues[i + 1]));
        }
        return result;
    }

    @Test
    public void printsTheResponseErrorOfACauseChain() throws IOException {
        String body = "{\"ResponseMetadata\":{\"RequestId\":\"req-body\","
                + "\"Error\":{\"Code\":\"Throttling\",\"Message\":\"slow down <now>\"}}}";
        // Status 429 and an X-Tt-Logid header are set, yet the request ID printed later still
        // comes from the body.
        ResponseDetails details = new ResponseDetails(429, "429 Too Many Requests", "http/1.1", "",
                headers("X-Tt-Logid", "log-1"), body.getBytes("UTF-8"), true, true);
        ApiException api = ErrorUtils.responseError("STS call failed", null, null, body, null, details, true);
        // The message is the body's Error code and message joined by a colon and a space.
        assertEquals("Throttling: slow down <now>", api.getMessage());

        StringWriter out = new StringWriter();
        // Wrapping the ApiException in an IOException checks that printing looks through the chain
        // to the coded cause.
        ErrorUtils.PrintError(out, new IOException("refresh failed", api));
        JsonObject root = JsonParser.parseString(out.toString()).getAsJsonObject();

        assertEquals("java.io.IOException", root.get("type").getAsString());
        // The root takes the code, message and response of its deepest coded cause.
        assertEquals("Throttling", root.get("code").getAsString());
        assertEquals("slow down <now>", root.get("message").getAsString());
        JsonObject response = root.getAsJsonObject("response");
        assertEquals(429, response.get("status_code").getAsInt());
        assertEquals("req-body", response.get("request_id").getAsString());
        assertEquals(body, response.get("body").getAsString());
        assertEquals("utf-8", response.get("body_encoding").getAsString());
        JsonObject cause = root.getAsJsonArray("causes").get(0).getAsJsonObject();
        assertEquals("com.volcengine.ApiException", cause.get("type").getAsString());
        // The ApiException's own cause is null, so its entry has no nested causes array.
        assertFalse(cause.has("causes"));
        // The raw output must hold <now> literally, so the printer must not HTML-escape characters
        // such as < and >.
        assertTrue(out.toString().contains("<now>"));
    }

    @Test
    public void requestIdPrefersBodyThenMetadataThenHeadersInTheirOrder() {
        ResponseMetadata metadata = new ResponseMetadata();
        metadata.setRequestId("req-meta");
        Map<String, List<String>> headers = headers("x-tt-logid", "log-1", "X-TOP-REQUESTID", "top-1");
        String body = "{\"ResponseMetadata\":{\"RequestId\":\"req-body\"}}";

        // A RequestId in the body wins; body text that is not JSON falls through to the metadata.
        assertEquals("req-body", ErrorUtils.requestId(body, metadata, headers));
        assertEquals("req-meta", ErrorUtils.requestId("not json", metadata, headers));
        // With only headers, the value of X-TOP-REQUESTID is returned although x-tt-logid comes
        // first in the map.
        assertEquals("top-1", ErrorUtils.requestId(null, null, headers));
        // An empty header value comes back as the empty string, not null.
        assertEquals("", ErrorUtils.requestId(null, null, headers("X-Tt-Logid", "")));
    }

    @Test
    public void metadataReadsTheErrorObjectOrTheLegacyErrorcode() {
        // A body with both an Error object and an errorcode uses the Error object and ignores
        // errorcode.
        ResponseMetadata modern = ErrorUtils.metadata("{\"ResponseMetadata\":{\"RequestId\":\"r1\","
                + "\"Error\":{\"Code\":\"InvalidToken\",\"Message\":\"expired\"}},\"errorcode\":\"Ignored\"}",
                null, null);
        assertEquals("r1", modern.getRequestId());
        assertEquals("InvalidToken", modern.getError().getCode());
        assertEquals("expired", modern.getError().getMessage());

        // Without an Error object, the top-level errorcode and message fill the metadata's Error.
        ResponseMetadata legacy = ErrorUtils.metadata("{\"ResponseMetadata\":{\"RequestId\":\"r2\"},"
                + "\"errorcode\":\"LegacyError\",\"message\":\"old style\"}", null, null);
        assertEquals("r2", legacy.getRequestId());
        assertEquals("LegacyError", legacy.getError().getCode());
        assertEquals("old style", legacy.getError().getMessage());

        assertNull(ErrorUtils.metadata("{\"ResponseMetadata\":{\"RequestId\":\"r3\"}}", null, null).getError());
    }

    @Test
    public void businessErrorsAreAnErrorMemberOrANonEmptyErrorcode() {
        // An Error member of any non-null value, even an empty object or plain text, counts as a
        // business error, as does a non-empty errorcode string.
        for (String body : Arrays.asList("{\"ResponseMetadata\":{\"Error\":{}}}",
                "{\"ResponseMetadata\":{\"Error\":\"text\"}}", "{\"errorcode\":\"E1\"}")) {
            assertTrue(body, ErrorUtils.hasBusinessError(body));
        }
        // A null Error, an empty or numeric errorcode, a JSON array, empty text and null all count
        // as no error.
        for (String body : Arrays.asList("{\"ResponseMetadata\":{\"Error\":null},\"Result\":{}}",
                "{\"errorcode\":\"\"}", "{\"errorcode\":5}", "[]", "", null)) {
            assertFalse(body, ErrorUtils.hasBusinessError(body));
        }
    }
}
