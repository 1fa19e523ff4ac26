/*
 * Supplies credentials for a console login session backed by a JSON token cache file.
 * refreshCredentials first uses the cache's keys while their expiresAt lies more than five minutes
 * ahead; otherwise it posts the session and refresh token to STS, builds new credentials from the
 * response, and patches the new tokens, keys and expiry back into the cache through
 * CLITokenCacheStore. The last credentials obtained and their expiry are held in memory for
 * isExpired, while retrieve and refresh read the cache file again on every call.
 */
package com.volcengine.auth;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.volcengine.ApiException;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Credentials of a CLI console login, kept in a token cache file and refreshed through STS's
 * RefreshLoginToken, which also rotates the login's tokens. Refreshed values are written back to
 * the cache unless another process changed its tokens meanwhile.
 */
public class ConsoleLoginRefreshProvider implements Provider {
    static final String PROVIDER_NAME = "ConsoleLoginRefreshProvider";
    static final String DEFAULT_ENDPOINT = "https://sts.volcengineapi.com";
    static final String ACTION = "RefreshLoginToken";
    /** Credentials are refreshed once they are this close to their expiry. */
    static final long EXPIRY_WINDOW_MINUTES = 5L;

    private final String loginSession;
    private final Path cachePath;
    private final String endpoint;
    private final StsHttpConfig httpConfig;
    /**
     * Set only through hold; null until the first successful retrieve or refresh, which makes
     * isExpired report true.
     */
    private CredentialValue value;
    private Instant expiresAt;

    public ConsoleLoginRefreshProvider(String loginSession, Path cacheDir, String endpoint, StsHttpConfig httpConfig) {
        this.loginSession = loginSession;
        this.cachePath = CLITokenCacheStore.loginTokenCachePath(cacheDir, loginSession);
        // A null or blank endpoint falls back to DEFAULT_ENDPOINT.
        this.endpoint = CLIConfigCredentialProvider.isBlank(endpoint) ? DEFAULT_ENDPOINT : endpoint;
        this.httpConfig = httpConfig;
    }

    /** The cache file name of a login session: the hex SHA-256 of the session, plus ".json". */
    static String loginCacheFileName(String loginSession) throws ApiException {
        if (CLIConfigCredentialProvider.isBlank(loginSession)) {
            throw new ApiException("console login cache needs a non-blank login session");
        }
        return CLIConfigCredentialProvider.sha256Hex(loginSession) + ".json";
    }

    /**
     * Returns the cached credentials while they hold, else refreshes them through STS and writes
     * the new values back. A failed write-back is reported in the result, not thrown.
     */
    public CLIRefreshResult refreshCredentials() throws ApiException {
        JsonObject cache = readCache();
        String accessKeyId = CLIConfigCredentialProvider.string(cache, "accessKeyId");
        String secretAccessKey = CLIConfigCredentialProvider.string(cache, "secretAccessKey");
        Instant expires = instant(CLIConfigCredentialProvider.string(cache, "expiresAt"));
        // All three cached fields must be present and well formed; a cache missing any of them, or
        // expiring within five minutes, goes to STS even if its keys might still work.
        if (accessKeyId != null && secretAccessKey != null && expires != null && !expiring(expires)) {
            hold(new CredentialValue(accessKeyId, secretAccessKey,
                    CLIConfigCredentialProvider.string(cache, "sessionToken"), PROVIDER_NAME), expires);
            return new CLIRefreshResult(value, false, false, null);
        }
        return refresh(cache);
    }

    @Override
    public CredentialValue retrieve() throws ApiException {
        return refreshCredentials().getValue();
    }

    @Override
    public boolean isExpired() {
        return value == null || expiring(expiresAt);
    }

    @Override
    public void refresh() throws ApiException {
        // Unlike retrieve, this always calls STS, even when the cached credentials are still
        // valid.
        refresh(readCache());
    }

