package com.volcengine.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.squareup.okhttp.internal.SslContextBuilder;
import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;
import com.volcengine.ApiException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConsoleLoginRefreshProviderTest {
    private static final String SESSION = "session-1";

    @Rule
    public final MockWebServer server = new MockWebServer();

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private static final String NEW_EXPIRY = Instant.now().plus(1, ChronoUnit.HOURS)
            .truncatedTo(ChronoUnit.SECONDS).toString();

    private Path cache(Path cacheDir, String expiresAt, String refreshToken) throws Exception {
        Path path = CLITokenCacheStore.loginTokenCachePath(cacheDir, SESSION);
        CLITokenCacheStore.saveTokenCacheFile(path, "{\"accessToken\":\"at-old\",\"refreshToken\":\"" + refreshToken
                + "\",\"accessKeyId\":\"AK-old\",\"secretAccessKey\":\"SK-old\",\"sessionToken\":\"ST-old\","
                + "\"expiresAt\":\"" + expiresAt + "\",\"region\":\"cn-beijing\"}");
        return path;
    }

    private ConsoleLoginRefreshProvider provider() {
        return new ConsoleLoginRefreshProvider(SESSION, folder.getRoot().toPath(),
                server.url("").toString().replaceAll("/$", ""), null);
    }

    @Test
    public void anExpiredCacheIsRefreshedOnceAndWrittenBack() throws Exception {
        Path path = cache(folder.getRoot().toPath(), "2020-01-01T00:00:00Z", "rt-old");
        server.enqueue(new MockResponse().setBody(StsFormRequestTest.credentialsBody("AK-new", NEW_EXPIRY)));
        ConsoleLoginRefreshProvider provider = provider();
        assertTrue(provider.isExpired());

        CLIRefreshResult result = provider.refreshCredentials();
        assertTrue(result.isRefreshed());
        assertTrue(result.isPersisted());
        assertNull(result.getPersistError());
        assertEquals("AK-new", result.getValue().getAccessKeyId());
        assertEquals("ConsoleLoginRefreshProvider", result.getValue().getProviderName());
        assertFalse(provider.isExpired());
        assertEquals("LoginSession=session-1&RefreshToken=rt-old", server.takeRequest().getUtf8Body());

        JsonObject written = CLITokenCacheStore.readObject(path);
        assertEquals("at-new", written.get("accessToken").getAsString());
        assertEquals("rt-new", written.get("refreshToken").getAsString());
        assertEquals("AK-new", written.get("accessKeyId").getAsString());
        assertEquals("sk-new", written.get("secretAccessKey").getAsString());
        assertEquals("st-new", written.get("sessionToken").getAsString());
        assertEquals(NEW_EXPIRY, written.get("expiresAt").getAsString());
        assertEquals("cn-beijing", written.get("region").getAsString());

        // The cache now holds valid credentials, so nothing more is posted.
        CLIRefreshResult cached = provider().refreshCredentials();
        assertFalse(cached.isRefreshed());
        assertEquals("st-new", cached.getValue().getSessionToken());
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void credentialsCloseToExpiryAreRefreshed() throws Exception {
        cache(folder.getRoot().toPath(), Instant.now().plus(4, ChronoUnit.MINUTES).toString(), "rt-old");
        server.enqueue(new MockResponse().setBody(StsFormRequestTest.credentialsBody("AK-new", NEW_EXPIRY)));
        assertEquals("AK-new", provider().retrieve().getAccessKeyId());
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void aCacheChangedDuringTheRefreshIsLeftAlone() throws Exception {
        Path path = cache(folder.getRoot().toPath(), "2020-01-01T00:00:00Z", "rt-old");
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    cache(folder.getRoot().toPath(), "2020-01-01T00:00:00Z", "rt-other");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                return new MockResponse().setBody(StsFormRequestTest.credentialsBody("AK-new", NEW_EXPIRY));
            }
        });

        CLIRefreshResult result = provider().refreshCredentials();
        assertEquals("AK-new", result.getValue().getAccessKeyId());
        assertFalse(result.isPersisted());
        assertNull(result.getPersistError());
        JsonObject file = CLITokenCacheStore.readObject(path);
        assertEquals("rt-other", file.get("refreshToken").getAsString());
        assertEquals("AK-old", file.get("accessKeyId").getAsString());
    }

    @Test
    public void anStsErrorLeavesTheCacheUnchanged() throws Exception {
        Path path = cache(folder.getRoot().toPath(), "2020-01-01T00:00:00Z", "rt-old");
        byte[] before = Files.readAllBytes(path);
        server.enqueue(new MockResponse().setResponseCode(400).setBody("{\"ResponseMetadata\":{\"RequestId\":"
                + "\"req-err\",\"Error\":{\"Code\":\"InvalidRefreshToken\",\"Message\":\"revoked\"}}}"));
        try {
            provider().refresh();
            throw new AssertionError("expected ApiException");
        } catch (ApiException e) {
            assertEquals("InvalidRefreshToken", e.getResponseMetadata().getError().getCode());
            assertEquals("req-err", e.getResponseDetails().getRequestId());
        }
        assertEquals(new String(before, StandardCharsets.UTF_8),
                new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
    }

    @Test
    public void aMissingCacheOrRefreshTokenAsksForALogin() throws Exception {
        CLIOrDefaultCredentialProviderTest.assertThrows("log in with the CLI first", provider()::retrieve);
        cache(folder.getRoot().toPath(), "2020-01-01T00:00:00Z", "");
        CLIOrDefaultCredentialProviderTest.assertThrows("holds no refresh token", provider()::retrieve);
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void aLoginSessionProfileRefreshesThroughTheCliChain() throws Exception {
        server.useHttps(SslContextBuilder.localhost().getSocketFactory(), false);
        server.enqueue(new MockResponse().setBody(StsFormRequestTest.credentialsBody("AK-console", NEW_EXPIRY)));
        Path config = folder.getRoot().toPath().resolve("config.json");
        Files.write(config, ("{\"profiles\":{\"console\":{\"login-session\":\"" + SESSION + "\","
                + "\"sts-endpoint\":\"https://localhost:" + server.getPort() + "\",\"insecure-skip-verify\":true}}}")
                .getBytes(StandardCharsets.UTF_8));
        Path path = cache(folder.getRoot().toPath().resolve("login").resolve("cache"), "2020-01-01T00:00:00Z", "rt-old");

        CredentialValue value = new CLIOrDefaultCredentialProvider("console", config.toString(),
                new HashMap<String, String>()::get).retrieve();
        assertEquals("AK-console", value.getAccessKeyId());
        assertEquals("ConsoleLoginRefreshProvider", value.getProviderName());
        assertEquals("AK-console", CLITokenCacheStore.readObject(path).get("accessKeyId").getAsString());
    }
}