    private CLIRefreshResult refresh(JsonObject cache) throws ApiException {
        String refreshToken = CLIConfigCredentialProvider.string(cache, "refreshToken");
        // Without a refresh token there is nothing to present to STS, so the only way on is a new
        // CLI login.
        if (refreshToken == null) {
            throw new ApiException(PROVIDER_NAME + ": token cache " + cachePath
                    + " holds no refresh token; log in with the CLI again");
        }
        // LinkedHashMap keeps the form fields in insertion order, LoginSession then RefreshToken.
        Map<String, String> form = new LinkedHashMap<>();
        form.put("LoginSession", loginSession);
        form.put("RefreshToken", refreshToken);
        StsResponse response = StsFormRequest.post(endpoint, httpConfig, ACTION, form);
        Map<String, Object> data = response.parse(PROVIDER_NAME, ACTION);
        Map<String, Object> credentials = response.credentials(data);
        @SuppressWarnings("unchecked")
        Map<String, Object> result = (Map<String, Object>) data.get("Result");
        CredentialValue refreshed = new CredentialValue(response.required(credentials, "AccessKeyId"),
                response.required(credentials, "SecretAccessKey"), response.required(credentials, "SessionToken"),
                PROVIDER_NAME);
        String expiredTime = response.required(credentials, "ExpiredTime");
        Instant expires = instant(expiredTime);
        // An unparsable ExpiredTime is rejected before anything is written, so such a response
        // never replaces the cached tokens.
        if (expires == null) {
            throw response.error("STS response has an invalid ExpiredTime " + expiredTime, null, "InvalidCredentials");
        }

        Map<String, JsonElement> patch = CLITokenCacheStore.newPatch();
        patch.put("accessToken", CLITokenCacheStore.accessTokenElement(response.required(result, "AccessToken")));
        patch.put("refreshToken", new JsonPrimitive(response.required(result, "RefreshToken")));
        patch.put("accessKeyId", new JsonPrimitive(refreshed.getAccessKeyId()));
        patch.put("secretAccessKey", new JsonPrimitive(refreshed.getSecretAccessKey()));
        patch.put("sessionToken", new JsonPrimitive(refreshed.getSessionToken()));
        patch.put("expiresAt", new JsonPrimitive(CLITokenCacheStore.rfc3339(expires)));
        CLITokenCacheStore.Outcome outcome = new CLITokenCacheStore.Outcome();
        // The cache as read before the STS call and the two token field names are passed along, so
        // the store can compare them with the file before writing.
        CLITokenCacheStore.persistRefresh(cachePath, cache, new String[] {"accessToken", "refreshToken"}, patch,
                outcome, PROVIDER_NAME);
        // The new credentials are held even when the write failed, so this instance keeps using
        // them; the failure appears only in the result.
        hold(refreshed, expires);
        return new CLIRefreshResult(value, true, outcome.persisted, outcome.persistError);
    }

    private JsonObject readCache() throws ApiException {
        try {
            return CLITokenCacheStore.readObject(cachePath);
        } catch (IOException e) {
            throw new ApiException(PROVIDER_NAME + ": cannot read token cache " + cachePath
                    + "; log in with the CLI first: " + e, e, 0, null, null, null);
        }
    }

    private void hold(CredentialValue value, Instant expiresAt) {
        this.value = value;
        this.expiresAt = expiresAt;
    }

    private static boolean expiring(Instant expiresAt) {
        // True when expiry is at most five minutes away or past: with expiresAt 12:04 and now
        // 12:00, now plus five is 12:05, which is not before 12:04, so the credentials count as
        // expiring.
        return !Instant.now().plus(EXPIRY_WINDOW_MINUTES, ChronoUnit.MINUTES).isBefore(expiresAt);
    }

    /** An RFC 3339 time, or null when absent or malformed. */
    private static Instant instant(String text) {
        try {
            // Text without a zone offset fails to parse and is treated like an absent value.
            return text == null ? null : OffsetDateTime.parse(text).toInstant();
        } catch (DateTimeParseException e) {
            return null;
        }
    }
}
